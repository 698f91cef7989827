/*
 * Checks the topic screen end to end against the forum server that the tests talk to. Each test
 * opens a topic page, waits until the WebView's latest HTML holds a marker string, and then checks
 * that HTML, the title bar, toasts or the rows the screen wrote to the app's database. Page
 * changes go three ways: the options menu, the JavaScript bridge registered as "android", and
 * forum links. The bridge hands off to helper activities whose results the test feeds back by
 * hand. Settings and block lists are written first and take effect only on the next load.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorsadex.hkgalden.lib.lihk.LIHKListActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKNullActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class TopicViewTest extends AppTest {
	private static WebView web(Activity screen) {
		return (WebView) screen.findViewById(R.id.ViewWebView);
	}

	/**
	 * Gives the HTML of the latest loadDataWithBaseURL call on the screen's WebView, as
	 * Robolectric's shadow records it.
	 */
	private static String html(Activity screen) {
		return shadowOf(web(screen)).getLastLoadDataWithBaseURL().data;
	}

	private static topicView open(String tid, String page, String shown) {
		topicView screen = start(topicView.class, "topicID", tid, "topicTitle", "", "topicPage", page);
		// Loading runs in the background, so waiting for a marker string is what shows the new
		// page is in place before any assertion runs.
		waitFor(() -> html(screen).contains(shown));
		return screen;
	}

	/**
	 * Joins the columns of the query's first row with "|", or gives null when it yields no rows;
	 * for example "SELECT title, page, reply" gives "歡迎來到吹水台|1|2". The cursor is closed on every
	 * path.
	 */
	private static String row(String sql) {
		try (Cursor cursor = db().rawQuery(sql, null)) {
			if (!cursor.moveToFirst()) return null;
			String row = cursor.getString(0);
			for (int i = 1; i < cursor.getColumnCount(); i++) row += "|" + cursor.getString(i);
			return row;
		}
	}

	@Test
	public void readsAPageAndRecordsIt() {
		start(topicList.class);
		// The favourite and reply rows get an old date so later checks can see that opening the
		// topic moved the date forward.
		db().execSQL("INSERT INTO favorite VALUES(null,'長篇討論','1002','1','20000101000000',10,10)");
		db().execSQL("INSERT INTO reply VALUES(null,'長篇討論','1002','1','20000101000000')");
		topicView screen = open("1001", "1", "第 1 頁");
		String html = html(screen);
		assertTrue(html.contains("大家好 <img src=\"file:///android_asset/faces/smile.gif\" />"));
		assertTrue(html.contains("<img src=\"http://hkgalden.com/img/1.png\" />"));
		assertTrue(html.contains("<b>多謝</b>"));
		assertTrue(html.contains("window.android.pageSelector(2)"));
		assertEquals("歡迎來到吹水台", ((TextView) screen.findViewById(R.id.titlebarTitle)).getText().toString());
		// Opening a page adds a history row holding the topic title, the page number and a reply
		// value of 2.
		assertEquals("歡迎來到吹水台|1|2", row("SELECT title, page, reply FROM history WHERE tid='1001'"));
		// Page 2 carries no first post; favourite and reply rows take the date and page
		assertFalse(html(open("1002", "2", "最後一張")).contains("一齊數到三十"));
		// In SQLite a comparison column gives 1 when it holds, so "2|31|1" means page 2, 31
		// replies and a date later than the seeded one.
		assertEquals("2|31|1", row("SELECT page, reply, date > '20000101000000' FROM favorite WHERE tid='1002'"));
		assertEquals("2|1", row("SELECT page, date > '20000101000000' FROM reply WHERE tid='1002'"));
	}

	@Test
	public void settingsShapeThePage() {
		// A big font, animated faces and the light theme are expected to show up as a 20px font,
		// the faces_ani path and a white background.
		prefs().edit().putString("setting_fontsize", "big").putBoolean("setting_animationicon", true)
				.putString("setting_display_theme", "light").commit();
		topicView screen = open("1001", "1", "第 1 頁");
		String html = html(screen);
		assertTrue(html.contains("font-size:20px"));
		assertTrue(html.contains("faces_ani/smile.gif"));
		assertTrue(html.contains("html,body{background:#FFFFFF;}"));
		// With images off, a refresh is expected to replace image tags with the "[載入圖片]" link and
		// to drop the face images as well.
		prefs().edit().putString("setting_loadimage", "load_none").commit();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reflesh));
		waitFor(() -> html(screen).contains("[載入圖片]"));
		assertFalse(html(screen).contains("<img src=\"http://hkgalden.com/img/1.png\""));
		assertFalse(html(screen).contains("smile.gif"));
	}

	/** A quote mark in an image link or a name stays inside its attribute; quotes side by side all show, and the fourth level is dropped. */
	@Test
	public void quoteMarksAndQuotesStayInPlace() {
		String html = html(open("1005", "1", "完"));
		// In these Java literals "\\&quot;" is a backslash followed by &quot;, so the quote mark
		// reaches the HTML as an entity and can't end the attribute.
		assertTrue(html.contains("<img src=\"http://hkgalden.com/img/a\\&quot;b.png\" />"));
		assertTrue(html.contains("window.android.blockuser('3','阿\\&quot;明\\&quot;');\">阿\\&quot;明\\&quot;</font>"));
		assertFalse(html.contains("阿\\\"明"));
		// Four quotes side by side all appear, then three levels of nesting with the innermost
		// first.
		assertTrue(html.contains("<blockquote><div>一</div></blockquote><blockquote><div>二</div></blockquote><blockquote><div>三</div></blockquote><blockquote><div>四</div></blockquote><br>"
				+ "<blockquote><div><blockquote><div><blockquote><div>第三層</div></blockquote>第二層</div></blockquote>第一層</div></blockquote>完"));
		assertFalse(html.contains("第四層"));
	}

	@Test
	public void menuMovesBetweenPagesAndStopsAtTheEnds() {
		topicView screen = open("1002", "1", "一齊數到三十");
		// On page 1 the back item only gives the first-page toast and loads nothing.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backpage));
		assertEquals("已在首頁", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_nextpage));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_nextpage));
		// After two next presses the latest toast is the loading message. Page 2 is the last page,
		// so another next gives the last-page toast.
		assertEquals("載入中...", ShadowToast.getTextOfLatestToast());
		waitFor(() -> html(screen).contains("最後一張"));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_nextpage));
		assertEquals("已在尾頁", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backpage));
		waitFor(() -> html(screen).contains("一齊數到三十"));
	}

	@Test
	public void pageBarGoesThroughTheBridge() throws Exception {
		topicView screen = open("1002", "1", "一齊數到三十");
		// The bridge is the object that the page's window.android calls reach, so calling it
		// directly acts like a tap in the page.
		topicView.WebViewBridge bridge = (topicView.WebViewBridge) shadowOf(web(screen)).getJavascriptInterface("android");
		// The page number comes with a leading space and is still expected to be read as 2.
		bridge.changePage(" 2");
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The relay activity is expected to finish at once. Its result intent is passed back
		// through receiveResult, which is what makes the screen load the page.
		LIHKNullActivity relay = Robolectric.buildActivity(LIHKNullActivity.class, asked).setup().get();
		assertTrue(relay.isFinishing());
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(relay).getResultIntent());
		waitFor(() -> html(screen).contains("最後一張"));
		// The page selector opens a list activity with one row per page (two here), and picking
		// the first row returns page 1.
		bridge.pageSelector("31");
		asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		LIHKListActivity picker = Robolectric.buildActivity(LIHKListActivity.class, asked).setup().get();
		assertEquals(2, picker.getListView().getCount());
		assertEquals("第1頁", picker.getListView().getItemAtPosition(0));
		picker.getListView().performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		waitFor(() -> html(screen).contains("一齊數到三十"));
	}

	@Test
	public void blockingAUserHidesTheirPostsOnTheNextLoad() {
		topicView screen = open("1001", "1", "第 1 頁");
		topicView.WebViewBridge bridge = (topicView.WebViewBridge) shadowOf(web(screen)).getJavascriptInterface("android");
		assertTrue(html(screen).contains("window.android.blockuser('2','second')"));
		// Before blocking, the HTML offers the block link but runs no block call.
		assertFalse(html(screen).contains("block(2);"));
		bridge.blockuser("2", "second");
		assertEquals("已封鎖: second", ShadowToast.getTextOfLatestToast());
		assertEquals("2|second", row("SELECT userid, username FROM blockuser"));
		// Blocking only stores the user and shows a toast. The hiding script appears after the
		// page is loaded again.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reflesh));
		waitFor(() -> html(screen).contains("function blockcode(){block(2);}window.onload=blockcode;"));
		// Calling blockuser again for the same user unblocks them and deletes the row, so the
		// query finds no rows.
		bridge.blockuser("2", "second");
		assertEquals("解除封鎖: second", ShadowToast.getTextOfLatestToast());
		assertEquals(null, row("SELECT userid FROM blockuser"));
	}

	@Test
	public void copyTextAsksForASelection() {
		topicView screen = open("1003", "1", "標題有引號");
		screen.findViewById(R.id.titlebarMore).performClick();
		// The title bar's more button opens a popup window whose tracks group holds the menu
		// entries. The third entry, at index 2, is the copy-text one.
		ViewGroup tracks = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		assertEquals("複製文字", ((TextView) tracks.getChildAt(2).findViewById(R.id.title)).getText().toString());
		tracks.getChildAt(2).performClick();
		// With no text selected, copying only asks for a selection.
		assertEquals("請選取文字", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forumLinksOpenInTheApp() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hkgalden.com/view/1002/page/2"));
		// The manifest is expected to route a forum view URL to exactly one activity,
		// topicViewLink.
		List<android.content.pm.ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
		assertEquals(1, found.size());
		assertEquals(topicViewLink.class.getName(), found.get(0).activityInfo.name);
		topicViewLink screen = Robolectric.buildActivity(topicViewLink.class, link).setup().get();
		// The link's path gives topic 1002, page 2, so the last page loads and the title bar shows
		// "長篇討論".
		waitFor(() -> html(screen).contains("最後一張"));
		assertTrue(html(screen).contains("第 2 頁"));
		assertEquals("長篇討論", ((TextView) screen.findViewById(R.id.titlebarTitle)).getText().toString());
		// A link inside a page goes out as ACTION_VIEW
		shadowOf(web(screen)).getWebViewClient().shouldOverrideUrlLoading(web(screen), "http://hkgalden.com/view/1001");
		// The URL comes back unchanged as the data of the started view intent.
		Intent out = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://hkgalden.com/view/1001", out.getDataString());
	}
}
