/*
 * Tests replying from topicView through sendReply and through sendService, which posts in the
 * background. The screens hand sendService a passvalue bundle with username, password, formid,
 * title, message and page. send builds the same bundle by hand, and run drives the service until
 * it stops itself, then returns the notification under id 1004. The reply table read through
 * replies() gets a row for each successful send. A failure notice holds a PendingIntent that
 * starts sendService again. The quoting, formatting and account tests stop at the started Intent
 * or the bundle and send nothing.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.dorsadex.hkgalden.connector.API_Content;
import com.dorsadex.hkgalden.connector.M_Page;
import com.dorsadex.hkgalden.lib.lihk.DatabaseOpenHelper;
import com.dorsadex.hkgalden.service.sendService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;

public class ReplyTest extends AppTest {
	@Test
	public void repliesFromTheTopic() {
		prefs().edit().putString("setting_account_1", "tester").putString("setting_password_1", "secret123").commit();
		topicView topic = openTopic();
		quickAction(topic, "回覆");
		// A reply from the quick action is a plain reply, marked by replyID none.
		Intent intent = shadowOf(topic).getNextStartedActivity();
		assertEquals("none", intent.getBundleExtra("passvalue").getString("replyID"));
		sendReply reply = Robolectric.buildActivity(sendReply.class, intent).setup().get();
		((EditText) reply.findViewById(R.id.reply_content)).setText("多謝分享");
		reply.findViewById(R.id.reply_submit).performClick();
		// Submitting starts sendService instead of posting from the screen; the bundle it receives
		// is checked.
		Bundle sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBundleExtra("passvalue");
		// page is 1 because the topic was opened at page 1.
		assertEquals("tester 1004 多謝分享 1", sent.getString("username") + " " + sent.getString("formid") + " " + sent.getString("message") + " " + sent.getString("page"));
		assertTrue(reply.isFinishing());
	}

	@Test
	public void replyNeedsAnAccount() {
		topicView topic = openTopic();
		topic.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reply));
		assertEquals("帳戶尚未設定", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(topic).getNextStartedActivity());
	}

	@Test
	public void quotesDirectlyAndThroughTheRelay() {
		// Only a user name is set; the quote checks never submit.
		prefs().edit().putString("setting_account_1", "tester").commit();
		topicView topic = openTopic();
		// the page's 引用回覆 link of the first post
		((topicView.WebViewBridge) shadowOf((WebView) topic.findViewById(R.id.ViewWebView)).getJavascriptInterface("android")).quoteReply("0");
		// The started Intent is reused by every check below, each time building a fresh sendReply.
		Intent intent = shadowOf(topic).getNextStartedActivity();
		String quote = "[quote]睇下 [url]http://hkgalden.com/view/1001[/url][/quote]\n";
		// The quote is filled in after a fetch, so contentAfterQuote waits for the box to fill.
		assertEquals(quote, contentAfterQuote(intent));
		// With setting_directreply off, the quote must come out the same.
		prefs().edit().putBoolean("setting_directreply", false).commit();
		assertEquals(quote, contentAfterQuote(intent));
		// Changing the same Intent's replyID to 99 makes the quote fetch fail, and the box gets
		// 引用失敗 and a newline.
		intent.getBundleExtra("passvalue").putString("replyID", "99");
		assertEquals("引用失敗\n", contentAfterQuote(intent));
	}

	@Test
	public void insertsIconsAndFormats() {
		sendReply reply = start(sendReply.class, "topicID", "1004", "topicTitle", "娛樂新聞", "topicContent", "你好", "replyID", "none", "topicPage", "1");
		EditText content = (EditText) reply.findViewById(R.id.reply_content);
		GridView grid = (GridView) reply.findViewById(R.id.icongridview);
		// The cursor is placed after 你好, at position 2.
		content.setSelection(2);
		reply.findViewById(R.id.reply_iconbtn).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Grid item 2 inserts ':) ' at the cursor and hides the grid again.
		grid.performItemClick(null, 2, 2);
		assertEquals("你好:) ", content.getText().toString());
		assertEquals(View.GONE, grid.getVisibility());
		content.setSelection(0, 2);
		// More-menu item 4 wraps the selection 0..2 in [b] tags.
		format(reply, R.id.reply_morebtn, 4);
		assertEquals("[b]你好[/b]:) ", content.getText().toString());
		// Selection 0..9 covers [b]你好[/b]: 3 + 2 + 4 characters, stopping before ':) '.
		content.setSelection(0, 9);
		// Item 2 opens a colour list whose item 0 wraps the selection in [#FF0000] tags.
		format(reply, R.id.reply_morebtn, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("[#FF0000][b]你好[/b][/#FF0000]:) ", content.getText().toString());
		// With an empty selection at 0, item 1 inserts a [url] tag around the placeholder 網址 and
		// selects the placeholder.
		content.setSelection(0);
		format(reply, R.id.reply_morebtn, 1);
		// The first 13 characters are exactly the inserted tag: 5 + 2 + 6.
		assertEquals("[url]網址[/url]", content.getText().toString().substring(0, 13));
		assertEquals("網址", content.getText().subSequence(content.getSelectionStart(), content.getSelectionEnd()).toString());
	}

	@Test
	public void picksTheAccountWhenThereAreTwo() {
		prefs().edit().putString("setting_account_1", "tester").putString("setting_password_1", "secret123")
				.putString("setting_account_2", "second").putString("setting_password_2", "secret456").commit();
		sendReply reply = start(sendReply.class, "topicID", "1004", "topicTitle", "娛樂新聞", "topicContent", "", "replyID", "none", "topicPage", "1");
		Spinner accounts = (Spinner) reply.findViewById(R.id.reply_account);
		// With two accounts stored, the spinner is shown with both, and the chosen index decides
		// which name and password reach the service.
		assertEquals(View.VISIBLE, accounts.getVisibility());
		assertEquals(2, accounts.getCount());
		accounts.setSelection(1);
		reply.findViewById(R.id.reply_submit).performClick();
		Bundle sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBundleExtra("passvalue");
		assertEquals("second secret456", sent.getString("username") + " " + sent.getString("password"));
	}

	@Test
	public void sendsInTheBackground() {
		// nanoTime makes the one-tap text unique, so it can be found on the topic's last page
		// afterwards.
		String message = "reply " + System.nanoTime();
		prefs().edit().putString("setting_account_1", "tester").putString("setting_password_1", "secret123").putString("setting_lauming", message).commit();
		quickAction(openTopic(), "一鍵留明");
		// The quick action starts the service, and run drives that Intent to its notice.
		Notification done = run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("回覆成功 - 娛樂新聞", done.tickerText.toString());
		// Tapping the success notice opens topicView on the topic.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(topicView.class.getName(), open.getComponent().getClassName());
		assertEquals("1004", open.getBundleExtra("passvalue").getString("topicID"));
		// A successful send records the topic's title and the page it was sent from.
		Cursor row = replies().rawQuery("SELECT title, page FROM reply WHERE tid='1004'", null);
		assertTrue(row.moveToFirst());
		assertEquals("娛樂新聞 1", row.getString(0) + " " + row.getString(1));
		row.close();
		// Ceiling division by 25 turns M_Page's number into the last page. For example, 26 gives
		// (26 + 24) / 25 = 2, and 25 gives 1.
		String last = "" + ((new M_Page().run("1004") + 24) / 25);
		assertTrue(new API_Content().getContent(RuntimeEnvironment.getApplication(), "1004", last).contains(message));
	}

	@Test
	public void failuresOfferARetry() {
		// A wrong password and a blank message each give their own failure notice, and both must
		// offer a retry.
		Notification login = send("wrong", "錯密碼", "1");
		assertEquals("登入失敗 - 娛樂新聞", login.tickerText.toString());
		assertRetries(login);
		Notification empty = send("secret123", " ", "1");
		assertEquals("回覆失敗 - 娛樂新聞", empty.tickerText.toString());
		assertRetries(empty);
		// Neither failure writes a reply row.
		assertEquals(0, replies().rawQuery("SELECT * FROM reply", null).getCount());
	}

	@Test
	public void keepsAHundredRepliesAndHidesTheNoticeWhenAsked() {
		for (int i = 1; i <= 100; i++) {
			// The table is filled with 100 rows, tids 1 to 100. Each has a 14-digit time string in
			// 1900, so tid 1 sorts oldest; for example, i = 7 gives 19000101000007.
			replies().execSQL("INSERT INTO reply VALUES(null, 't', ?, '1', ?)", new Object[] { "" + i, String.format("19000101%06d", i) });
		}
		// After one more send the table still holds 100 rows and tid 1, the oldest, is gone.
		send("secret123", "第一次", "1");
		assertEquals(100, replies().rawQuery("SELECT * FROM reply", null).getCount());
		assertEquals(0, replies().rawQuery("SELECT * FROM reply WHERE tid='1'", null).getCount());
		prefs().edit().putBoolean("setting_replyautohide", true).commit();
		// With setting_replyautohide on, no notice is left under id 1004, including the one from
		// the first send, so run returns null.
		assertNull(send("secret123", "第二次", "2"));
		// The second send, at page 2, leaves a single 1004 row holding the new page.
		Cursor row = replies().rawQuery("SELECT page FROM reply WHERE tid='1004'", null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("2", row.getString(0));
		row.close();
	}

	@Test
	public void oneTapReplySendsTheSetTextAndClosesWhenAsked() {
		prefs().edit().putString("setting_account_1", "tester").putString("setting_password_1", "secret123").commit();
		topicView topic = openTopic();
		quickAction(topic, "一鍵留明");
		Bundle sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBundleExtra("passvalue");
		// With setting_lauming unset, the one-tap text is 留名.
		assertEquals("留名 1004 tester", sent.getString("message") + " " + sent.getString("formid") + " " + sent.getString("username"));
		// The topic screen closes after a one-tap reply unless setting_laumingclose is false.
		assertTrue(topic.isFinishing());
		prefs().edit().putBoolean("setting_laumingclose", false).commit();
		topic = openTopic();
		quickAction(topic, "一鍵留明");
		assertFalse(topic.isFinishing());
		// From a forum link too, the send goes to this app's own service.
		topicViewLink link = Robolectric.buildActivity(topicViewLink.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://hkgalden.com/view/1004"))).setup().get();
		quickAction(link, "一鍵留明");
		// Two services have started since the last read, one from the second topicView and one
		// from the link screen. Each must target this app's package.
		for (Intent service : new Intent[] { shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() }) {
			assertEquals("1004 " + RuntimeEnvironment.getApplication().getPackageName(), service.getBundleExtra("passvalue").getString("formid") + " " + service.getPackage());
		}
	}

	/** The database as sendService opens it (no screen has opened the app's one here). */
	private static SQLiteDatabase replies() {
		// This helper builds a new DatabaseOpenHelper on each call.
		return new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	private static topicView openTopic() {
		topicView topic = start(topicView.class, "topicID", "1004", "topicTitle", "娛樂新聞", "topicPage", "1");
		waitForToast("撈已單");
		return topic;
	}

	private static String contentAfterQuote(Intent intent) {
		// A fresh sendReply is built each time, so it reads the current setting_directreply.
		sendReply reply = Robolectric.buildActivity(sendReply.class, intent).setup().get();
		EditText content = (EditText) reply.findViewById(R.id.reply_content);
		// The quote arrives after a background fetch, so the box is polled.
		waitFor(() -> content.length() > 0);
		return content.getText().toString();
	}

	private static void format(sendReply reply, int button, int item) {
		reply.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Runs sendService with a reply to 1004 as sendReply hands it on; the result notice, or null. */
	private static Notification send(String password, String message, String page) {
		Bundle value = new Bundle();
		value.putString("username", "tester");
		value.putString("password", password);
		value.putString("formid", "1004");
		value.putString("title", "娛樂新聞");
		value.putString("message", message);
		value.putString("page", page);
		return run(new Intent("com.dorsadex.hkgalden.service.sendService").putExtra("passvalue", value));
	}

	private static Notification run(Intent intent) {
		// create alone does no work; onStartCommand is called by hand with start id 1.
		sendService service = Robolectric.buildService(sendService.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		// The service works in the background and stops itself when done, so the wait covers the
		// whole send.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notice under id 1004, or null if none is shown.
		return shadowOf(manager).getNotification(1004);
	}

	private static void assertRetries(Notification notice) {
		ShadowPendingIntent retry = shadowOf(notice.contentIntent);
		// The retry must start sendService in this package with a passvalue bundle, so tapping it
		// sends again.
		assertTrue(retry.isService());
		assertEquals("com.dorsadex.hkgalden.service.sendService " + RuntimeEnvironment.getApplication().getPackageName(),
				retry.getSavedIntent().getAction() + " " + retry.getSavedIntent().getPackage());
		assertNotNull(retry.getSavedIntent().getBundleExtra("passvalue"));
	}
}
