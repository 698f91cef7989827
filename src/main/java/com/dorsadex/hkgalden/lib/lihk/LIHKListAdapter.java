/*
 * A SimpleAdapter whose rows take alternating background colours (setColors), with one row that
 * can be painted in its own colour (setHighLight). The colour bar (R.id.colorbar) takes the
 * Integer colour bound to it as its background; "" or a missing value leaves it transparent.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.dorsadex.hkgalden.R;

import java.util.List;
import java.util.Map;

public class LIHKListAdapter extends SimpleAdapter {
	private int[] colors;
	private int highLightNum = -1;
	private int highLightColor;

	public LIHKListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (view.getId() == R.id.colorbar) {
					view.setBackgroundColor(data instanceof Integer ? (Integer) data : 0);
					return true;
				}
				return false;
			}
		});
	}

	public void setColors(int[] colors) {
		this.colors = colors;
	}

	public void setHighLight(int position, int color) {
		highLightNum = position;
		highLightColor = color;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (position == highLightNum) {
			view.setBackgroundColor(highLightColor);
		} else if (colors != null && colors.length > 0) {
			view.setBackgroundColor(colors[position % colors.length]);
		}
		return view;
	}
}
