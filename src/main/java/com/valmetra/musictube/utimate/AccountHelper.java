package com.valmetra.musictube.utimate;

import android.content.Context;

/**
 * Every caller passes the result as the YouTube Data API key.
 */
public class AccountHelper {

	/**
	 * Returns the stored YouTube API key, or the config.xml default until that key is written.
	 */
	public static String getSavedAccount(Context context) {
		return new AppPreferences(context).getYoutubeApiKey();
	}
}
