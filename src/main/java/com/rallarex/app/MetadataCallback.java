package com.rallarex.app;

/**
 * Receives, on the main thread, the tags read from a track's file.
 */
interface MetadataCallback {
	void onMetadata(TrackMetadata metadata);
}
