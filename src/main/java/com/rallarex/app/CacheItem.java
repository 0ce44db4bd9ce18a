package com.rallarex.app;

/**
 * One entry of the audio cache: where its file is, whether the file is complete, and how far a
 * download of it has come.
 */
public class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public String path = "";
  public boolean cached;
  public Status status = Status.READY;
  public int progress;

  /**
   * The item answered for a key the cache does not hold.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
