package com.dorsadex.hkgalden;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Base of the tests: the stand-in servers run, and the app runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Starts the stand-in servers as their own process, once per test run: in a Robolectric sandbox
	 * the JVM's security providers are Robolectric's, and an HTTPS server there fails its handshakes.
	 */
	@BeforeClass
	public static void standIn() throws Exception {
		synchronized (System.getProperties()) {
			if (System.getProperty("standin.process") != null) return;
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes", "standin.StandIn")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			System.setProperty("standin.process", "" + server.pid());
			for (int i = 0; i < 100; i++) {
				try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 443)) {
					return;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
			throw new IOException("the stand-in servers did not start");
		}
	}

	/** Starts an activity with a "passvalue" bundle made of key, value pairs. */
	protected static <T extends Activity> T start(Class<T> screen, String... passvalue) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < passvalue.length; i += 2) {
			bundle.putString(passvalue[i], passvalue[i + 1]);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("passvalue", bundle);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the screen's quick-action popup (its more button) and taps the item with this title. */
	protected static void quickAction(Activity screen, String title) {
		screen.findViewById(R.id.titlebarMore).performClick();
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no quick action " + title);
	}

	/** The text that row position of the list shows in the view with this id. */
	protected static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Waits until the screen starts an activity, and gives its intent. */
	protected static Intent waitForStart(Activity screen) {
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected static SQLiteDatabase db() {
		return (SQLiteDatabase) baseField("db");
	}

	/** Only the tests turn the paid build on. */
	protected static void setPaid(boolean paid) throws Exception {
		java.lang.reflect.Field field = LIHKActivity.class.getDeclaredField("paidversion");
		field.setAccessible(true);
		field.setBoolean(null, paid);
	}

	private static Object baseField(String name) {
		try {
			java.lang.reflect.Field field = LIHKActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
