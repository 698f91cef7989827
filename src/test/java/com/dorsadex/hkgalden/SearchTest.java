/*
 * Tests the search screen: finding topics by title or by author, opening a hit by tap or long
 * press, and loading a further page after a failed fetch. Each search runs in the background and
 * ends with the toast 尋已搜, which the test waits for before reading rows; a failed fetch ends with
 * 線已斷. The first long press goes through real touch events and the main looper, so the list's own
 * gesture handling decides what starts.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorsadex.hkgalden.service.LIHKDirectPost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class SearchTest extends AppTest {
	@Test
	public void searchByTitleOrAuthorAndOpen() throws Exception {
		search screen = start(search.class);
		ListView list = (ListView) screen.findViewById(R.id.SearchListView);
		EditText text = (EditText) screen.findViewById(R.id.searchText);
		text.setText("歡迎來到吹水台");
		screen.findViewById(R.id.searchBtn).performClick();
		waitForToast("尋已搜");
		assertEquals(1, list.getCount());
		// Each hit row shows the poster and the reply count.
		assertEquals("tester", rowText(list, 0, R.id.itemMember));
		assertEquals("共 2 個回應", rowText(list, 0, R.id.itemReplysText));
		// A tap opens the page list, passing the topic id and its reply count.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(page.class.getName(), open.getComponent().getClassName());
		assertEquals("1001", open.getBundleExtra("passvalue").getString("topicID"));
		assertEquals("2", open.getBundleExtra("passvalue").getString("topicReplys"));
		// A long press opens the topic alone, with no tap after it.
		longPress(list.getChildAt(0));
		open = shadowOf(screen).getNextStartedActivity();
		assertEquals(topicView.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getBundleExtra("passvalue").getString("topicPage"));
		// The touch sequence started only topicView, at page 1.
		assertNull(shadowOf(screen).getNextStartedActivity());

		// By author, with the keyboard's search key; a long-press opens the page last read.
		start(topicView.class, "topicID", "1002", "topicTitle", "長篇討論", "topicPage", "2");
		waitForToast("撈已單");
		((Spinner) screen.findViewById(R.id.searchType)).setSelection(1);
		text.setText("second");
		// The toast is reset so the wait below sees only this search's toast.
		ShadowToast.reset();
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Until the new rows come, the list and its rows change together.
		Thread.sleep(500);
		assertEquals(list.getAdapter().getCount(), list.getCount());
		waitForToast("尋已搜");
		// Every hit must be by second. read keeps the last row titled 長篇討論, or -1 if there is
		// none.
		int read = -1;
		for (int i = 0; i < list.getCount(); i++) {
			assertEquals("second", rowText(list, i, R.id.itemMember));
			if (rowText(list, i, R.id.itemTitle).equals("長篇討論")) read = i;
		}
		list.getOnItemLongClickListener().onItemLongClick(list, null, read, read);
		assertEquals("自動跳轉第 2 頁", ShadowToast.getTextOfLatestToast());
		assertEquals("2", shadowOf(screen).getNextStartedActivity().getBundleExtra("passvalue").getString("topicPage"));
	}

	/** Holds a finger on the row past the long-press time, then lifts it. */
	private static void longPress(View row) {
		// These are the centre of the row in the list's coordinates, since the list receives the
		// events.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		ListView list = (ListView) row.getParent();
		// The down event starts the list's tap and long-press timers.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper by the tap timeout, plus the long-press timeout, plus 100 ms
		// fires the long press while the finger is still down.
		ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		// The up event ends the gesture; after the long press no click should follow.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Runs what the up event queued.
		ShadowLooper.idleMainLooper();
	}

	/** 21 hits: load more appends the 21st; a failed fetch gives 線已斷 and the next load more asks for the same page. */
	@Test
	public void loadMoreAppendsTheNextPageAfterAFailure() {
		// The query is unique per run, so only these 21 posts match it.
		String query = "找C" + Long.toHexString(System.nanoTime());
		LIHKDirectPost post = new LIHKDirectPost(RuntimeEnvironment.getApplication());
		// Posts go straight to the forum through LIHKDirectPost; each must answer LIHKOK.
		for (int i = 0; i < 21; i++) {
			post.setVar("tester", "secret123", query + "-" + i, "搜尋用", "GM");
			assertEquals("LIHKOK", post.run());
		}
		search screen = start(search.class);
		ListView list = (ListView) screen.findViewById(R.id.SearchListView);
		((EditText) screen.findViewById(R.id.searchText)).setText(query);
		screen.findViewById(R.id.searchBtn).performClick();
		waitForToast("尋已搜");
		// The first page holds 20 of the 21 hits.
		assertEquals(20, list.getCount());

		// The fetch goes through a proxy that isn't there.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		try {
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_loadmore));
			waitForToast("線已斷");
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// The failed load added no rows.
		assertEquals(20, list.getCount());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_loadmore));
		waitForToast("尋已搜");
		// The retry fetched the page that failed, so row 20 is query-0, the first one posted.
		assertEquals(21, list.getCount());
		assertEquals(query + "-0", rowText(list, 20, R.id.itemTitle));
	}
}
