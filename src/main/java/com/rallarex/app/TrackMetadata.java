package com.rallarex.app;

/**
 * Tags read from a track's file; each is empty where the file lacks it or it could not be read.
 */
final class TrackMetadata {
	String artist = "";
	String album = "";
	String genre = "";
}
