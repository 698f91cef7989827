/*
 * Shows nothing: hands its own Intent (with the passvalue bundle) back as a RESULT_OK result and
 * finishes at once. The page's JS bridge goes through it so that the result arrives on the UI
 * thread.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.app.Activity;
import android.os.Bundle;

public class LIHKNullActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LIHKActivity.setup(this);
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
