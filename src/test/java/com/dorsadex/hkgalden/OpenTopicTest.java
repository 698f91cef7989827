/*
 * Tests which page opens when a topic row in the topic list is tapped or long-pressed. browse
 * builds topicList and waits for its load toast. open finds a topic's row by its itemID, fires a
 * click or a long click, and returns the Intent the list started. page checks that the Intent
 * targets topicView and reads its topicPage. Tests write history rows through db() and change
 * setting_clickaction through prefs() between opens, so each open sees the state left by the steps
 * before it.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OpenTopicTest extends AppTest {
	private topicList screen;
	private ListView list;

	private void browse() {
		screen = Robolectric.buildActivity(topicList.class).setup().get();
		list = ((PullToRefreshListView) screen.findViewById(R.id.TopicListView)).getRefreshableView();
		// open reads rows from the adapter, so the load must have ended before it runs.
		waitForToast("撈已單");
	}

	/** Taps (or long-presses) the row of the topic and returns the Intent the list started. */
	private Intent open(String tid, boolean longPress) {
		// Rows are Maps keyed by itemID. The scan starts at position 1 and stops at the first row
		// whose itemID equals tid.
		int position = 1;
		while (!tid.equals(((Map<?, ?>) list.getItemAtPosition(position)).get("itemID"))) position++;
		// The long-click listener is called directly. The position is passed as both the position
		// and the id.
		if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		else list.performItemClick(null, position, position);
		// getNextStartedActivity consumes the Intent, so a later open sees only the one it caused.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String page(Intent intent) {
		// Every page choice must land on topicView. The page number travels as a string in the
		// passvalue bundle.
		assertEquals(topicView.class.getName(), intent.getComponent().getClassName());
		return intent.getBundleExtra("passvalue").getString("topicPage");
	}

	@Test
	public void tapOpensThePageListWhichOpensTheChosenPage() {
		browse();
		// This history row gives topic 1002 a last-read page of 2, which the page list built below
		// reads.
		db().execSQL("INSERT INTO history VALUES(null,'長篇討論','1002','2','20140301000000',31,31)");
		Intent intent = open("1002", false);
		// With no click action set, a tap goes to the page list rather than straight to the topic.
		assertEquals(page.class.getName(), intent.getComponent().getClassName());
		page pages = Robolectric.buildActivity(page.class, intent).setup().get();
		ListView rows = pages.getListView();
		// Pages 1 and 2 give two rows, and row 1 is page 2.
		assertEquals(2, rows.getCount());
		assertEquals("第 2 頁", ((Map<?, ?>) rows.getItemAtPosition(1)).get("itemPageText"));
		// The last-read page is highlighted
		assertEquals(0x40ffff00, ((ColorDrawable) rows.getAdapter().getView(1, null, rows).getBackground()).getColor());
		rows.performItemClick(null, 1, 1);
		// Picking a row starts topicView at that page and closes the page list.
		assertEquals("2", page(shadowOf(pages).getNextStartedActivity()));
		assertTrue(pages.isFinishing());
	}

	@Test
	public void clickActionsChooseThePage() {
		browse();
		// Long press defaults to hist_first: the last-read page, else page 1
		assertEquals("1", page(open("1002", true)));
		assertEquals("第 1 頁", ShadowToast.getTextOfLatestToast());
		// Each setting is committed before the next open, which reads it on click. With no
		// history, hist_last gives 2, first gives 1 and last gives 2.
		prefs().edit().putString("setting_clickaction", "hist_last").commit();
		assertEquals("2", page(open("1002", false)));
		prefs().edit().putString("setting_clickaction", "first").commit();
		assertEquals("1", page(open("1002", false)));
		prefs().edit().putString("setting_clickaction", "last").commit();
		assertEquals("2", page(open("1002", false)));
		// Once history records page 2, the same long press (hist_first) picks 2 instead of 1.
		db().execSQL("INSERT INTO history VALUES(null,'長篇討論','1002','2','20140301000000',31,31)");
		assertEquals("2", page(open("1002", true)));
		// A one-page topic opens directly, whatever the action
		prefs().edit().putString("setting_clickaction", "pagelist").commit();
		assertEquals("1", page(open("1001", false)));
	}

	@Test
	public void pageListOpensAOnePageTopicDirectlyAndRecountsTheCap() {
		// A reply count of 2 makes a one-page topic, so page forwards straight to topicView at
		// page 1 and finishes.
		page single = start(page.class, "topicID", "1001", "topicTitle", "歡迎來到吹水台", "topicReplys", "2");
		assertEquals("1", page(shadowOf(single).getNextStartedActivity()));
		assertTrue(single.isFinishing());
		// A count of 2000 is asked for again
		page capped = start(page.class, "topicID", "1002", "topicTitle", "長篇討論", "topicReplys", "2000");
		// The list fills only after the recount returns, so it is polled; two rows means the
		// recount found a two-page topic.
		waitFor(() -> capped.getListView().getCount() == 2);
	}
}
