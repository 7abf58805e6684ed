package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestSupport {

	static void openCategory(Activity host, String name) {
		ExpandableListView drawer = (ExpandableListView) host.findViewById(R.id.expandListview);
		for (int i = 0; i < drawer.getExpandableListAdapter().getChildrenCount(2); i++) {
			if (((com.valmetra.musictube.utimate.model.KeyValue) drawer.getExpandableListAdapter().getChild(2, i)).getKey().equals(name)) {
				int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, i));
				drawer.performItemClick(drawer.getAdapter().getView(flat, null, drawer), flat, 0);
				return;
			}
		}
		throw new AssertionError("no category " + name);
	}

	static void scrollToEnd(AbsListView list) {
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		int total = list.getCount();
		listener.onScroll(list, total - 1, 1, total);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static ListView videoList(Activity host) {
		for (AbsListView list : shownLists(host)) {
			if (!(list instanceof ExpandableListView)) {
				return (ListView) list;
			}
		}
		throw new AssertionError("no list shown");
	}

	@Test
	public void explore() {
		final Activity host = launch(0, null);
		StartTest.firstScreen(host);
		openCategory(host, "Music");
		await("music rows", new Callable<Boolean>() {
			public Boolean call() {
				List<String> rows = rows(videoList(host));
				return rows.size() > 0 && rows.toString().contains("Jazz");
			}
		});
		ListView list = videoList(host);
		System.out.println("ROWS " + rows(list) + " footers " + list.getFooterViewsCount());
		scrollToEnd(list);
		settle(3000);
		System.out.println("ROWS2 " + rows(list).size() + " " + rows(list) + " footers " + list.getFooterViewsCount());
		openCategory(host, "Science & Technology");
		settle(3000);
		System.out.println("SCI " + rows(videoList(host)) + " " + ((TextView) host.findViewById(R.id.tvNodata)).getText());
		openCategory(host, "Sports");
		settle(3000);
		System.out.println("SPORTS " + rows(videoList(host)) + " " + ((TextView) host.findViewById(R.id.tvNodata)).getText());
	}
}
