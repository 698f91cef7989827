/*
 * A popup anchored to a view (the title bar's more button): R.layout.popup holds the rows in
 * R.id.tracks, one R.layout.action_item row (icon and title) per ActionItem, in the order added.
 * Tapping a row runs that item's listener; a tap outside or Back closes the popup.
 */
package com.dorsadex.hkgalden.lib.quickaction;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorsadex.hkgalden.R;

public class QuickAction {
	private View anchor;
	private LayoutInflater inflater;
	private ViewGroup mTrack;
	private PopupWindow window;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		inflater = LayoutInflater.from(anchor.getContext());
		View root = inflater.inflate(R.layout.popup, null);
		mTrack = (ViewGroup) root.findViewById(R.id.tracks);
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a tap outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		View row = inflater.inflate(R.layout.action_item, mTrack, false);
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		TextView title = (TextView) row.findViewById(R.id.title);
		if (action.getIcon() != null) {
			icon.setImageDrawable(action.getIcon());
		} else {
			icon.setVisibility(View.GONE);
		}
		title.setText(action.getTitle());
		row.setOnClickListener(action.getListener());
		row.setClickable(true);
		row.setFocusable(true);
		mTrack.addView(row);
	}

	public void show() {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
