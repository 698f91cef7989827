/*
 * A picker: shows the "title" and "items" of the passvalue bundle and answers RESULT_OK with the
 * tapped row's 0-based index as the int extra "position". With "finish" it closes after the tap;
 * an optional "topicPage" (1-based) scrolls to that row. Back leaves the result cancelled.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsadex.hkgalden.R;

public class LIHKListActivity extends ListActivity {
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LIHKActivity.setup(this);
		setContentView(R.layout.listactivity);

		if (LIHKActivity.Theme.contains("bed")) {
			findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);
		}

		bundle = getIntent().getBundleExtra("passvalue");
		TextView selection = (TextView) findViewById(R.id.selection);
		selection.setText(bundle.getString("title"));
		selection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bundle.getStringArray("items")));
		if (bundle.containsKey("topicPage")) {
			setSelection(bundle.getInt("topicPage") - 1);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("position", position);
		setResult(RESULT_OK, intent);
		if (bundle.getBoolean("finish", false)) {
			finish();
		}
	}
}
