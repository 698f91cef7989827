/*
 * Tests the favourites feature end to end under Robolectric. A topic view's menu item adds and
 * removes the topic's row in the favorite table, and his_myfav lists, refreshes and opens those
 * rows. Some steps write to the table directly, through db() or a DatabaseOpenHelper, before a
 * screen reads it, so the order of writes and screen starts matters. Reply counts, such as 31 for
 * topic 1002, are what the servers AppTest starts return.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.dorsadex.hkgalden.lib.lihk.DatabaseOpenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class FavouritesTest extends AppTest {
	@Test
	public void favouriteIsToggledListedAndRefreshed() {
		// Page 2 of topic 1002; waiting for the toast idles the main looper until the background
		// load has posted, before the menu is built.
		topicView view = start(topicView.class, "topicID", "1002", "topicTitle", "長篇討論", "topicPage", "2");
		waitForToast("撈已單");
		// favouriteItem builds a fresh menu on each call, so its title shows the favourite state
		// the view holds at that moment.
		MenuItem favourite = favouriteItem(view);
		assertEquals("賣飛佛", favourite.getTitle());
		// Selecting the item toggles the state and renames this same MenuItem in place, which the
		// next assertion reads.
		view.onOptionsItemSelected(favourite);
		assertEquals("解除賣飛佛", favourite.getTitle());
		// As if saved when the topic had 29 replies: the forum now has 31.
		db().execSQL("UPDATE favorite SET reply=29, reply_new=29");

		// his_myfav reads the favorite table when it starts, so it sees the row and the counts set
		// just above.
		his_myfav screen = start(his_myfav.class);
		ListView list = (ListView) screen.findViewById(R.id.HistoryListView);
		assertEquals("長篇討論", rowText(list, 0, R.id.itemTitle));
		// Only the shape of the save time is checked, because its value comes from the clock.
		assertTrue(rowText(list, 0, R.id.itemMember).matches("於 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		screen.findViewById(R.id.titleRefresh).performClick();
		waitForToast("飛已更");
		// Refreshing makes the screen start a new activity. Robolectric only records it, so the
		// test builds that list from the intent itself.
		Intent again = shadowOf(screen).getNextStartedActivity();
		list = (ListView) Robolectric.buildActivity(his_myfav.class, again).setup().get().findViewById(R.id.HistoryListView);
		// 31 replies on the forum minus the 29 stored gives the 2 new replies shown.
		assertTrue(rowText(list, 0, R.id.itemMember).endsWith(" (新回應: 2 )"));

		favourite = favouriteItem(view);
		assertEquals("解除賣飛佛", favourite.getTitle());
		view.onOptionsItemSelected(favourite);
		assertEquals("賣飛佛", favourite.getTitle());
		// Removing the favourite deletes its row, which leaves the table empty.
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "favorite"));
	}

	/** "last" works out the last page from the reply count; a long press opens the page last read. */
	@Test
	public void favouriteOpensPerAction() {
		// The row has page 1 and no reply count, so page 2 below cannot come from the row's page.
		new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("INSERT INTO favorite (title, tid, page, date) VALUES ('長篇討論', '1002', '1', '20140101120000')");
		prefs().edit().putString("setting_clickaction", "last").commit();
		his_myfav screen = start(his_myfav.class);
		ListView list = (ListView) screen.findViewById(R.id.HistoryListView);
		list.performItemClick(null, 0, 0);
		Intent open = waitForStart(screen);
		assertEquals(topicView.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getBundleExtra("passvalue").getString("topicPage"));
		// Reading page 2 is what makes the long press further down open page 2 rather than the
		// row's page 1.
		Robolectric.buildActivity(topicView.class, open).setup();
		waitForToast("撈已單");

		screen = start(his_myfav.class);
		list = (ListView) screen.findViewById(R.id.HistoryListView);
		// Calling the listener directly starts the activity at once, so no wait is needed before
		// reading it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("2", shadowOf(screen).getNextStartedActivity().getBundleExtra("passvalue").getString("topicPage"));
	}

	private static MenuItem favouriteItem(topicView view) {
		// RoboMenu lets onCreateOptionsMenu inflate the view's menu without an action bar.
		Menu menu = new RoboMenu(view);
		view.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.menu_favorite);
	}
}
