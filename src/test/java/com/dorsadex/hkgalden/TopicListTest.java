package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TopicListTest extends AppTest {
	@Test
	public void browsesTheDefaultChannel() {
		topicList screen = Robolectric.buildActivity(topicList.class).setup().get();
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.TopicListView)).getRefreshableView();
		waitForToast("撈已單");
		assertEquals("吹水台", ((TextView) screen.findViewById(R.id.titlebarTitle)).getText().toString());
		assertEquals(4, list.getAdapter().getCount());
	}
}
