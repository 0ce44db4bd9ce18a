package com.rallarex.app;

/**
 * Passes lookup results for one item back to the player.
 */
final class AudioplayerActivity$16 implements TrackInfoLookup.Listener {
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity player, AudioItem item) {
		super();
		this.item = item;
		this.player = player;
		return ;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.handleTrackInfo(item, info);
		return ;
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 store the message in trackInfoMessage. Every other code is ignored.
		if ((code == -3) || (code == -1)) {
			player.trackInfoMessage = message;
		}
		return ;
	}
}
