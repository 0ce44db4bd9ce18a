/*
 * Decides on a new thread whether an audio item's location names an existing local file and
 * reports the result to a listener. A null result means there was no location or its scheme was
 * neither http(s) nor file, while a TrackInfo with no file means the track is remote or missing.
 */
package com.rallarex.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Finds, off the main thread, whether a track's location is a local file. Listener calls are made
 * on the lookup's thread.
 */
final class TrackInfoLookup implements Runnable {
	interface Listener {
		void onTrackInfo(TrackInfo info);

		void onMessage(String message, int code);
	}

	private final Context context;
	private final AudioItem item;
	private final Listener listener;

	TrackInfoLookup(Context context, AudioItem item, Listener listener) {
		this.context = context.getApplicationContext();
		this.item = item;
		this.listener = listener;
	}

	void start() {
		new Thread(this, "TrackInfoLookup").start();
	}

	@Override
	public void run() {
		String location = item.location;
		if (location == null || location.length() == 0) {
			listener.onTrackInfo(null);
			return;
		}
		Uri uri = Uri.parse(location);
		String scheme = uri.getScheme();
		// Remote tracks send message code -1 before a TrackInfo with no file.
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			listener.onMessage(context.getString(R.string.track_not_downloaded), -1);
			listener.onTrackInfo(new TrackInfo(null));
			return;
		}
		String path = scheme == null ? location : "file".equalsIgnoreCase(scheme) ? uri.getPath() : null;
		if (path == null) {
			listener.onTrackInfo(null);
			return;
		}
		File file = new File(path);
		if (file.isFile()) {
			listener.onTrackInfo(new TrackInfo(file));
		} else {
			// A path that is not a regular file, such as a directory, sends code -3 before a
			// TrackInfo with no file.
			listener.onMessage(context.getString(R.string.track_file_not_found), -3);
			listener.onTrackInfo(new TrackInfo(null));
		}
	}
}
