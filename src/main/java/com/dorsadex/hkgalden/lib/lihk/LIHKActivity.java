/*
 * Base of the app's screens. onCreate reads the shared settings into static fields, applies the
 * light or dark theme, asks for no title bar and opens the database, all before the subclass calls
 * setContentView; it sets no content view itself. The subclasses read settings through the
 * getSetting overloads and save a long-pressed image with downloadImage.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.dorsadex.hkgalden.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class LIHKActivity extends Activity {
	/**
	 * Static, so all screens share them; every onCreate reads them again from settings.
	 */
	protected static String Theme;
	protected static int[] colors;
	protected static String LIHKServer = "";
	protected static int LIHKVersion = 0;
	protected static String LoadImage;
	protected static String AnimationIcon;
	protected static boolean ZoomEnable = false;
	/**
	 * This is the free build: nothing in the app turns paid features on.
	 */
	protected static boolean paidversion = false;
	/**
	 * Opened once and never closed, because background tasks may still use it after their screen
	 * is gone.
	 */
	protected static SQLiteDatabase db;
	/**
	 * URL of the image last long-pressed in a WebView; downloadImage saves this one.
	 */
	protected String reviewImageLink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup(this);
		LIHKVersion = getVersion();
		LoadImage = getSetting("setting_loadimage", "load_all");
		AnimationIcon = "" + getSetting("setting_animationicon", false);
		// Reopened when closed, or when the host has started the app anew with another data folder.
		if (db == null || !db.isOpen() || !db.getPath().equals(getDatabasePath(DatabaseOpenHelper.DATABASE_NAME).getPath())) {
			db = new DatabaseOpenHelper(getApplicationContext()).getWritableDatabase();
		}
	}

	/**
	 * Reads server and theme, applies the theme and hides the window title; the list and null
	 * activities share it.
	 */
	static void setup(Activity activity) {
		LIHKServer = LIHKSettings.getString(activity, "setting_lihk_server", "http://www.app-server.example");
		Theme = LIHKSettings.getString(activity, "setting_display_theme", "dark");
		if (Theme.contains("light")) {
			activity.setTheme(R.style.LightTheme);
			activity.getApplication().setTheme(R.style.LightTheme);
			colors = new int[] { 0, 0x10000000 };
		} else {
			activity.setTheme(R.style.DarkTheme);
			activity.getApplication().setTheme(R.style.DarkTheme);
			colors = new int[] { 0, 0x10ffffff };
		}
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public boolean getSetting(String value, boolean defaults) {
		return LIHKSettings.getBoolean(getApplicationContext(), value, defaults);
	}

	public String getSetting(String value, String defaults) {
		return LIHKSettings.getString(getApplicationContext(), value, defaults);
	}

	/**
	 * Colour settings are stored as ints.
	 */
	public int getSetting(String value, int defaults) {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(value, defaults);
	}

	public int getVersion() {
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
	}

	/**
	 * Saves reviewImageLink into the download folder on external storage, off the UI thread.
	 */
	public void downloadImage() {
		new saveImage().execute(reviewImageLink);
	}

	private class saveImage extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... inputValue) {
			try {
				File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.downloadpath));
				folder.mkdirs();
				// The file takes the last part of the URL's path, e.g. .../abc.jpg?x=1 gives abc.jpg.
				String name = new URL(inputValue[0]).getPath();
				name = name.substring(name.lastIndexOf('/') + 1);
				if (name.length() == 0) {
					name = System.currentTimeMillis() + ".jpg";
				}
				File file = new File(folder, name);
				InputStream in = new URL(inputValue[0]).openStream();
				OutputStream out = new FileOutputStream(file);
				try {
					in.transferTo(out);
				} finally {
					in.close();
					out.close();
				}
				return file.getPath();
			} catch (Exception e) {
				Log.d("LIHKDebug", "downloadImage " + e);
				return "LIHKError";
			}
		}

		protected void onPostExecute(String result) {
			if (result.equals("LIHKError")) {
				Toast.makeText(getApplicationContext(), "下載失敗", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "圖片已儲存\n" + result, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
