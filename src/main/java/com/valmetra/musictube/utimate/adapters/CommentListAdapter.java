/*
 * Shows a list of YoutubeComment entries with author name, text, time and a round avatar. getView
 * in BaseViewAdapter inflates item_comment once per row, and CommentViewHolder fills it by
 * position from the comments list. setComments replaces that list and addComments appends to it,
 * each followed by notifyDataSetChanged.
 */
package com.valmetra.musictube.utimate.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.model.YoutubeComment;
import com.valmetra.musictube.utimate.utils.AndroidUtils;
import com.valmetra.musictube.utimate.utils.CircularImageLoader;
import com.valmetra.musictube.utimate.utils.TimeUtils;

import java.util.ArrayList;

public class CommentListAdapter extends BaseViewAdapter {
	private CircularImageLoader imageLoader;
	private Context context;
	private ArrayList<YoutubeComment> comments;

	public CommentListAdapter(Context context) {
		this.context = context;
		this.imageLoader = new CircularImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so nothing is bound before setComments.
		return getComments() == null ? 0 : getComments().size();
	}

	@Override
	public Object getItem(int position) {
		return getComments().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.item_comment;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new CommentViewHolder();
	}

	private class CommentViewHolder implements ViewHolder {
		public ImageView avatarView;
		public TextView commentView;
		public TextView authorView;
		public TextView timeView;

		@Override
		public void initViews(View view) {
			avatarView = (ImageView) view.findViewById(R.id.imgThumb);
			authorView = (TextView) view.findViewById(R.id.tvName);
			commentView = (TextView) view.findViewById(R.id.tvComment);
			timeView = (TextView) view.findViewById(R.id.tvTime);
		}

		@Override
		public void bind(int position) {
			final YoutubeComment comment = getComments().get(position);

			// trim() is called on the name and the text, so both must be non-null for a row to
			// bind.
			authorView.setText(comment.getUserName().trim());
			commentView.setText(comment.getComment().trim());
			timeView.setText(TimeUtils.timeAgo( comment.getPublishedDate()));
			// The avatar URL comes from the author image URL after trimSuffix.
			imageLoader.displayImage(AndroidUtils.trimSuffix(comment.getAuthorImageUrl()), avatarView);
		}
	}

	public ArrayList<YoutubeComment> getComments() {
		return comments;
	}

	public void setComments(ArrayList<YoutubeComment> comments) {
		this.comments = comments;
		notifyDataSetChanged();
	}

	/**
	 * Needs a non-null list already set; it appends into that same list object, so a caller still
	 * holding the list passed to setComments sees the new entries too.
	 */
	public void addComments(ArrayList<YoutubeComment> comments) {
		for (YoutubeComment comment : comments) {
			this.comments.add(comment);
		}
		notifyDataSetChanged();
	}
}
