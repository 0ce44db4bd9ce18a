package com.rallarex.app;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity player;

	AudioplayerActivity$19(AudioplayerActivity player) {
		super();
		this.player = player;
		return ;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		// Must run on a thread with a Looper, as Toast requires.
		android.widget.Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return ;
	}
}
