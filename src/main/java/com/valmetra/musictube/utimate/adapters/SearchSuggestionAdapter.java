/*
 * Supplies search suggestions to a cursor-backed view. Each typed query is sent to a suggestion
 * URL from the filter's background thread, and the JSON reply becomes a MatrixCursor with _id and
 * name columns. newView inflates a plain row and bindView copies the name column into its text
 * view.
 */
package com.valmetra.musictube.utimate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmetra.musictube.ultimate.R;
import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.utils.HttpFetcher;

import java.net.URLEncoder;

import org.json.JSONArray;

public class SearchSuggestionAdapter extends android.support.v4.widget.CursorAdapter {
	private Context context;
	private AppPreferences settings;
	

	public SearchSuggestionAdapter(Context context) {
		// Starts with no cursor; rows appear only after a filter query returns one.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
		this.settings = new AppPreferences(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (cursor != null) {
			((TextView) view.findViewById(R.id.tvSuggestion)).setText(cursor
					.getString(cursor.getColumnIndex("name")));
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_menu_windows, null);
		return view;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Empty or null input returns null, so no request is made and no suggestions are shown.
		if (TextUtils.isEmpty(constraint)) {
			return null;
		}
		return fetchSuggestions(context, constraint.toString());
	}

	private Cursor fetchSuggestions(Context context, String query) {
		// CursorAdapter needs an _id column; the loop index fills it.
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { BaseColumns._ID, "name" });
		
		try {
			// The template from AppPreferences.serverUrl takes two %s values: first the UTF-8
			// URL-encoded query, then the API key.
			String mainUrl = String.format(AppPreferences.serverUrl(context, "https://suggestqueries.google.com/complete/search?hl=en&ds=yt&client=youtube&hjson=t&cp=1&q=%s&key=%s&format=5&alt=json"),
	                 URLEncoder.encode(query, "UTF-8"), settings.getYoutubeApiKey());
			String result = HttpFetcher.fetch(mainUrl);
			// Element 1 of the response holds the suggestions, each an array whose first entry is the text
			JSONArray jsonArray = new JSONArray(result).getJSONArray(1);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray jSuggest = jsonArray.getJSONArray(i);
				// Html.fromHtml turns markup and entities in the suggestion into plain text; the
				// first suggestion gets id "0", the next "1", and so on.
				matrixCursor.addRow(new String[] { "" + i,
						Html.fromHtml(jSuggest.getString(0)).toString() });
			}
		} catch (Exception e) {
			// Any network or parse failure is only logged; rows added before it remain, so the
			// cursor may be partial or empty but is never null.
			e.printStackTrace();
		}
		
		return matrixCursor;
	}
}
