/*
 * The icon grid of the post and reply screens: one image per icon_dock.mThumbIds entry, in the
 * same order, so a grid position also indexes icon_dock.icon_output.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorsadex.hkgalden.icon_dock;

public class LIHKIconImageAdapter extends BaseAdapter {
	private Context mContext;

	public LIHKIconImageAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return icon_dock.mThumbIds.length;
	}

	@Override
	public Object getItem(int position) {
		return icon_dock.mThumbIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setPadding(8, 8, 8, 8);
		}
		imageView.setImageResource(icon_dock.mThumbIds[position]);
		return imageView;
	}
}
