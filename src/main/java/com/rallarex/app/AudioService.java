package com.rallarex.app;

/**
 * Stand-in for the audio playback service, which is not part of this program. It keeps the
 * playlist that the playlist manager hands it, and does nothing more.
 */
public final class AudioService
{
	private static volatile Playlist playlist;

	private AudioService() {}

	static void playlistLoaded( Playlist loaded )
	   { playlist = loaded; }

	static void playlistExpanded( Playlist expanded )
	   { playlist = expanded; }
}
