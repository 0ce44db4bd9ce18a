package com.rallarex.app;

/**
 * Fills the player's info fields for one item and shows dialog 2.
 */
final class AudioplayerActivity$17 implements MetadataCallback {
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity player, AudioItem item) {
		super();
		this.item = item;
		this.player = player;
		return ;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before anything else changes.
		player.removeDialog(3);
		player.clearTrackInfo();
		player.infoTitle = item.title;
		// When metadata is null, artist, album and genre are blanked. Title and location always
		// come from the item.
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
		// Fields are all set before refreshing. infoReady turns true only afterwards, just before
		// dialog 2 opens.
		player.refreshDisplay();
		player.infoReady = true;
		player.updateMetadataView();
		player.showDialog(2);
		return ;
	}
}
