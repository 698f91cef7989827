/*
 * Stand-in for the old ad SDK's banner view: ad services are not rebuilt, so it takes its place in
 * the layout, is shown and hidden with the activity, and loadAd shows nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
