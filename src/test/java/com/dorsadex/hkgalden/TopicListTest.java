/*
 * Tests the topic list screen: the default channel's rows and notice, the colour bar on each row,
 * paging by scrolling, a failed load, changing channel, and hiding the ad on pause. loaded builds
 * topicList. waitForRows blocks until the load toast shows and the adapter holds more than one
 * row. list reaches the ListView inside the pull-to-refresh view. The paging test posts its topics
 * straight to the GM channel through LIHKDirectPost before the screen loads.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsadex.hkgalden.lib.lihk.LIHKListActivity;
import com.dorsadex.hkgalden.service.LIHKDirectPost;
import com.google.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class TopicListTest extends AppTest {
	@Test
	public void browsesTheDefaultChannel() {
		topicList screen = loaded();
		assertEquals("吹水台", text(screen.findViewById(R.id.titlebarTitle)));
		TextView notice = (TextView) screen.findViewById(R.id.titlebarNotice);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals("測試區公告：請先看規則", text(notice));
		ListView list = list(screen);
		// Adapter counts include the row at position 0, which remains even after a failed load, so
		// topics start at position 1.
		assertEquals(4, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("長篇討論", text(row.findViewById(R.id.itemTitle)));
		// The member text joins the poster with a rating suffix.
		assertEquals("second（評分:0）", text(row.findViewById(R.id.itemMember)));
		assertEquals("共 31 個回應", text(row.findViewById(R.id.itemReplysText)));
	}

	@Test
	public void colourBarShowsFavouriteElseRepliedElseViewed() {
		topicList screen = loaded();
		// No favourite, reply or history rows exist yet, so the bar colour is 0.
		assertEquals(0, colour(screen, 1));
		// 1002 is in all three tables, 1001 in reply and history, and 1003 only in history. Rows 1
		// to 3 then show the favourite, replied and viewed colours.
		db().execSQL("INSERT INTO favorite (title, tid) VALUES ('', '1002')");
		db().execSQL("INSERT INTO reply (title, tid) VALUES ('', '1002'), ('', '1001')");
		db().execSQL("INSERT INTO history (title, tid) VALUES ('', '1002'), ('', '1001'), ('', '1003')");
		ShadowToast.reset();
		screen.findViewById(R.id.titleRefresh).performClick();
		// Right after the refresh, the list count and the adapter count must still agree.
		assertEquals(list(screen).getAdapter().getCount(), list(screen).getCount());
		waitForRows(screen);
		assertEquals(-52378, colour(screen, 1));
		assertEquals(-3342541, colour(screen, 2));
		assertEquals(-10079233, colour(screen, 3));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageSkippingShownTopicsAndRefreshReloadsPageOne() {
		String mark = "翻頁 " + System.nanoTime();
		// Together with the row at 0, 21 adapter rows means 20 topics on page 1.
		for (int i = 0; i < 21; i++) post(mark + " " + i);
		prefs().edit().putString("setting_defaultchannel", "GM").commit();
		topicList screen = loaded();
		ListView list = list(screen);
		assertEquals(21, list.getAdapter().getCount());
		post(mark + " 21"); // moves a shown topic onto page 2
		// Selecting the last row starts the load of the next page.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> list.getAdapter().getCount() > 21);
		Set<Object> ids = new HashSet<>();
		// From position 1 on, every itemID must be new; the topic pushed onto page 2 is not listed
		// twice.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			assertTrue(ids.add(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("itemID")));
		}
		ShadowToast.reset();
		// A refresh reloads page one only, so the count goes back to 21.
		shadowOf(screen).clickMenuItem(R.id.menu_reflesh);
		waitForRows(screen);
		assertEquals(21, list.getAdapter().getCount());
	}

	@Test
	public void failedLoadShowsLineDown() {
		// An unknown channel code makes the load fail, and the list keeps only its row at 0.
		prefs().edit().putString("setting_defaultchannel", "XX").commit();
		topicList screen = Robolectric.buildActivity(topicList.class).setup().get();
		waitForToast("線已斷");
		assertEquals(1, list(screen).getAdapter().getCount());
	}

	@Test
	public void changesChannelFromTheTitleOrTheMenu() {
		topicList screen = loaded();
		screen.findViewById(R.id.titlebarTitle).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		ListActivity picker = Robolectric.buildActivity(LIHKListActivity.class, pick).setup().get();
		// The channel picker offers 8 choices.
		assertEquals(8, picker.getListAdapter().getCount());
		picker.getListView().performItemClick(null, 1, 1);
		ShadowActivity answer = shadowOf(picker);
		assertTrue(picker.isFinishing());
		ShadowToast.reset();
		// The picker's answer for index 1 switches the screen to 娛樂台 and reloads its rows.
		shadowOf(screen).receiveResult(pick, answer.getResultCode(), answer.getResultIntent());
		waitForRows(screen);
		assertEquals("娛樂台", text(screen.findViewById(R.id.titlebarTitle)));
		ListView list = list(screen);
		assertEquals("娛樂新聞", text(list.getAdapter().getView(1, null, list).findViewById(R.id.itemTitle)));
		// A cancelled pick leaves the channel as it was.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("娛樂台", text(screen.findViewById(R.id.titlebarTitle)));
		// The menu item opens the same picker as the title.
		shadowOf(screen).clickMenuItem(R.id.menu_channel);
		assertEquals(LIHKListActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void adBannerHidesOnPauseAndShowsOnResume() {
		ActivityController<topicList> controller = Robolectric.buildActivity(topicList.class).setup();
		waitForRows(controller.get());
		View ad = controller.get().findViewById(R.id.adView);
		assertTrue(ad instanceof AdView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The ad is made invisible on pause and visible again on resume.
		controller.pause();
		assertEquals(View.INVISIBLE, ad.getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	static topicList loaded() {
		return loaded(null);
	}

	static topicList loaded(Intent intent) {
		topicList screen = Robolectric.buildActivity(topicList.class, intent).setup().get();
		waitForRows(screen);
		return screen;
	}

	/** Waits for a load of rows to end (a task of an earlier test may still toast). */
	static void waitForRows(Activity screen) {
		// The count must exceed 1 because the row at 0 is there before any topic loads.
		waitFor(() -> "撈已單".equals(ShadowToast.getTextOfLatestToast()) && list(screen).getAdapter().getCount() > 1);
	}

	static ListView list(Activity screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.TopicListView)).getRefreshableView();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static int colour(Activity screen, int position) {
		ListView list = list(screen);
		// Reads the colour of the row's colour bar, whose background must be a ColorDrawable.
		return ((ColorDrawable) list.getAdapter().getView(position, null, list).findViewById(R.id.colorbar).getBackground()).getColor();
	}

	private static void post(String title) {
		LIHKDirectPost post = new LIHKDirectPost(RuntimeEnvironment.getApplication());
		// Each post goes to the GM channel as tester and must answer LIHKOK.
		post.setVar("tester", "secret123", title, "內容", "GM");
		assertEquals("LIHKOK", post.run());
	}
}
