/*
 * The topic page's WebView, inflated from the layout; the pages need JavaScript, so it is on.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LIHKWebView extends WebView {

	public LIHKWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
	}
}
