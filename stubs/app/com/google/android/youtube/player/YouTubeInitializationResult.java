// Stand-in for the YouTube Android Player API's YouTubeInitializationResult, not the real SDK; it has
// only the reason the stand-in fragment reports.
package com.google.android.youtube.player;

/**
 * The real enum has many more reasons, SUCCESS among them.
 */
public enum YouTubeInitializationResult {
	DEVELOPER_KEY_INVALID
}
