package com.rallarex.app;

import android.os.Environment;

public final class StorageUtils {
  private StorageUtils() {
  }

  /**
   * True when external storage is mounted with write access.
   */
  public static boolean isStorageWritable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
