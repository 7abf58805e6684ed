package com.valmetra.musictube.utimate.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valmetra.musictube.utimate.AppPreferences;
import com.valmetra.musictube.utimate.UltimateVideoEntry;
import com.valmetra.musictube.utimate.auth.YouTubeDataHelper;
import com.valmetra.musictube.utimate.model.ItemInfo;
import com.valmetra.musictube.utimate.model.MediaInfo;
import com.valmetra.musictube.utimate.model.SongInfo;
import com.valmetra.musictube.utimate.storage.PlaylistRepository;
import com.valmetra.musictube.utimate.storage.VideoStore;

import java.util.ArrayList;

/**
 * The dialogs and actions of the video and playlist menus: favourites, the local playlists, the
 * account's YouTube playlists, sharing and the ringtone search. Every change of the favourites
 * is broadcast as "anytube.intent.added.bookmark" or "anytube.intent.removed.bookmark", every
 * change of a local playlist as "anytube.intent.refresh.playlist".
 */
public class PlaylistActions {

	/**
	 * Receivers match these action strings exactly, so a change here has to be made on the
	 * receiving side too.
	 */
	private static final String ACTION_ADDED_BOOKMARK = "anytube.intent.added.bookmark";
	private static final String ACTION_REMOVED_BOOKMARK = "anytube.intent.removed.bookmark";
	private static final String ACTION_REFRESH_PLAYLIST = "anytube.intent.refresh.playlist";

	/**
	 * The callback of the privacy dialog: the name typed and whether "Private" was chosen.
	 */
	private interface PlaylistInput {
		void onInput(String name, boolean isPrivate);
	}

	/**** FAVOURITES ****/

	/**
	 * Adds the video to the favourites, at the top of their order. A video that is already a
	 * favourite is taken out instead: the player menus that call this show "Remove from Favorite"
	 * for it.
	 */
	public static void addToFavorites(Context context, UltimateVideoEntry entry) {
		VideoStore store = new VideoStore(context);
		// Favourites are keyed by getAuthor, the video's YouTube id.
		if (store.isFavorite(entry.getAuthor())) {
			removeFromFavorites(context, entry);
			return;
		}
		// The list is read before the entry is saved, so the entry itself is not counted.
		ArrayList<UltimateVideoEntry> favorites = store.getFavorites();
		// The list is ordered by the favourite order, highest first.
		entry.setDislikeCount(favorites.size() > 0 ? favorites.get(0).getDislikeCount() + 1 : 1);
		// With favourite orders 7, 3 and 1 the new one gets 8. With no favourites it gets 1.
		store.save(entry);
		store.updateFavorite(entry);
		context.sendBroadcast(new Intent(ACTION_ADDED_BOOKMARK));
		AndroidUtils.showToast(context, "Added to Favorites");
	}

	/**
	 * Same as addToFavorites, including removing a video that is already a favourite.
	 */
	public static void addToFavorite(Context context, UltimateVideoEntry entry) {
		addToFavorites(context, entry);
	}

	/**
	 * Same as addToFavorites, including removing a video that is already a favourite.
	 */
	public static void toggleFavorite(Context context, UltimateVideoEntry entry) {
		addToFavorites(context, entry);
	}

	/**
	 * Clears the favourite order only; the video's row, and so its history, stays.
	 */
	public static void removeFromFavorites(Context context, UltimateVideoEntry entry) {
		// The order is also set to 0 on the passed entry, so the caller's object matches the
		// store.
		entry.setDislikeCount(0);
		new VideoStore(context).updateFavorite(entry);
		context.sendBroadcast(new Intent(ACTION_REMOVED_BOOKMARK));
		AndroidUtils.showToast(context, "Removed from Favorites");
	}

	/**** LOCAL PLAYLISTS ****/

	/**
	 * Lets the user choose one of the local playlists and puts the video into it.
	 */
	public static void showPlaylistChooser(final Context context, final UltimateVideoEntry entry,
			final VideoStore store) {
		final PlaylistRepository repository = new PlaylistRepository(context);
		// Only local lists are offered, not saved YouTube playlists or channels. With none, the
		// dialog has only Cancel.
		final ArrayList<SongInfo> playlists = repository.getLocalPlaylists();
		CharSequence[] names = new CharSequence[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			names[i] = playlists.get(i).getTitle();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Add to Playlists");
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the list captured when the dialog was built, in the order shown.
				SongInfo playlist = playlists.get(which);
				// The video's row is stored before it is linked into the playlist.
				store.save(entry);
				repository.addVideo(playlist, entry);
				context.sendBroadcast(new Intent(ACTION_REFRESH_PLAYLIST));
				AndroidUtils.showToast(context, "Added to " + playlist.getTitle());
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	public static void addToPlaylist(Context context, UltimateVideoEntry entry, VideoStore store) {
		showPlaylistChooser(context, entry, store);
	}

	/**
	 * Takes the video out of the local playlist it is listed in.
	 */
	public static void deleteFromPlaylist(Context context, UltimateVideoEntry entry) {
		// removeVideo works by the entry's status (its song row id), so this only has an effect on
		// an entry listed from a playlist. The refresh is broadcast either way.
		new PlaylistRepository(context).removeVideo(entry);
		context.sendBroadcast(new Intent(ACTION_REFRESH_PLAYLIST));
	}

	public static void showCreatePlaylistDialog(final Context context, final PlaylistRepository repository) {
		final EditText nameInput = new EditText(context);
		nameInput.setSingleLine(true);
		nameInput.setHint("Playlist name");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("New Playlist");
		builder.setView(nameInput);
		builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An AlertDialog button closes the dialog even after this early return, so a blank
				// name shows the toast and creates nothing.
				String name = nameInput.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					AndroidUtils.showToast(context, "Please enter a playlist name!");
					return;
				}
				// Empty artist and url make this a local list, so getLocalPlaylists finds it and
				// videos can be added to it.
				repository.insert(new SongInfo(0, name, "", "", 0, ""));
				context.sendBroadcast(new Intent(ACTION_REFRESH_PLAYLIST));
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	public static void showRenamePlaylistDialog(final Context context, final SongInfo playlist,
			final PlaylistRepository repository) {
		final EditText nameInput = new EditText(context);
		nameInput.setSingleLine(true);
		nameInput.setText(playlist.getTitle());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Rename Playlist");
		builder.setView(nameInput);
		builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nameInput.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					AndroidUtils.showToast(context, "Please enter a playlist name!");
					return;
				}
				// The title is set on the passed object first, so any list holding it shows the
				// new name.
				playlist.setTitle(name);
				repository.rename(playlist);
				context.sendBroadcast(new Intent(ACTION_REFRESH_PLAYLIST));
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	public static void showDeletePlaylistDialog(final Context context, final PlaylistRepository repository,
			final SongInfo playlist) {
		confirmDelete(context, "Delete Playlist", "Do you want to delete \"" + playlist.getTitle() + "\"?",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				repository.delete(playlist);
				context.sendBroadcast(new Intent(ACTION_REFRESH_PLAYLIST));
			}
		});
	}

	/**
	 * Keeps a YouTube playlist in the local playlists: its id goes into artist.
	 */
	public static void addPlaylist(Context context, ItemInfo playlist) {
		// The YouTube playlist id goes into artist and url stays "", which keeps it out of the
		// local lists.
		new PlaylistRepository(context).insert(new SongInfo(0, playlist.getTitle(), playlist.getThumbnailUrl(),
				playlist.getId(), playlist.getItemCount(), ""));
		context.sendBroadcast(new Intent(ACTION_REFRESH_PLAYLIST));
		AndroidUtils.showToast(context, "Added to My Playlists");
	}

	/**
	 * Keeps a channel in the local playlists: its id goes into url, its picture into
	 * thumbnail.
	 */
	public static void addPlaylistFromEntry(Context context, MediaInfo channel) {
		// artist stays "" and url holds the channel id, which keeps it out of the local lists.
		new PlaylistRepository(context).insert(new SongInfo(0, channel.getTitle(), channel.getThumbnailUrl(), "",
				channel.getVideoCount(), channel.getId()));
		context.sendBroadcast(new Intent(ACTION_REFRESH_PLAYLIST));
		AndroidUtils.showToast(context, "Added to My Playlists");
	}

	/**** YOUTUBE PLAYLISTS ****/

	/**
	 * Lets the user choose one of the account's playlists for the video, or make a new one with
	 * it.
	 */
	public static void showPlaylistPicker(final Context context, final UltimateVideoEntry entry,
			final YouTubeDataHelper helper, ArrayList<ItemInfo> playlists) {
		// A null list is treated as empty. "New Playlist" is always the last item, so which ==
		// items.size() means create.
		final ArrayList<ItemInfo> items = playlists == null ? new ArrayList<ItemInfo>() : playlists;
		CharSequence[] names = new CharSequence[items.size() + 1];
		for (int i = 0; i < items.size(); i++) {
			names[i] = items.get(i).getTitle();
		}
		names[items.size()] = "New Playlist";
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Add to Youtube Playlist");
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which < items.size()) {
					helper.addVideoToPlaylist(items.get(which).getId(), entry);
				} else {
					showPrivacyDialog(context, "New Playlist", "", false, new PlaylistInput() {
						@Override
						public void onInput(String name, boolean isPrivate) {
							ItemInfo info = new ItemInfo();
							info.setTitle(name);
							// isSelected carries the privacy choice: true means Private.
							info.setSelected(isPrivate);
							helper.createPlaylistWithVideo(info, entry);
						}
					});
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	public static void showCreatePlaylistWithPrivacyDialog(Context context, final YouTubeDataHelper helper) {
		showPrivacyDialog(context, "New Playlist", "", false, new PlaylistInput() {
			@Override
			public void onInput(String name, boolean isPrivate) {
				ItemInfo info = new ItemInfo();
				info.setTitle(name);
				info.setSelected(isPrivate);
				helper.createPlaylist(info);
			}
		});
	}

	public static void showEditPlaylistDialog(Context context, final YouTubeDataHelper helper,
			final ItemInfo playlist) {
		// The current privacy is read from isSelected to preset the choice.
		showPrivacyDialog(context, "Edit Playlist", playlist.getTitle(), playlist.isSelected(), new PlaylistInput() {
			@Override
			public void onInput(String name, boolean isPrivate) {
				playlist.setTitle(name);
				playlist.setSelected(isPrivate);
				helper.updatePlaylist(playlist);
			}
		});
	}

	public static void confirmDeletePlaylist(Context context, final YouTubeDataHelper helper,
			final ItemInfo playlist) {
		confirmDelete(context, "Delete Playlist", "Do you want to delete \"" + playlist.getTitle() + "\"?",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				helper.deletePlaylist(playlist);
			}
		});
	}

	/**
	 * Takes the video out of the account playlist it was listed from (its playlist item id is in
	 * sourceUrl).
	 */
	public static void confirmDeleteVideo(Context context, final YouTubeDataHelper helper,
			final UltimateVideoEntry entry) {
		confirmDelete(context, "Delete Video", "Do you want to delete \"" + entry.getVideoId() + "\" from this playlist?",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The item to remove is identified from the entry itself (its playlist item id in
				// sourceUrl).
				helper.removeVideoFromPlaylist(entry);
			}
		});
	}

	/** Asks before a deletion: Delete runs onDelete, Cancel does nothing. */
	private static void confirmDelete(Context context, String title, String message,
			DialogInterface.OnClickListener onDelete) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Delete", onDelete);
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	/**
	 * A name field and the Public/Private choice; an empty name is not taken.
	 */
	private static void showPrivacyDialog(final Context context, String title, String name, boolean isPrivate,
			final PlaylistInput input) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText nameInput = new EditText(context);
		nameInput.setSingleLine(true);
		nameInput.setHint("Playlist name");
		nameInput.setText(name);
		layout.addView(nameInput);
		RadioGroup privacy = new RadioGroup(context);
		RadioButton publicButton = new RadioButton(context);
		publicButton.setText("Public");
		privacy.addView(publicButton);
		final RadioButton privateButton = new RadioButton(context);
		privateButton.setText("Private");
		privacy.addView(privateButton);
		// A RadioGroup gives each added child without an id a generated one. Check therefore has
		// to come after both addView calls, or both ids would be the same unset value.
		privacy.check(isPrivate ? privateButton.getId() : publicButton.getId());
		layout.addView(privacy);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(layout);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = nameInput.getText().toString().trim();
				if (TextUtils.isEmpty(text)) {
					AndroidUtils.showToast(context, "Please enter a playlist name!");
					return;
				}
				// The choice is read when OK is tapped, not when the dialog was built.
				input.onInput(text, privateButton.isChecked());
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	/**** SHARING AND SEARCH ****/

	public static void shareVideo(Context context, UltimateVideoEntry entry) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, entry.getVideoId());
		// The link is built from getAuthor, the YouTube id. The subject is getVideoId, the same
		// value openSongSearch uses as the title.
		send.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + entry.getAuthor());
		Intent chooser = Intent.createChooser(send, "Share video");
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/**
	 * Searches the web for a ringtone of the video now playing (a plain "ringtone" search when
	 * none is). It is called from services too, so the activity gets a task of its own there.
	 */
	public static void openSongSearch(Context context) {
		String query = "ringtone";
		String playing = new AppPreferences(context).getIdPlaying();
		if (!TextUtils.isEmpty(playing)) {
			String title = new VideoStore(context).getByYoutubeId(playing).getVideoId();
			if (!TextUtils.isEmpty(title)) {
				query = title + " ringtone";
			}
		}
		Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
		search.putExtra(SearchManager.QUERY, query);
		if (!(context instanceof Activity)) {
			search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(search);
		} catch (ActivityNotFoundException e) {
			// This runs when nothing handles ACTION_WEB_SEARCH and opens a browser search instead.
			// Uri.encode turns "a b ringtone" into "a%20b%20ringtone".
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(query)));
			// Copies NEW_TASK over when the call came from a service.
			view.setFlags(search.getFlags());
			context.startActivity(view);
		}
	}

	/**
	 * Same web search as openSongSearch.
	 */
	public static void downloadRingtone(Context context) {
		openSongSearch(context);
	}
}
