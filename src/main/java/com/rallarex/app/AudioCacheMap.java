package com.rallarex.app;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: items keyed by source URI, at most capacity of them. Past that the least
 * recently used item is dropped and its file deleted. The map is saved to and loaded from the
 * app's private files as lines of "key TAB path TAB cached TAB status TAB progress".
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onFileDeleted(String key, String path, boolean deleted);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  AudioCacheProvider.StatusListener statusListener;
  DeleteListener deleteListener;

  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap() {
    this(AudioCacheService.defaultCacheSize(), null);
  }

  public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity) return false;
        CacheItem item = eldest.getValue();
        if (item.cached && item.path.length() > 0) {
          boolean deleted = new File(item.path).delete();
          if (AudioCacheMap.this.deleteListener != null) {
            AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), item.path, deleted);
          }
        }
        return true;
      }
    };
  }

  public synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  public synchronized String getPath(String key) {
    return getItem(key).path;
  }

  public synchronized String getName(String key) {
    return new File(getPath(key)).getName();
  }

  /**
   * The one folder on external storage that holds the cached audio files.
   */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
  }

  /**
   * A name, taken from the URI's last segment, that no file in the cache folder and no item has.
   */
  public synchronized String createFileName(String uri) {
    String base = Uri.parse(uri).getLastPathSegment();
    base = base == null ? "audio" : base.replaceAll("[^A-Za-z0-9._-]", "_");
    int dot = base.lastIndexOf('.');
    String stem = dot > 0 ? base.substring(0, dot) : base;
    String extension = dot > 0 ? base.substring(dot) : "";
    String name = base;
    for (int i = 1; isTaken(name); i++) {
      name = stem + "-" + i + extension;
    }
    return name;
  }

  private boolean isTaken(String name) {
    File file = new File(getDirectory(), name);
    if (file.exists()) return true;
    for (CacheItem item : items.values()) {
      if (item.path.equals(file.getPath())) return true;
    }
    return false;
  }

  public synchronized void setFileName(String key, String fileName) {
    setPath(key, new File(getDirectory(), fileName).getPath());
  }

  public synchronized void setPath(String key, String path) {
    obtain(key).path = path != null ? path : "";
  }

  public synchronized void setCached(String key, boolean cached) {
    obtain(key).cached = cached;
  }

  public synchronized void setProgress(String key, int progress) {
    obtain(key).progress = progress;
  }

  public void setStatus(String key, CacheItem.Status status) {
    CacheItem.Status previous;
    synchronized (this) {
      CacheItem item = obtain(key);
      previous = item.status;
      item.status = status;
    }
    if (previous != status && statusListener != null) {
      statusListener.onStatusChanged(key, status);
    }
  }

  public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
    setProgress(key, progress);
    setStatus(key, status);
  }

  /**
   * Puts the other map's items into this one; where both hold a key, the other's item wins.
   */
  public void merge(AudioCacheMap other) {
    LinkedHashMap<String, CacheItem> copy;
    synchronized (other) {
      copy = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      items.putAll(copy);
    }
  }

  private CacheItem obtain(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Writes a temporary file and renames it over the old one, so a cancelled save leaves the
   * previous file as it was.
   */
  public synchronized void save(Context context, String filename, Cancellable task) throws IOException {
    String temporary = filename + ".tmp";
    try (Writer out = new OutputStreamWriter(context.openFileOutput(temporary, Context.MODE_PRIVATE), "UTF-8")) {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        if (task.isCancelled()) break;
        CacheItem item = entry.getValue();
        out.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.status.name()
            + "\t" + item.progress + "\n");
      }
    }
    if (task.isCancelled()) {
      context.deleteFile(temporary);
    } else if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
      throw new IOException("Unable to replace " + filename);
    }
  }

  /**
   * Adds the items stored under filename. Throws FileNotFoundException when there is no such file.
   */
  public synchronized void load(Context context, String filename, Cancellable task) throws IOException {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
      String line;
      while (!task.isCancelled() && (line = in.readLine()) != null) {
        String[] fields = line.split("\t", -1);
        if (fields.length != 5) throw new IOException("Unreadable cache line: " + line);
        CacheItem item = new CacheItem();
        item.path = fields[1];
        item.cached = Boolean.parseBoolean(fields[2]);
        try {
          item.status = CacheItem.Status.valueOf(fields[3]);
          item.progress = Integer.parseInt(fields[4]);
        } catch (IllegalArgumentException e) {
          throw new IOException("Unreadable cache line: " + line, e);
        }
        items.put(fields[0], item);
      }
    }
  }
}
