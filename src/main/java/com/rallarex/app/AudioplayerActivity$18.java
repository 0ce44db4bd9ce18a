package com.rallarex.app;

/**
 * Fills the info fields from the item alone, with no metadata.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity player, AudioItem item) {
		super();
		this.item = item;
		this.player = player;
		return ;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.clearTrackInfo();
		// This runs before the fields below are assigned, so the view is updated from the state
		// left by clearTrackInfo.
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
		return ;
	}
}
