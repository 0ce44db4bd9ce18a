/*
 * Marks one key in a stored audio cache file as downloaded, on the IntentService worker thread. A
 * SET_DOWNLOADED request loads the named file into a new AudioCacheMap, records the downloaded
 * path, the cached flag and DOWNLOADED status for the key, then saves the map back. Each outcome
 * goes out through LocalBroadcastManager as SAVED, CANCELLED or ERROR with the request's extras;
 * broadcastCancelled and broadcastError build the last two. Notification, foreground and CANCEL
 * handling follow the same scheme as AudioCacheSaver. cacheTask is swapped from the load's flag to
 * the save's, so a cancel reaches whichever step is running. The labelled block lets every outcome
 * break out early and still reach the foreground cleanup.
 */
package com.rallarex.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile Cancellable cacheTask;
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Same channel id as AudioCacheSaver, so whichever service starts first creates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            mgr.createNotificationChannel(ch);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the load or save in progress on the worker, whichever flag cacheTask holds at
        // that moment.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The notification is posted for every start command, CANCEL included, before the
            // action is examined.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // The match uses this service's own CANCEL action, so a CANCEL sent to AudioCacheSaver
            // does not stop this service.
            if (action != null && action.equals("com.rallarex.app.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }

                stopForeground(true);
                foreground = false;

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // leaving this block still falls through to the foreground cleanup below
        update:
        if (intent != null) {
            final String action = intent.getAction();
            // Only SET_DOWNLOADED does work; any other action, or a null intent, sends no
            // broadcast and goes straight to cleanup.
            if ("com.rallarex.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.rallarex.app.extra.AUDIO_CACHE_FILENAME");
                final String key = intent.getStringExtra("com.rallarex.app.extra.KEY");
                final String pathDownloaded = intent.getStringExtra("com.rallarex.app.extra.PATH");

                // Checks run in the order filename, key, path, and the first null or empty one
                // sends ERROR without loading; for example filename "a" with key "" fails at the
                // key check.
                if (filename == null || filename.length() <= 0) {
                    broadcastError(intent);
                } else if (key == null || key.length() <= 0) {
                    broadcastError(intent);
                } else if (pathDownloaded == null || pathDownloaded.length() <= 0) {
                    broadcastError(intent);
                } else {
                    // A new map each time. Its contents come only from loading that file.
                    AudioCacheMap cacheMap = new AudioCacheMap();

                    // The worker keeps its own reference, since onDestroy clears the field on the
                    // main thread.
                    Cancellable task = new CancelFlag();
                    cacheTask = task;
                    // FileNotFoundException is caught before IOException, its superclass, so a
                    // missing file is not an error and the key is still set and saved, while any
                    // other read failure sends ERROR.
                    try {
                        cacheMap.load(AudioCacheUpdater.this, filename, task);

                        // A cancel during load ends the request with CANCELLED before anything is
                        // set or saved.
                        if (task.isCancelled()) {
                            broadcastCancelled(intent);
                            cacheTask = null;
                            break update;
                        }

                        cacheTask = null;
                    } catch (FileNotFoundException fileNotFound) {
                        // ignored; continue with the map as it is
                    } catch (IOException e) {
                        e.printStackTrace();
                        broadcastError(intent);
                        cacheTask = null;
                        break update;
                    }

                    // Reached only after a load that finished uncancelled, or when the file was
                    // missing.
                    cacheMap.setPath(key, pathDownloaded);
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                    // A new flag, published to cacheTask, so a CANCEL or onDestroy from here on
                    // targets the save rather than the finished load.
                    task = new CancelFlag();
                    cacheTask = task;
                    try {
                        cacheMap.save(AudioCacheUpdater.this, filename, task);
                        // Save returned without throwing; the flag decides between CANCELLED and
                        // SAVED, and both break out before the ERROR below.
                        if (task.isCancelled()) {
                            broadcastCancelled(intent);
                            break update;
                        } else {
                            cacheTask = null;

                            Intent broadcast = new Intent();
                            broadcast.setAction("com.rallarex.app.AudioCacheUpdater.broadcast.SAVED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtras(intent.getExtras());
                            broadcaster.sendBroadcast(broadcast);

                            break update;
                        }
                    } catch (IOException e) {
                        // A failed save is printed and then falls through to the ERROR broadcast.
                        e.printStackTrace();
                    }

                    // Reached only when save threw; the cancelled and saved paths break out before
                    // this line.
                    broadcastError(intent);
                }
            } else if ("com.rallarex.app.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Every path ends here: validation errors, breaks out of the block, other actions and null
        // intents.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Sends CANCELLED with the request extras copied in; each caller passes the intent being
     * handled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.rallarex.app.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with the request extras copied in, so listeners can tell which filename and key
     * failed.
     */
    private void broadcastError(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.rallarex.app.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
