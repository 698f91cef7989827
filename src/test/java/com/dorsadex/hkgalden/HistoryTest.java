/*
 * Tests the three history lists, his_viewed, his_lauming and his_myfav, against the history, reply
 * and favorite tables. Reading a topic adds a viewed row, and a reply sent through sendService
 * adds a reply row. Each list opens its rows by tap and long press, pages in 50 rows at a time,
 * and deletes single rows or all of them. Rows come either from real screens and the service or
 * from inserts made before a screen starts, because each list reads its table when it opens.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.dorsadex.hkgalden.lib.lihk.DatabaseOpenHelper;
import com.dorsadex.hkgalden.service.sendService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends AppTest {
	@Test
	public void viewedTopicIsListedAndOpensThePageList() {
		start(topicView.class, "topicID", "1002", "topicTitle", "長篇討論", "topicPage", "2");
		waitForToast("撈已單");
		his_viewed screen = start(his_viewed.class);
		ListView list = (ListView) screen.findViewById(R.id.HistoryListView);
		assertEquals("長篇討論", rowText(list, 0, R.id.itemTitle));
		// The member line carries the view time, whose value comes from the clock, and the page
		// read, here 2.
		assertTrue(rowText(list, 0, R.id.itemMember).matches("於 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d 觀看第 2 頁"));
		list.performItemClick(null, 0, 0);
		Intent open = waitForStart(screen);
		assertEquals(page.class.getName(), open.getComponent().getClassName());
		// A tap opens the topic's page list with the reply count 31 that the topic's load brought.
		assertEquals("31", open.getBundleExtra("passvalue").getString("topicReplys"));
		// A long-press opens the page last read, from the history table.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		open = shadowOf(screen).getNextStartedActivity();
		assertEquals(topicView.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getBundleExtra("passvalue").getString("topicPage"));
	}

	@Test
	public void repliedTopicIsListedAndOpensTheTopic() {
		// The reply is sent with the first account's name and password from these preferences.
		prefs().edit().putString("setting_account_1", "tester").putString("setting_password_1", "secret123").commit();
		topicView view = start(topicView.class, "topicID", "1004", "topicTitle", "娛樂新聞");
		waitForToast("撈已單");
		quickAction(view, "一鍵留明");
		// The quick action only starts sendService, which Robolectric records. The test builds the
		// service from that intent and runs its start command itself.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(sendService.class, send).create().startCommand(0, 1);
		// The reply row is written in the background, so the count is polled.
		waitFor(() -> DatabaseUtils.queryNumEntries(db(), "reply") == 1);
		his_lauming screen = start(his_lauming.class);
		ListView list = (ListView) screen.findViewById(R.id.HistoryListView);
		assertEquals("娛樂新聞", rowText(list, 0, R.id.itemTitle));
		// The topic was opened without a topicPage, so the row records page 1.
		assertTrue(rowText(list, 0, R.id.itemMember).endsWith(" 觀看第 1 頁"));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(topicView.class.getName(), open.getComponent().getClassName());
		assertEquals("1004", open.getBundleExtra("passvalue").getString("topicID"));

		// Reading page 2 moves the row there; long-presses open that page, also with hist_last.
		start(topicView.class, "topicID", "1004", "topicTitle", "娛樂新聞", "topicPage", "2");
		// The reply row's page changes in the background, so the query is polled.
		waitFor(() -> "2".equals(DatabaseUtils.stringForQuery(db(), "SELECT page FROM reply", null)));
		screen = start(his_lauming.class);
		list = (ListView) screen.findViewById(R.id.HistoryListView);
		assertTrue(rowText(list, 0, R.id.itemMember).endsWith(" 觀看第 2 頁"));
		for (String action : new String[] { "hist_first", "hist_last" }) {
			prefs().edit().putString("setting_longclickaction", action).commit();
			list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
			// waitForStart takes each intent off the list, so each pass reads its own start.
			assertEquals("2", waitForStart(screen).getBundleExtra("passvalue").getString("topicPage"));
		}
	}

	/** Each list: newest first, 50 rows until scrolled to the end; delete mode deletes a row, delete all the table. */
	@Test
	public void historyListsPageAndDelete() {
		pagesAndDeletes(his_viewed.class, "history");
		pagesAndDeletes(his_lauming.class, "reply");
		pagesAndDeletes(his_myfav.class, "favorite");
	}

	private static void pagesAndDeletes(Class<? extends Activity> screenClass, String table) {
		// Written before the screen opens: the app's own database, as the screens find it.
		SQLiteDatabase data = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// 60 rows, T0 to T59, with tids 2000 to 2059. The time is i/30 as the hour's last digit
		// and i%30 as minutes: i=0 gives 20140101100000 and i=59 gives 20140101112900, so dates
		// rise with i and T59 is the newest.
		for (int i = 0; i < 60; i++) {
			data.execSQL("INSERT INTO " + table + " (title, tid, page, date) VALUES (?, ?, '1', ?)", new Object[] { "T" + i, "" + (2000 + i), String.format("201401011%d%02d00", i / 30, i % 30) });
		}
		Activity screen = start(screenClass);
		ListView list = (ListView) screen.findViewById(R.id.HistoryListView);
		// The first page holds 50 rows, newest first.
		assertEquals(50, list.getCount());
		assertEquals("T59", rowText(list, 0, R.id.itemTitle));
		// Selecting row 49 reaches the end, and once the looper runs the other 10 rows are
		// appended, ending with the oldest, T0.
		list.setSelection(49);
		idle();
		assertEquals(60, list.getCount());
		assertEquals("T0", rowText(list, 59, R.id.itemTitle));

		RoboMenuItem delete = new RoboMenuItem(R.id.menu_delete);
		screen.onOptionsItemSelected(delete);
		assertEquals("停止刪除", delete.getTitle());
		// In delete mode a tap on position 1, T58 (tid 2058), asks for confirmation. After that,
		// T57 moves up into position 1.
		list.performItemClick(null, 1, 1);
		confirm();
		assertEquals("T57", rowText(list, 1, R.id.itemTitle));
		assertEquals(59, DatabaseUtils.queryNumEntries(db(), table));
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), table, "tid='2058'"));

		// Delete all empties the table and finishes the screen.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deleteall));
		confirm();
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), table));
		assertTrue(screen.isFinishing());
	}

	private static void confirm() {
		// Idles the looper after the click, so the deletion and the list update have run before
		// the next assertions.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
