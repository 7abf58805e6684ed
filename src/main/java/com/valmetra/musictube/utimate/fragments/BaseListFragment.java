/*
 * Base for list fragments. onCreateView restores any saved state, inflates the subclass's layout
 * without attaching it to the container, then hands the root view to initViews.
 */
package com.valmetra.musictube.utimate.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseListFragment extends Fragment {
	protected Activity activity;

	protected abstract void initViews(View rootView);

	protected abstract int getLayoutResId();

	protected void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			onRestoreState(savedInstanceState);
		}

		View rootView = inflater.inflate(getLayoutResId(), container, false);

		initViews(rootView);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored here so that initViews, which runs later in onCreateView, can use the host
		// activity.
		this.activity = activity;
	}
}
