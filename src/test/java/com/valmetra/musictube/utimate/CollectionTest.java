package com.valmetra.musictube.utimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.model.KeyValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** Favourites, history and local playlists through the drawer's My Collection screens. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest extends AppTestSupport {

	/** Opens a My Collection item of the drawer as a user taps it. */
	private static void openCollection(Activity host, String name) {
		ExpandableListView drawer = (ExpandableListView) host.findViewById(R.id.expandListview);
		ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
		for (int i = 0; i < adapter.getChildrenCount(1); i++) {
			if (name.equals(((KeyValue) adapter.getChild(1, i)).getKey().toString())) {
				int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, i));
				drawer.performItemClick(null, flat, adapter.getChildId(1, i));
				settle(200);
				return;
			}
		}
		throw new AssertionError("no drawer item " + name);
	}

	/** The drag-sort list the shown collection screen holds. */
	private static DragSortListView shownSortList(Activity host) {
		for (AbsListView list : shownLists(host)) {
			if (list instanceof DragSortListView) {
				return (DragSortListView) list;
			}
		}
		throw new AssertionError("no drag-sort list shown");
	}

	/** Taps a row's option button and the given item of the menu it opens. */
	private static void rowMenu(AbsListView list, int position, int item) {
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.imgOption).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no row menu", menu);
		shadowOf(menu).clickOnItem(item);
		settle(100);
	}

	/** The first shown list that is not the drawer, once filled. */
	private static AbsListView videoList(final Activity host) {
		final AbsListView[] found = new AbsListView[1];
		await("a video list", new Callable<Boolean>() {
			public Boolean call() {
				for (AbsListView list : shownLists(host)) {
					if (!(list instanceof ExpandableListView) && list.getCount() > 1) {
						found[0] = list;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	private void explorePlay(int variant) {
		Activity host = launch(variant, null);
		StartTest.firstScreen(host);
		AbsListView category = videoList(host);
		category.performItemClick(null, 0, 0);
		settle(1000);
		runServices();
		settle(1000);
		System.out.println("V" + variant + " HIS-DB " + new com.valmetra.musictube.utimate.storage.VideoStore(host).getHistory().size());
		category.performItemClick(null, 2, 2);
		settle(1000);
		runServices();
		settle(1000);
		host.onBackPressed();
		settle(300);
		openCollection(host, "History");
		System.out.println("V" + variant + " HIS " + rows(shownSortList(host)));
	}

	@Test
	public void explore1() { explorePlay(1); }
	@Test
	public void explore2() { explorePlay(2); }
}
