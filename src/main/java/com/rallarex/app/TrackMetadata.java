package com.rallarex.app;

/**
 * Tags read from a track's file; each is null where it could not be read.
 */
final class TrackMetadata {
	String artist;
	String album;
	String genre;
}
