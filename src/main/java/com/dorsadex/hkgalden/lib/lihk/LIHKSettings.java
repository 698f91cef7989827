/*
 * The settings screen (R.xml.settings) and the static getters that the whole app reads settings
 * through, both over the default SharedPreferences. A change made on the screen answers RESULT_OK,
 * so the topic list that opened it restarts with the new values.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dorsadex.hkgalden.R;

public class LIHKSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		setResult(RESULT_OK);
	}

	public static String getString(Context context, String key, String defaults) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaults);
	}

	public static boolean getBoolean(Context context, String key, boolean defaults) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaults);
	}
}
