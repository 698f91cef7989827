/*
 * Each test starts from TopicListTest.loaded(), a topicList whose rows have loaded, and drives it
 * through Robolectric shadows: menu clicks, key events, activity results and sensor events.
 * Robolectric only records started activities, so the tests read each intent back and build the
 * next screen from it by hand. The paid state is a static flag that setPaid flips by reflection.
 * The paid test sets it back in a finally block, so later tests see the free build.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsadex.hkgalden.lib.lihk.LIHKSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The topic list's menus, popup, settings, backup, exit, and the paid-only locks. */
public class MainScreenTest extends AppTest {
	@Test
	public void quickActionsAndMenuItemsOpenTheirScreens() {
		topicList screen = TopicListTest.loaded();
		screen.findViewById(R.id.titlebarMore).performClick();
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		// Popup items are matched in order against the screens they open.
		Class<?>[] opened = { his_myfav.class, his_viewed.class, his_lauming.class, his_profile.class, search.class, LIHKSettings.class };
		// The popup has exactly these six items.
		assertEquals(opened.length, items.getChildCount());
		for (int i = 0; i < opened.length; i++) {
			items.getChildAt(i).performClick();
			assertEquals(opened[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
		// The options menu reaches the same six screens in the same order.
		int[] menu = { R.id.menu_favorite, R.id.menu_history, R.id.menu_history_reply, R.id.menu_profile, R.id.menu_search, R.id.menu_setting };
		for (int i = 0; i < menu.length; i++) {
			shadowOf(screen).clickMenuItem(menu[i]);
			assertEquals(opened[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void secondBackWithinThreeSecondsOrMenuCloseExits() {
		topicList screen = TopicListTest.loaded();
		back(screen);
		assertEquals("再按一次即可脫毒", ShadowToast.getTextOfLatestToast());
		// Moving the stored first-press time back 3 seconds turns the next press into a new first
		// press, which does not exit.
		screen.BackBtnTime -= 3000;
		back(screen);
		assertFalse(screen.isFinishing());
		back(screen);
		assertExits(screen);
		topicList other = TopicListTest.loaded();
		// The close item exits the same way from a fresh list.
		shadowOf(other).clickMenuItem(R.id.menu_close);
		assertExits(other);
	}

	@Test
	public void settingsChangeRestartsTheList() {
		topicList screen = TopicListTest.loaded();
		shadowOf(screen).clickMenuItem(R.id.menu_setting);
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		LIHKSettings settings = Robolectric.buildActivity(LIHKSettings.class, opened.intent).setup().get();
		// Settings, opened for a result, reports cancelled until a preference changes.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		((ListPreference) settings.findPreference("setting_defaultchannel")).setValue("ET");
		// Changing the default channel to ET sets the result to OK.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// Passing OK back makes the list finish and start a new one.
		shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
		// Clears the old list's toasts before the restarted list loads.
		ShadowToast.reset();
		topicList restarted = TopicListTest.loaded(shadowOf(screen).getNextStartedActivity());
		// The restarted list shows the title of the ET channel.
		assertEquals("娛樂台", ((TextView) restarted.findViewById(R.id.titlebarTitle)).getText().toString());
	}

	@Test
	public void favouriteSurvivesExportDeleteAndImport() {
		topicList screen = TopicListTest.loaded();
		db().execSQL("INSERT INTO favorite (title, tid) VALUES ('備份', '1004')");
		shadowOf(screen).clickMenuItem(R.id.menu_importdb); // no backup yet: nothing is lost
		shadowOf(screen).clickMenuItem(R.id.menu_exportdb);
		db().execSQL("DELETE FROM favorite");
		shadowOf(screen).clickMenuItem(R.id.menu_importdb);
		// group_concat over all rows gives only 1004, so the import neither lost nor doubled the
		// row.
		assertEquals("1004", DatabaseUtils.stringForQuery(db(), "SELECT group_concat(tid) FROM favorite", null));
	}

	@Test
	public void freeBuildLocksShakeAndProfile() {
		ShadowSensorManager sensors = shakeReady();
		TopicListTest.loaded();
		// With shake turned on and an accelerometer present, the free build still registers no
		// listener.
		assertTrue(sensors.getListeners().isEmpty());
		his_profile profile = Robolectric.buildActivity(his_profile.class).setup().get();
		// In the free build his_profile shows the paid-only toast and finishes at once.
		assertEquals("付費用戶專用功能", ShadowToast.getTextOfLatestToast());
		assertTrue(profile.isFinishing());
	}

	@Test
	public void paidShakeRefreshesTheList() throws Exception {
		ShadowSensorManager sensors = shakeReady();
		// setPaid flips a static flag, so the finally block restores the free build for the tests
		// that follow.
		setPaid(true);
		try {
			ActivityController<topicList> controller = Robolectric.buildActivity(topicList.class).setup();
			TopicListTest.waitForRows(controller.get());
			ShadowToast.reset();
			Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
			// An x reading of 30 counts as a shake here, and the list reloads its rows.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 30, 0, 0 }).build());
			TopicListTest.waitForRows(controller.get());
			// Pausing the list removes its sensor listener.
			controller.pause();
			assertTrue(sensors.getListeners().isEmpty());
		} finally {
			setPaid(false);
		}
	}

	private static ShadowSensorManager shakeReady() {
		// Turns shake on and adds an accelerometer before any list starts, so a list that
		// registers a listener can find the sensor.
		prefs().edit().putBoolean("setting_shake", true).commit();
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return sensors;
	}

	private static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The screen finishes and starts a list with CLEAR_TOP and "Exit me", which closes at once. */
	private static void assertExits(Activity screen) {
		assertTrue(screen.isFinishing());
		Intent exit = shadowOf(screen).getNextStartedActivity();
		// The flags must equal CLEAR_TOP alone, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, exit.getFlags());
		assertTrue(Robolectric.buildActivity(topicList.class, exit).setup().get().isFinishing());
	}
}
