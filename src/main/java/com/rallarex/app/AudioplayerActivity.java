/*
 * The screen asks PlaylistManager to load the stored playlist when it is created, then listens for
 * its local broadcasts. A loaded or expanded playlist replaces the track list, while a not-loaded
 * broadcast makes it expand the app's own playlist from resources. Tapping a track shows progress
 * dialog 3 and starts a TrackInfoLookup whose listener calls handleTrackInfo from the lookup
 * thread. The filler classes then run on the main thread, fill the info fields, swap dialog 3 for
 * info dialog 2 and update the views, so those fields are state shared between threads.
 */
package com.rallarex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The player screen: it lists the current playlist's tracks and shows a selected track's info.
 */
public class AudioplayerActivity extends Activity {
	/** The file in the app's private files that holds the playlist. */
	static final String PLAYLIST_FILE = "playlist";

	/**
	 * Set by TrackInfoListener.onMessage and read by onPrepareDialog on the main thread.
	 * selectTrack resets it to null so a message from an earlier lookup is not appended to the
	 * next track's info.
	 */
	volatile String trackInfoMessage;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoComment = "";
	String infoLocation = "";
	/**
	 * While false, updateMetadataView shows empty artist, album and genre views whatever the
	 * fields hold.
	 */
	boolean infoReady;

	private final List<AudioItem> tracks = new ArrayList<>();
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
	private LocalBroadcastManager broadcastManager;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This broadcast carries no playlist, so it starts an expansion instead; the later
			// EXPANDED broadcast falls through to the refill below.
			if (PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction())) {
				expandPlaylist();
				return;
			}
			// LOADED and EXPANDED both read the current playlist from PlaylistManager, not from
			// the intent; a null playlist leaves the list empty but still notifies the adapter.
			Playlist playlist = PlaylistManager.getCurrentPlaylist();
			tracks.clear();
			if (playlist != null) {
				tracks.addAll(playlist.tracks);
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);

		adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false);
				return new RecyclerView.ViewHolder(view) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final AudioItem item = tracks.get(position);
				((TextView) holder.itemView).setText(item.title);
				// The listener captures the bound item rather than the position, so a click
				// selects the track shown when the row was bound.
				holder.itemView.setOnClickListener(view -> selectTrack(item));
			}

			@Override
			public int getItemCount() {
				return tracks.size();
			}
		};
		RecyclerView list = findViewById(R.id.track_list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(PlaylistManager.PLAYLIST_LOADED_BROADCAST);
		filter.addAction(PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
		filter.addAction(PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load service is started, so its result broadcast already has a
		// receiver.
		broadcastManager.registerReceiver(playlistReceiver, filter);

		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; without it the broadcast manager would keep
		// delivering to a destroyed activity.
		broadcastManager.unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * With no stored playlist, the app's own playlist becomes current and is expanded from its
	 * resources, then saved.
	 */
	private void expandPlaylist() {
		// The new playlist becomes current before the service fills it. The extras name the four
		// resource arrays, the file to save into and the request to save once expanded.
		PlaylistManager.setCurrentPlaylist(
			new Playlist.PlaylistExpander(getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
		Intent expand = new Intent(PlaylistManager.EXPAND_ACTION, null,
			this, PlaylistManager.class);
		expand.putExtra(PlaylistManager.FILES_RES_ID_EXTRA, R.array.playlist_files);
		expand.putExtra(PlaylistManager.TITLES_RES_ID_EXTRA, R.array.playlist_titles);
		expand.putExtra(PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.playlist_descriptions);
		expand.putExtra(PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.playlist_track_types);
		expand.putExtra(PlaylistManager.FILENAME_EXTRA, PLAYLIST_FILE);
		expand.putExtra(PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
		startService(expand);
	}

	void selectTrack(AudioItem item) {
		trackInfoMessage = null;
		// Every result path of the lookup removes dialog 3 again: TrackInfoErrorNotice,
		// MetadataInfoFiller or ItemInfoFiller.
		showDialog(3);
		new TrackInfoLookup(this, item, new TrackInfoListener(this, item)).start();
	}

	/**
	 * Called on the lookup's thread.
	 */
	void handleTrackInfo(final AudioItem item, final TrackInfo info) {
		if (info == null) {
			// All three branches hand their UI work to the main thread, since this method runs on
			// the lookup's thread.
			runOnUiThread(new TrackInfoErrorNotice(this));
		} else if (info.file != null) {
			final MetadataCallback callback = new MetadataInfoFiller(this, item);
			// Reading tags can be slow, so it gets its own thread; only the callback is posted
			// back to the UI thread.
			new Thread(() -> {
				final TrackMetadata metadata = readMetadata(info.file.getPath());
				runOnUiThread(() -> callback.onMetadata(metadata));
			}, "TrackMetadata").start();
		} else {
			runOnUiThread(new ItemInfoFiller(this, item));
		}
	}

	/**
	 * Objects.toString turns a missing tag into "". A RuntimeException from setDataSource or an
	 * extraction leaves that tag and every later one empty, and release is attempted whatever
	 * happens.
	 */
	private static TrackMetadata readMetadata(String path) {
		TrackMetadata metadata = new TrackMetadata();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			metadata.artist = Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), "");
			metadata.album = Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), "");
			metadata.genre = Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE), "");
		} catch (RuntimeException e) {
			// the tags that could not be read stay empty
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing more to free
			}
		}
		return metadata;
	}

	void clearTrackInfo() {
		infoTitle = "";
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoComment = "";
		infoLocation = "";
		infoReady = false;
	}

	/** Shows the title and location of the track whose info was looked up. */
	void refreshDisplay() {
		((TextView) findViewById(R.id.track_title)).setText(infoTitle);
		((TextView) findViewById(R.id.track_location)).setText(infoLocation);
	}

	/** Shows artist, album and genre once the info is ready, and nothing before. */
	void updateMetadataView() {
		((TextView) findViewById(R.id.track_artist)).setText(infoReady ? infoArtist : "");
		((TextView) findViewById(R.id.track_album)).setText(infoReady ? infoAlbum : "");
		((TextView) findViewById(R.id.track_genre)).setText(infoReady ? infoGenre : "");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Created with an empty message because onPrepareDialog rebuilds the text each time the
		// dialog is shown.
		if (id == 2) {
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage("")
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 2) {
			// The string resource takes its six arguments in this order: title, artist, album,
			// genre, comment and location.
			String text = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre,
				infoComment, infoLocation);
			// A lookup message follows the info after a blank line; with no message the text is
			// the formatted info alone.
			if (trackInfoMessage != null) {
				text += "\n\n" + trackInfoMessage;
			}
			((AlertDialog) dialog).setMessage(text);
		}
		super.onPrepareDialog(id, dialog);
	}

	static final class TrackInfoListener implements TrackInfoLookup.Listener {
		final AudioplayerActivity player;
		final AudioItem item;

		TrackInfoListener(AudioplayerActivity player, AudioItem item) {
			this.item = item;
			this.player = player;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			player.handleTrackInfo(item, info);
		}

		@Override
		public final void onMessage(String message, int code) {
			// Only codes -3 and -1 keep their message; any other code is dropped.
			if ((code == -3) || (code == -1)) {
				player.trackInfoMessage = message;
			}
		}
	}

	static final class MetadataInfoFiller implements MetadataCallback {
		final AudioplayerActivity player;
		final AudioItem item;

		MetadataInfoFiller(AudioplayerActivity player, AudioItem item) {
			this.item = item;
			this.player = player;
		}

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			// removeDialog discards the managed progress dialog instead of only hiding it, so the
			// next selectTrack shows a newly created one.
			player.removeDialog(3);
			player.clearTrackInfo();
			player.infoTitle = item.title;
			if (metadata != null) {
				player.infoArtist = metadata.artist;
				player.infoAlbum = metadata.album;
				player.infoGenre = metadata.genre;
			} else {
				player.infoArtist = "";
				player.infoAlbum = "";
				player.infoGenre = "";
			}
			player.infoComment = "";
			player.infoLocation = item.location;
			player.refreshDisplay();
			// infoReady must be true before updateMetadataView, or the tag views would stay blank
			// despite the new values.
			player.infoReady = true;
			player.updateMetadataView();
			player.showDialog(2);
		}
	}

	static final class ItemInfoFiller implements Runnable {
		final AudioplayerActivity player;
		final AudioItem item;

		ItemInfoFiller(AudioplayerActivity player, AudioItem item) {
			this.item = item;
			this.player = player;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			player.clearTrackInfo();
			// Runs while infoReady is still false, so the tag views are blanked; a track without a
			// local file has no tags to show.
			player.updateMetadataView();
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
			player.infoComment = "";
			player.infoLocation = item.location;
			player.refreshDisplay();
			player.infoReady = true;
			player.showDialog(2);
		}
	}

	static final class TrackInfoErrorNotice implements Runnable {
		final AudioplayerActivity player;

		TrackInfoErrorNotice(AudioplayerActivity player) {
			this.player = player;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			// Only a toast appears: the info fields and views keep whatever the previous track
			// left there.
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
