/*
 * Slide animations for the icon grid: in from below its place, and out to below it.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AccordionAnimation {
	private static final int DURATION = 250;

	public static Animation inFromBottomAnimation() {
		return slide(1.0f, 0.0f);
	}

	public static Animation outToBottomAnimation() {
		return slide(0.0f, 1.0f);
	}

	private static Animation slide(float fromY, float toY) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DURATION);
		return animation;
	}
}
