/*
 * Supplies the shared getView for list adapters: a subclass gives the context, layout id and
 * holder factory, and each row is inflated once, its holder kept in the view tag, and
 * bind(position) run on every fresh or recycled row.
 */
package com.valmetra.musictube.utimate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseViewAdapter extends BaseAdapter {

	protected interface ViewHolder {
		void initViews(View view);

		void bind(int position);
	}

	protected abstract Context getContext();

	protected abstract int getLayoutId();

	protected abstract ViewHolder createViewHolder();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext())
					.inflate(getLayoutId(), null);

			holder = createViewHolder();
			holder.initViews(convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}
}
