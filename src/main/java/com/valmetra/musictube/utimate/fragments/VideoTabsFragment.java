/*
 * Shows four child fragments for one video (info, related, more and comments) in a ViewPager kept
 * in step with a segmented radio group. A radio check moves the pager and, for the last three
 * tabs, hands the child a query or an id taken from the video entry. Swiping moves the radio
 * check, which runs the same handler. Any page scroll hides the soft keyboard.
 */
package com.valmetra.musictube.utimate.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.SegmentedRadioGroup;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.adapters.TabsPagerAdapter;

import java.util.ArrayList;

public class VideoTabsFragment extends BaseListFragment implements
		RadioGroup.OnCheckedChangeListener {

	private SegmentedRadioGroup tabGroup;
	private InputMethodManager inputMethodManager;
	private ViewPager viewPager;
	private TabsPagerAdapter pagerAdapter;
	private boolean viewCreated = false;
	private UltimateVideoEntry videoEntry;
	private VideoInfoFragment infoFragment;
	private SearchVideoListFragment relatedFragment;
	private VideoListFragment moreFragment;
	private CommentFragment commentFragment;
	private ArrayList<BaseListFragment> fragments;

	public VideoTabsFragment(UltimateVideoEntry videoEntry) {
		this.videoEntry = videoEntry;
	}

	@Override
	protected void initViews(View v) {
		inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		tabGroup = (SegmentedRadioGroup) v.findViewById(R.id.segment_text);
		// The listener is attached before setupTabs, so the first check made there can already
		// reach onCheckedChanged; the pager is assigned before that check.
		tabGroup.setOnCheckedChangeListener(this);
		setupTabs(v);
		viewCreated = true;
	};

	@Override
	protected int getLayoutResId() {
		return R.layout.info_fragment;
	}

	private void setupTabs(View v) {
		infoFragment = new VideoInfoFragment(videoEntry);
		relatedFragment = new SearchVideoListFragment();
		moreFragment = new VideoListFragment();
		commentFragment = new CommentFragment();
		fragments = new ArrayList<BaseListFragment>();
		fragments.add(infoFragment);
		fragments.add(relatedFragment);
		fragments.add(moreFragment);
		fragments.add(commentFragment);
		viewPager = (ViewPager) v.findViewById(R.id.viewPager);
		// The limit equals the tab count, 4, so every page stays alive while the user moves
		// between tabs.
		viewPager.setOffscreenPageLimit(fragments.size());
		pagerAdapter = new TabsPagerAdapter(
				((FragmentActivity) activity).getSupportFragmentManager(),
				fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		tabGroup.check(R.id.rb_info);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// Checking the radio button fires onCheckedChanged, which sets the same page.
				// RadioGroup ignores a check of the id that is already checked, so the two
				// listeners don't call each other in a loop.
				switch (index) {
				case 0:
					tabGroup.check(R.id.rb_info);
					break;
				case 1:
					tabGroup.check(R.id.rb_related);
					break;
				case 2:
					tabGroup.check(R.id.rb_more);
					break;
				case 3:
					tabGroup.check(R.id.rb_comment);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Called on every scroll step, so the keyboard closes as soon as a swipe starts.
				hideKeyboard();
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private void hideKeyboard() {
		// When no view has focus, getCurrentFocus returns null; the resulting exception is
		// swallowed and the keyboard is left as it is.
		try {
			if (inputMethodManager != null) {
				if (inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(activity
							.getCurrentFocus().getWindowToken(), 0);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The query is handed over on every selection, whether by tap or by swipe. Related gets
		// the author, more gets the channel name, and comments take the author as the video id.
		switch (checkedId) {
		case R.id.rb_info:
			viewPager.setCurrentItem(0);
			break;
		case R.id.rb_related:
			viewPager.setCurrentItem(1);
			relatedFragment.setQuery(videoEntry.getAuthor());
			break;
		case R.id.rb_more:
			viewPager.setCurrentItem(2);
			moreFragment.setQuery(videoEntry.getChannelName());
			break;
		case R.id.rb_comment:
			viewPager.setCurrentItem(3);
			commentFragment.setVideoId(videoEntry.getAuthor());
		default:
			break;
		}
	}

}
