/*
 * Builds the navigation drawer as an expandable list: group titles come from groupTitles, and each
 * group's KeyValue children come from childrenByGroup under that title. Child rows show the key
 * text with an icon picked from one of four fixed arrays by group index and child index. The first
 * group switches between account and sign-in icons according to AppPreferences.isConnected(). Its
 * header also shows the stored email and picture when connected, and every header shows an arrow
 * reflecting its expanded state.
 */
package com.valmetra.musictube.utimate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.model.KeyValue;
import com.valmetra.musictube.utimate.utils.CircularImageLoader;
import com.valmetra.musictube.utimate.utils.UltimateCircularImageView;

import java.util.HashMap;
import java.util.List;

public class DrawerExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;

	/**
	 * The icon arrays are matched to children only by index, so each group's child list must be no
	 * longer than its array: 8 account, 1 sign-in, 3 library and 14 category icons.
	 */
	public Integer[] libraryIcons = new Integer[] { R.drawable.b_ic_favorites,

	R.drawable.b_ic_perm_group_system_clock, R.drawable.b_ic_playlists

	};
	public Integer[] signInIcons = new Integer[] { R.drawable.b_ic_signin

	};

	public Integer[] accountIcons = new Integer[] {
			R.drawable.b_ic_what_to_watch,
			R.drawable.b_ic_watch_later,
			R.drawable.b_ic_uploads,
			R.drawable.b_ic_likes,
			R.drawable.b_ic_perm_group_system_clock,
			R.drawable.b_ic_playlists,
			R.drawable.b_ic_subscriptions,
			R.drawable.b_ic_signout

	};

	public Integer[] categoryIcons = new Integer[] {
			R.drawable.mainmenu_car_normal, R.drawable.mainmenu_comedy_normal,
			R.drawable.mainmenu_entertainment_normal,
			R.drawable.mainmenu_film_normal, R.drawable.mainmenu_music_normal,
			R.drawable.mainmenu_game_normal, R.drawable.mainmenu_hot_normal,
			R.drawable.mainmenu_news_normal, R.drawable.mainmenu_people_normal,
			R.drawable.mainmenu_pet_normal, R.drawable.mainmenu_science_normal,
			R.drawable.mainmenu_sport_normal, R.drawable.mainmenu_travel_normal,
			R.drawable.mainmenu_education_normal

	};

	private List<String> groupTitles;
	private HashMap<String, List<KeyValue>> childrenByGroup;
	private CircularImageLoader imageLoader;
	private AppPreferences settings;

	public DrawerExpandableAdapter(Context context, List<String> groupTitles,
			HashMap<String, List<KeyValue>> childrenByGroup) {
		this.context = context;
		this.groupTitles = groupTitles;
		this.childrenByGroup = childrenByGroup;
		this.imageLoader = new CircularImageLoader(context);
		this.settings = new AppPreferences(context);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The group title is the map key, so a title with no entry in childrenByGroup gives a null
		// list and this call throws.
		return this.childrenByGroup.get(this.groupTitles.get(groupPosition))
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final KeyValue child = (KeyValue) getChild(groupPosition, childPosition);
		// A recycled row is reused as is, and its icon and title are overwritten below for groups
		// 0 to 2.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater
					.inflate(R.layout.drawer_list_item, null);
		}

		ImageView imgThumb = (ImageView) convertView
				.findViewById(R.id.imageThumb);

		TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);

		if (groupPosition == 0) {
			// isConnected is read at draw time, so after signing in or out the list has to be
			// redrawn for group 0 to switch icon sets.
			if (settings.isConnected()) {

				imgThumb.setImageResource(accountIcons[childPosition]);
				tvTitle.setText(child.getKey());

			} else {
				imgThumb.setImageResource(signInIcons[childPosition]);
				tvTitle.setText(child.getKey());
			}

		} else if (groupPosition == 1) {
			imgThumb.setImageResource(libraryIcons[childPosition]);
			tvTitle.setText(child.getKey());
		} else if (groupPosition == 2) {

			imgThumb.setImageResource(categoryIcons[childPosition]);
			tvTitle.setText(child.getKey());
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Uses the same title-keyed lookup as getChild, so the reported count and the returned
		// children come from one list.
		return this.childrenByGroup.get(this.groupTitles.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groupTitles.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groupTitles.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String titleGroup = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater
					.inflate(R.layout.group_expand_items, null);
		}
		TextView tvNameGroup = (TextView) convertView
				.findViewById(R.id.tvNameGroup);
		TextView tvEmail = (TextView) convertView.findViewById(R.id.tvEmail);
		UltimateCircularImageView imgGroup = (UltimateCircularImageView) convertView
				.findViewById(R.id.imageThumb);
		ImageView imgDownUp = (ImageView) convertView
				.findViewById(R.id.imgDownUp);
		// Visibility is set in every branch because headers are recycled between groups; without
		// it, another group's header could keep the avatar and email.
		if (groupPosition == 0) {
			imgGroup.setVisibility(View.VISIBLE);
			tvEmail.setText("" + settings.getEmail());

			if (settings.isConnected()) {
				tvEmail.setVisibility(View.VISIBLE);
				imageLoader.displayImage(settings.getPicture(), imgGroup);
			} else {
				tvEmail.setVisibility(View.GONE);
				// When not connected, the avatar loader is given a fixed string instead of the
				// stored picture.
				imageLoader.displayImage("www.comv.com", imgGroup);
			}

		} else {

			tvEmail.setVisibility(View.GONE);
			imgGroup.setVisibility(View.GONE);
		}
		tvNameGroup.setText(titleGroup);
		// The arrow is reset on each call because a recycled header may carry the other arrow.
		if (isExpanded) {
			imgDownUp.setBackgroundResource(R.drawable.arrow_up);
		} else {
			imgDownUp.setBackgroundResource(R.drawable.arrow_down);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which shift when the lists change, so they are reported as
		// unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
