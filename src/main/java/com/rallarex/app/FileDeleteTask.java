package com.rallarex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it was deleted.
 */
public class FileDeleteTask {
  public interface Listener {
    void onFinished(boolean deleted);
  }

  private final Listener listener;

  public FileDeleteTask(Listener listener) {
    this.listener = listener;
  }

  public void execute(final String path) {
    final Handler mainThread = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      final boolean deleted = new File(path).delete();
      mainThread.post(() -> listener.onFinished(deleted));
    }, "FileDeleteTask").start();
  }
}
