package com.rallarex.app;

/**
 * What a holder of the audio cache offers to its listeners.
 */
public interface AudioCacheProvider {
  interface StatusListener {
    void onStatusChanged(String filename, CacheItem.Status status);
  }
}
