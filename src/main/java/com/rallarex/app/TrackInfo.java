package com.rallarex.app;

import java.io.File;

/**
 * What a lookup found for one track: its local file, or null when it has none.
 */
final class TrackInfo {
	final File file;

	TrackInfo(File file) {
		this.file = file;
	}
}
