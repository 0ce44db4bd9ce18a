/*
 * Keeps the active audio cache map and hands the real work to other services: FileDownloader for
 * downloads, AudioCacheSaver and AudioCacheLoader for writing and reading cache files, and
 * AudioCacheUpdater for downloads that belong to a different cache file. Their local broadcasts
 * come back to four receivers, which update item status in cacheMap and re-broadcast the service's
 * own events. A static registry maps cache file names to maps, so a saver or loader can find a map
 * by name. Foreground state is driven by the activeDownloads counter and the pendingDownloads set.
 * A save is started only when lastChangeTime is later than lastSaveTime. onCreate must run first,
 * because it sets broadcastManager and registers the receivers that everything else relies on.
 */
package com.rallarex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {

  /**
   * Acts on a downloader event only when the event is tagged with the current cache file name, or
   * when its URI already has an item in cacheMap; events about other URIs are otherwise ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String cacheFileName = intent.getStringExtra("com.rallarex.app.extra.AUDIO_CACHE_FILENAME");
      // False when the extra is missing. While currentFileName is still "", an event that carries
      // an empty file name also counts as current.
      boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);

      if ("com.rallarex.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          // The URI must be non-empty and must belong to this cache before its status is touched;
          // this keeps unrelated downloads from creating entries.
          if (isCurrentFile || cacheMap.hasItem(fromUri)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            // pendingDownloads is a set, so a repeated DOWNLOADING event for the same URI adds
            // nothing. activeDownloads is not changed here; only showForegroundNotification raises
            // it.
            addPendingDownload(fromUri);
            broadcastDownloading(fromUri, toPath);
          }
        }
      }

      if ("com.rallarex.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(fromUri)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // The cached flag is set before the status moves to DOWNLOADED, so a listener reacting
            // to the status change already sees the item as cached.
            cacheMap.setCached(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

            // The autoplay PendingIntent travels with the downloader broadcast; if its sender
            // cancelled it, the exception is swallowed and playback simply does not start.
            boolean shouldAutoplay = intent.getBooleanExtra("com.rallarex.app.extra.AUTOPLAY", false);
            if (shouldAutoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.rallarex.app.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // Read before the removal below, because once the URI is removed isPendingDownload
            // would return false and the counter would not be decremented.
            boolean pendingDownload = isCurrentFile || isPendingDownload(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              // The set goes back to null when empty, so isPendingDownload keeps null as the "no
              // downloads" state.
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fromUri, toPath);

            // Example: two downloads raise activeDownloads to 2; the first DOWNLOADED lowers it to
            // 1 and the service stays in the foreground; the second lowers it to 0, flushes
            // unsaved changes and removes the download notification. The clamp keeps an extra
            // event from driving the counter negative.
            if (pendingDownload) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                flushPendingSave();
                stopForeground(true);
              }
            }
          }
          // A download for another cache file is recorded by the updater service
          if (!isCurrentFile) {
            // This branch sits outside the hasItem check, so a finished download tagged with
            // another, non-empty cache file name is always forwarded, even when cacheMap has no
            // item for the URI.
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            if (cacheFileName != null && !cacheFileName.isEmpty() && toPath != null && !toPath.isEmpty()) {
              Intent updaterIntent = new Intent("com.rallarex.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(), AudioCacheUpdater.class);
              // All original extras, including any autoplay flag and PendingIntent, are copied
              // across; the updater then receives the cache file name, key and path under its own
              // extra names.
              updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra("com.rallarex.app.extra.AUDIO_CACHE_FILENAME", cacheFileName);
              updaterIntent.putExtra("com.rallarex.app.extra.KEY", fromUri);
              updaterIntent.putExtra("com.rallarex.app.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }

      // Progress events only refresh the notification; they do not change item status in cacheMap.
      if ("com.rallarex.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(fromUri)) {
            long progressBytes = intent.getLongExtra("com.rallarex.app.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.rallarex.app.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // The file name shown in the notification is whatever follows the last '/' or, if
            // there is none, the last '\'. For example, "/data/cache/song.mp3" gives "song.mp3",
            // and a path with no separator is shown whole.
            String filename = "";
            if (toPath != null) {
              int slash = toPath.lastIndexOf('/');
              if (slash < 0) {
                slash = toPath.lastIndexOf('\\');
              }
              if (slash >= 0) {
                filename = toPath.substring(slash + 1);
              } else {
                filename = toPath;
              }
            }
            // The builder is shared, so the content text and progress set here replace the values
            // from the previous event.
            Notification notification = getDownloadNotificationBuilder()
              .setContentText(filename)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();

            // It uses the same id as startForeground, so this update replaces the foreground
            // notification rather than adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      // A cancel is bookkept like a completed download, but nothing is broadcast to listeners;
      // only the status change reports it.
      if ("com.rallarex.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
            // The counter is decremented only for downloads that this service counted or that
            // belong to the current file, which keeps it paired with showForegroundNotification.
            if (isCurrentFile || isPendingDownload(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                flushPendingSave();
                stopForeground(true);
              }
            }
          }
        }
      }

      // An error sets status ERROR and broadcasts it. The message, when present, goes out with the
      // URI; otherwise a bare error with an empty file is sent.
      if ("com.rallarex.app.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cacheMap.hasItem(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (errorMessage != null && errorMessage.length() > 0) {
              broadcastErrorFor(fromUri, errorMessage);
            } else {
              broadcastError();
            }
            if (isCurrentFile || isPendingDownload(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                flushPendingSave();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Passed as the size argument to every AudioCacheMap constructed in this class.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Actions broadcast through LocalBroadcastManager to in-process listeners, each with
   * CATEGORY_DEFAULT.
   */
  public static final String BROADCAST_DOWNLOADED = "com.rallarex.app.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_ALREADY_IN_CACHE = "com.rallarex.app.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_SAVED = "com.rallarex.app.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_STATUS_CHANGE = "com.rallarex.app.AudioCache.broadcast.STATUS_CHANGE";
  public static final String BROADCAST_DOWNLOADING = "com.rallarex.app.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_LOADED = "com.rallarex.app.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_DELETED = "com.rallarex.app.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_CANCELLED = "com.rallarex.app.AudioCache.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "com.rallarex.app.AudioCache.broadcast.ERROR";
  /**
   * Actions handled by onStartCommand.
   */
  public static final String ACTION_START = "com.rallarex.app.AudioCache.action.START";
  public static final String ACTION_SET_ITEM = "com.rallarex.app.AudioCache.action.SET_ITEM";
  public static final String ACTION_LOAD_CACHE = "com.rallarex.app.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SAVE_CACHE = "com.rallarex.app.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_DOWNLOAD = "com.rallarex.app.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE = "com.rallarex.app.AudioCache.action.DELETE";
  /**
   * Extra keys shared with the downloader and with listeners of this service's broadcasts.
   */
  public static final String EXTRA_FILE = "com.rallarex.app.extra.FILE";
  public static final String EXTRA_FROM_URI = "com.rallarex.app.extra.FROM_URI";
  public static final String EXTRA_TO_PATH = "com.rallarex.app.extra.TO_PATH";
  public static final String EXTRA_FILENAME = "com.rallarex.app.extra.FILENAME";
  public static final String EXTRA_OVERWRITE = "com.rallarex.app.extra.OVERWRITE";
  public static final String EXTRA_ONLY_IF_CHANGED = "com.rallarex.app.extra.ONLY_IF_CHANGED";
  public static final String EXTRA_STATUS = "com.rallarex.app.extra.STATUS";
  public static final String EXTRA_ERROR_MESSAGE = "com.rallarex.app.extra.ERROR_MESSAGE";

  /**
   * Static, so registered maps outlive any one service instance. It is created lazily as a
   * ConcurrentHashMap in registerCache and stays null until the first registration.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * Turns the map's per-file deletion results into either a DELETED broadcast or an error
   * broadcast that carries the failing path.
   */
  private AudioCacheMap.DeleteListener deleteListener =
    new AudioCacheMap.DeleteListener(){
      @Override public final void onFileDeleted(String key, String path, boolean deleted) {
        if (deleted) {
          broadcastDeleted(key, path);
        } else {
          broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
      }
    };

  /**
   * Replaced in onCreate when it is null or AudioCacheMap.EMPTY, and replaced again whenever
   * switchCache or a merge makes another map current.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

  LocalBroadcastManager broadcastManager;

  /**
   * Name of the cache file that cacheMap belongs to. It stays "" until switchCache sets it, and
   * flushPendingSave skips saving while it is empty.
   */
  String currentFileName = "";

  /**
   * Name of the save in flight, or "" when none. Saver broadcasts for any other name are ignored,
   * and startSave will not start a second save for the same name.
   */
  private String pendingSaveFile;

  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Name of the load in flight, or "". startLoad refuses to start a load for the same name again.
   */
  private String loadingFileName;

  /**
   * Checked after every save outcome; a non-empty value starts that load. It is cleared once the
   * load starts or completes.
   */
  private String queuedFileName = "";

  private AudioCacheLoaderReceiver loaderReceiver;

  private AudioCacheUpdaterReceiver updaterReceiver;

  private NotificationManager notificationManager;

  private NotificationCompat.Builder notificationBuilder;

  /**
   * Raised once per download that enters the foreground and lowered once per finish, cancel or
   * error. Reaching zero triggers a save flush and stopForeground.
   */
  private int activeDownloads;

  /**
   * URIs whose downloads are in progress; null instead of empty, so reads go through
   * isPendingDownload.
   */
  private Set<String> pendingDownloads;

  /**
   * Optional extra listener; statusCallback null-checks it before forwarding.
   */
  private AudioCacheProvider.StatusListener statusListener;

  /**
   * Times in milliseconds; isChangedSinceSave compares the last change with the start time of the
   * last completed save.
   */
  private long lastChangeTime;

  private long lastSaveTime;

  private long pendingSaveTime;

  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Attached to every map that becomes current. Each status change stamps lastChangeTime, so the
   * next flush saves it, and then broadcasts STATUS_CHANGE with the status name.
   */
  private AudioCacheProvider.StatusListener statusCallback = new AudioCacheProvider.StatusListener() {
    @Override public final void onStatusChanged(String filename, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction(BROADCAST_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILE, filename);
      broadcastManager.sendBroadcast(intent);
      if (statusListener != null) {
        statusListener.onStatusChanged(filename, status);
      }
    }
  };

  /**
   * Bound clients receive a ServiceBinder wrapping this instance.
   */
  @Override public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O. This one is low importance, hidden on the
    // lock screen, and has no badge, lights or vibration, so download progress stays quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Ensures the status callback is attached to a real map before any receiver can change item
    // status.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }
    cacheMap.statusListener = statusCallback;

    // Each receiver is registered only while its field is null, so a second onCreate on the same
    // instance does not register it twice; onDestroy nulls the fields again.
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.rallarex.app.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.rallarex.app.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.rallarex.app.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.rallarex.app.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.rallarex.app.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
    }

    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.rallarex.app.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.rallarex.app.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.rallarex.app.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, saverFilter);
      // Reset alongside registration so that no stale save name blocks a new save.
      pendingSaveFile = "";
    }

    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.rallarex.app.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.rallarex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.rallarex.app.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.rallarex.app.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
      loadingFileName = "";
    }

    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.rallarex.app.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.rallarex.app.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.rallarex.app.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
    }
  }

  /**
   * Returning true asks Android to call onRebind when a client binds again after all clients have
   * unbound.
   */
  @Override public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Dispatches on the intent action; an unrecognised action does nothing beyond returning
   * START_NOT_STICKY.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals(ACTION_START)) {
      // don't need to do anything else
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String saveFile = intent.getStringExtra(EXTRA_FILENAME);
      // With no file name given, the save targets the current cache file; if that is also empty,
      // startSave ignores the request.
      if ((saveFile == null || saveFile.length() == 0) &&
          currentFileName != null && currentFileName.length() > 0) {
        saveFile = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      // With ONLY_IF_CHANGED set, a save starts only when a change was recorded after the last
      // completed save.
      if (!onlyIfChanged || isChangedSinceSave()) {
        saveFile(saveFile);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String loadFile = intent.getStringExtra(EXTRA_FILENAME);
      // Uses the same defaulting as a save. startLoad ignores an empty name and repeats of an
      // in-flight load.
      if ((loadFile == null || loadFile.length() == 0) &&
          currentFileName != null && currentFileName.length() > 0) {
        loadFile = currentFileName;
      }
      startLoad(loadFile);
    } else if (action.equals(ACTION_SET_ITEM)) {
      // don't need to do anything right now
    } else if (action.equals(ACTION_DOWNLOAD)) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra("com.rallarex.app.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.rallarex.app.extra.AUTOPLAY_INTENT");
      // The boolean result of enqueueDownload is not passed back to the starter; callers learn the
      // outcome from the broadcasts.
      enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals(ACTION_DELETE)) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      deleteCachedFile(fromUri);
    }
    // If killed while started, don't restart automatically.
    return START_NOT_STICKY;
  }

  /**
   * The counter is raised before startForeground, and each call must be matched by one decrement
   * in a receiver, or the service never leaves the foreground.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  void broadcastDownloading(String key, String path) {
    Intent downloading = new Intent();
    downloading.setAction(BROADCAST_DOWNLOADING);
    downloading.addCategory(Intent.CATEGORY_DEFAULT);
    downloading.putExtra(EXTRA_FROM_URI, key);
    downloading.putExtra(EXTRA_TO_PATH, path);
    broadcastManager.sendBroadcast(downloading);
  }

  void broadcastDownloaded(String key, String path) {
    Intent downloaded = new Intent();
    downloaded.setAction(BROADCAST_DOWNLOADED);
    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
    downloaded.putExtra(EXTRA_FROM_URI, key);
    downloaded.putExtra(EXTRA_TO_PATH, path);
    broadcastManager.sendBroadcast(downloaded);
  }

  /**
   * Sent instead of a download when the item is already cached and its file exists.
   */
  private void broadcastAlreadyInCache(String key, String path) {
    Intent alreadyInCache = new Intent();
    alreadyInCache.setAction(BROADCAST_ALREADY_IN_CACHE);
    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
    alreadyInCache.putExtra(EXTRA_FROM_URI, key);
    alreadyInCache.putExtra(EXTRA_TO_PATH, path);
    broadcastManager.sendBroadcast(alreadyInCache);
  }

  /**
   * Saves under currentFileName only if something changed since the last completed save; with an
   * empty name, startSave returns at once.
   */
  private void flushPendingSave() {
    if (isChangedSinceSave()) {
      startSave(currentFileName, cacheMap);
    }
  }

  void broadcastSaved(String filename) {
    Intent saved = new Intent();
    saved.setAction(BROADCAST_SAVED);
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(saved);
  }

  void broadcastLoaded(String filename) {
    Intent loaded = new Intent();
    loaded.setAction(BROADCAST_LOADED);
    loaded.addCategory(Intent.CATEGORY_DEFAULT);
    loaded.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(loaded);
  }

  void broadcastCancelled(String filename) {
    Intent cancelled = new Intent();
    cancelled.setAction(BROADCAST_CANCELLED);
    cancelled.addCategory(Intent.CATEGORY_DEFAULT);
    cancelled.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(cancelled);
  }

  void broadcastDeleted(String key, String path) {
    Intent deleted = new Intent();
    deleted.setAction(BROADCAST_DELETED);
    deleted.addCategory(Intent.CATEGORY_DEFAULT);
    deleted.putExtra(EXTRA_FROM_URI, key);
    deleted.putExtra(EXTRA_TO_PATH, path);
    broadcastManager.sendBroadcast(deleted);
  }

  /**
   * Sends an error with an empty file, which listeners cannot tie to any one item.
   */
  void broadcastError() {
    broadcastErrorFor("");
  }

  void broadcastErrorFor(String file) {
    Intent error = new Intent();
    error.setAction(BROADCAST_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(EXTRA_FILE, file);
    broadcastManager.sendBroadcast(error);
  }

  void broadcastErrorFor(String file, String errorMessage) {
    Intent error = new Intent();
    error.setAction(BROADCAST_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    error.putExtra(EXTRA_FILE, file);
    broadcastManager.sendBroadcast(error);
  }

  /**
   * Handles the outcome of downloads that were forwarded to AudioCacheUpdater. A saved result is
   * re-broadcast as DOWNLOADED for any key, but the counter changes only for keys this service has
   * pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.rallarex.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.rallarex.app.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) return;
        String toPath = intent.getStringExtra("com.rallarex.app.extra.PATH");
        boolean shouldAutoplay = intent.getBooleanExtra("com.rallarex.app.extra.AUTOPLAY", false);
        if (shouldAutoplay) {
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.rallarex.app.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
          }
        }
        // Same bookkeeping as in the downloader receiver: remove the URI, null out an empty set,
        // and stop the foreground once no downloads remain.
        if (isPendingDownload(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded(fromUri, toPath);
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            flushPendingSave();
            stopForeground(true);
          }
        } else {
          broadcastDownloaded(fromUri, toPath);
        }
      } else if ("com.rallarex.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.rallarex.app.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (isPendingDownload(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            flushPendingSave();
            stopForeground(true);
          }
        }
      } else if ("com.rallarex.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.rallarex.app.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (isPendingDownload(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            flushPendingSave();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Reacts only to the save recorded in pendingSaveFile. On every outcome it clears that name and
   * then starts any load queued behind the save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.rallarex.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A stale or foreign save result returns here, before lastSaveTime can advance.
        if (filename == null || !filename.equals(pendingSaveFile)) return;
        // lastSaveTime advances only when the save completes, so a cancelled or failed save leaves
        // isChangedSinceSave true. It takes the time the save started, so a change made while
        // the save was in flight still counts as unsaved.
        lastSaveTime = pendingSaveTime;
        broadcastSaved(filename);
        pendingSaveFile = "";
        // The load starts only after the save finishes, so a file being written is not read back
        // halfway through.
        if (queuedFileName != null && queuedFileName.length() > 0) {
          startLoad(queuedFileName);
          queuedFileName = "";
        }
      } else if ("com.rallarex.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || !filename.equals(pendingSaveFile)) return;
        broadcastCancelled(filename);
        pendingSaveFile = "";
        if (queuedFileName != null && queuedFileName.length() > 0) {
          startLoad(queuedFileName);
          queuedFileName = "";
        }
      } else if ("com.rallarex.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || !filename.equals(pendingSaveFile)) return;
        broadcastError();
        pendingSaveFile = "";
        if (queuedFileName != null && queuedFileName.length() > 0) {
          startLoad(queuedFileName);
          queuedFileName = "";
        }
      }
    }
  }

  /**
   * Handles loader results. A normal load is applied only if it is for the current file; a
   * merge-and-delete load folds another cache file into the current map.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.rallarex.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || filename.length() <= 0) return;
        // Merge case: the loaded map for filename takes the current map's items, becomes current,
        // and is registered under currentFileName. Its own file is then deleted from disk, marked
        // not found and dropped from the registry, while currentFileName stays the same.
        boolean mergeAndDelete = intent.getBooleanExtra("com.rallarex.app.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          boolean mergedAndDeleted = false;
          if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap nextCache = getCache(filename);
            if (nextCache != null) {
              nextCache.deleteListener = deleteListener;
              nextCache.statusListener = statusCallback;
              if (nextCache != cacheMap && cacheMap != null) {
                // The current map is merged into the loaded map, which then replaces it;
                // statusCallback and deleteListener were attached first, so its events reach this
                // service.
                nextCache.merge(cacheMap);
              }
              cacheMap = nextCache;
              registerCache(currentFileName, cacheMap);
              // Resolves the name inside the app's private files directory; deletion runs as a
              // task and its result is ignored.
              File oldFile = getFileStreamPath(filename);
              final String oldPath = oldFile.getAbsolutePath();
              if (oldFile.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
                  @Override
                  public void onFinished(boolean deleted) {
                    // the result of deleting the merged cache file is ignored
                  }
                });
                task.execute(oldPath);
              }
              markNotFound(AudioCacheService.this, filename);
              if (filename != null && filename.length() > 0) {
                if (caches != null) {
                  caches.remove(filename);
                }
              }
              mergedAndDeleted = true;
            }
          }
          // Stamping the change time makes the next flush save the merged map under the current
          // name.
          if (mergedAndDeleted) {
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
        } else if (filename.equals(currentFileName)) {
          switchCache(filename, true);
          if (filename.equals(queuedFileName)) {
            queuedFileName = "";
          }
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(filename);
          loadingFileName = "";
        }
      } else if ("com.rallarex.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Cancel and error outcomes report back only for the load named in loadingFileName and
        // then clear it, so a later startLoad for that name can run.
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      } else if ("com.rallarex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra("com.rallarex.app.extra.MERGE_AND_DELETE", false);
        // For a merge, a missing file is not an error; it is recorded in preferences and no
        // broadcast is sent.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
          return;
        }
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.rallarex.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra("com.rallarex.app.extra.MERGE_AND_DELETE", false);
        // Errors while merging are dropped without a broadcast and without clearing
        // loadingFileName.
        if (mergeAndDelete) {
          return;
        }
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  final void saveFile(String filename) {
    startSave(filename, cacheMap);
  }

  /**
   * Does nothing for an empty name, a null map, or a repeat of the save in flight. The map is
   * registered under the name before the saver starts, because the saver is given only the file
   * name.
   */
  private void startSave(String filename, AudioCacheMap items) {
    if (filename == null || filename.length() <= 0) return;
    if (items == null) return;
    if (filename.equals(pendingSaveFile)) return;
    Intent actionSave = new Intent(this, AudioCacheSaver.class);
    registerCache(filename, items);
    actionSave.putExtra(EXTRA_FILENAME, filename);
    pendingSaveFile = filename;
    // The start time is recorded so that a successful save sets lastSaveTime to it, and changes
    // made during the save still count as unsaved.
    pendingSaveTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(AudioCacheService.this, actionSave);
  }

  /**
   * Loads run through plain startService, unlike saves and updater work, which use
   * startForegroundService.
   */
  final void startLoad(String filename) {
    if (filename == null || filename.length() <= 0) return;
    if (filename.equals(loadingFileName)) return;
    Intent actionLoad = new Intent(this, AudioCacheLoader.class);
    actionLoad.putExtra(EXTRA_FILENAME, filename);
    loadingFileName = filename;
    startService(actionLoad);
    if (filename.equals(queuedFileName)) {
      queuedFileName = "";
    }
  }

  /**
   * A null map removes the name from the registry, and an empty name is ignored. The first call
   * creates the map.
   */
  public static void registerCache(String filename, AudioCacheMap items) {
    if (filename == null || filename.length() <= 0) return;
    if (caches == null) {
      caches = new ConcurrentHashMap<String, AudioCacheMap>();
    }
    if (items != null) {
      caches.put(filename, items);
    } else {
      caches.remove(filename);
    }
  }

  /**
   * Returns null for an empty name, an empty registry, or an unregistered name.
   */
  public static AudioCacheMap getCache(String filename) {
    if (filename != null && filename.length() > 0) {
      if (caches != null) {
        return caches.get(filename);
      }
    }
    return null;
  }

  /**
   * The receivers are unregistered first and pendingSaveFile is reset, so the final flush is not
   * blocked by a save in flight, although its result reaches no receiver here.
   */
  @Override public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      pendingSaveFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    flushPendingSave();
    // The map can stay in the static registry after the service is gone, so its listeners are
    // detached to stop it from calling back into this instance.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * With no registered map for filename, a fresh map is made current, registered and loaded.
   * Otherwise the registered map gets this service's listeners, optionally absorbs the current
   * map, and becomes current. currentFileName is updated last in both cases.
   */
  final void switchCache(String filename, boolean mergeAndDelete) {
    AudioCacheMap items = getCache(filename);
    if (items == null) {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
      cacheMap.statusListener = statusCallback;
      registerCache(filename, cacheMap);
      startLoad(filename);
    } else {
      items.deleteListener = deleteListener;
      items.statusListener = statusCallback;
      if (mergeAndDelete && cacheMap != null && items != cacheMap) {
        items.merge(cacheMap);
      }
      cacheMap = items;
    }
    currentFileName = filename;
  }

  /**
   * Example: a change at 1000 ms with the last save started at 900 ms gives true; once the save
   * begun at 1000 ms completes, the result is false until the next change.
   */
  private boolean isChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused, so progress updates only change its text and progress values.
   */
  private NotificationCompat.Builder getDownloadNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Plain download without overwrite or autoplay.
   */
  public final boolean download(String fromUri) {
    return enqueueDownload(fromUri, false, false, null);
  }

  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  final boolean isPendingDownload(String fromUri) {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  /**
   * Returns true when the URI is already pending, already cached with its file present, or newly
   * handed to FileDownloader. It returns false when there is no map, the URI is empty, or storage
   * is not writable.
   */
  public final boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
    if (isPendingDownload(fromUri)) {
      return true;
    }
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      // An item flagged as cached whose file has vanished falls through and is downloaded again.
      if (!overwrite && cacheMap.isCached(fromUri)) {
        final String file = cacheMap.getPath(fromUri);
        if (new File(file).exists()) {
          cacheMap.setStatus(fromUri, CacheItem.Status.READY);
          broadcastAlreadyInCache(fromUri, file);
          return true;
        }
      }
      if (StorageUtils.isStorageWritable()) {
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // The cache directory is created before the target name is chosen, so the downloader can
        // write the file at the path.
        new File(cacheMap.getDirectory()).mkdirs();
        String toFileName = cacheMap.createFileName(fromUri);
        cacheMap.setFileName(fromUri, toFileName);
        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra(EXTRA_FROM_URI, fromUri);
        downloader.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
        downloader.putExtra("com.rallarex.app.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.rallarex.app.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache file name, so the downloader receiver can route
        // its result back here or on to the updater.
        downloader.putExtra("com.rallarex.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloader.putExtra("com.rallarex.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          downloader.putExtra("com.rallarex.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloader.putExtra(EXTRA_OVERWRITE, false);
        // Sent as a list so the downloader can reject an HTML response, such as an error page,
        // that would otherwise be saved as audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloader.putStringArrayListExtra("com.rallarex.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Enters the foreground, raising activeDownloads, before the downloader starts, so its
        // first broadcast always finds the download counted.
        showForegroundNotification(getDownloadNotificationBuilder().setContentText("").build());
        startService(downloader);
        addPendingDownload(fromUri);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true for any cached item, even one with an empty path. When the file exists, deletion
   * runs as a task whose listener clears the cached flag or broadcasts an error; a file that is
   * already missing is cleared at once.
   */
  public final boolean deleteCachedFile(final String key) {
    if (cacheMap != null && key != null && key.length() > 0 && StorageUtils.isStorageWritable()) {
      if (cacheMap.isCached(key)) {
        final String path = cacheMap.getPath(key);
        if (path != null && path.length() > 0) {
          if (new File(path).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
              @Override
              public void onFinished(boolean deleted) {
                if (deleted) {
                  cacheMap.setCached(key, false);
                  cacheMap.setStatus(key, CacheItem.Status.READY);
                  broadcastDeleted(key, path);
                } else {
                  broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            task.execute(path);
          } else {
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Each accessor below falls back to a neutral value, because cacheMap is null after onDestroy.
   */
  public final String getCacheDirectory() {
    if (cacheMap != null) {
      return cacheMap.getDirectory();
    }
    return "";
  }

  public final CacheItem getItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getItem(fromUri);
    }
    return CacheItem.empty();
  }

  /**
   * Tests whether the map holds an item for the URI, not whether its file is cached.
   */
  public final boolean isItemFlagged(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.hasItem(fromUri);
    }
    return false;
  }

  public final boolean isCached(String key) {
    if (cacheMap != null) {
      return cacheMap.isCached(key);
    }
    return false;
  }

  /**
   * Sets the cached flag directly, without touching the file on disk.
   */
  public final void setFlag(String key, boolean use) {
    if (cacheMap != null) {
      cacheMap.setCached(key, use);
    }
  }

  public final void setItemProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  public final void setItemState(String key, CacheItem.Status state) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, state);
    }
  }

  /**
   * Progress and status are set in one call on the map.
   */
  public final void setItemProgressState(String key, int progress, CacheItem.Status state) {
    if (cacheMap != null) {
      cacheMap.setProgressAndStatus(key, progress, state);
    }
  }

  public final String getItemPath(String key) {
    if (cacheMap != null) {
      return cacheMap.getPath(key);
    }
    return "";
  }

  public final String getItemName(String key) {
    if (cacheMap != null) {
      return cacheMap.getName(key);
    }
    return "";
  }

  /**
   * Preferences file that holds the not-found markers.
   */
  private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";

  /**
   * Writes "notfound_" followed by the file name as true; apply persists the change
   * asynchronously, and an empty name is ignored.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
}
