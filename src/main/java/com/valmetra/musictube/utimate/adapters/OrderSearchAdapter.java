/*
 * Shows a list of SearchOption titles with a check mark on at most one row, the one chosen by
 * setSelectedPosition. Rows are built here with the classic view-holder pattern rather than
 * through BaseViewAdapter.
 */
package com.valmetra.musictube.utimate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;

import java.util.List;

public class OrderSearchAdapter extends BaseAdapter {

	private Context context;
	private List<SearchOption> items = null;
	/**
	 * A value of -1 matches no row, so no check mark shows until a position is selected.
	 */
	private int selectedPosition = -1;

	@Override
	public Object getItem(int position) {
		return getOrderItem(position);
	}

	public OrderSearchAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return getItems() == null ? 0 : getItems().size();
	}

	public SearchOption getOrderItem(int position) {
		return getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderViewHolder holder;
		// A row is inflated and its views cached in the tag only when there is no recycled row; a
		// recycled row reuses the holder stored in its tag.
		if (convertView == null) {
			holder = new OrderViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_order_search, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.checkIcon = (RelativeLayout) convertView.findViewById(R.id.img_check);
			convertView.setTag(holder);
		}
		else {
			holder = (OrderViewHolder) convertView.getTag();
		}

		SearchOption entry = items.get(position);

		holder.titleView.setText(entry.getTitle());

		// Both branches set visibility, because a recycled row may still show the check from its
		// previous position.
		if (selectedPosition == position) {
			holder.checkIcon.setVisibility(View.VISIBLE);
		}
		else {
			holder.checkIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	public List<SearchOption> getItems() {
		return items;
	}

	public void setItems(List<SearchOption> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	private class OrderViewHolder {
		RelativeLayout checkIcon;
		TextView titleView;
	}

}
