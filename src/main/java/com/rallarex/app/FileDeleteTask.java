package com.rallarex.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface Listener {
    void onFinished(boolean deleted);
  }

  private final Listener listener;

  public FileDeleteTask(Listener listener) {
    this.listener = listener;
  }

  @Override protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override protected void onPostExecute(Boolean deleted) {
    if (listener != null) {
      listener.onFinished(deleted);
    }
  }
}
