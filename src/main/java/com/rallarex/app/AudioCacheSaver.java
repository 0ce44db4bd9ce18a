/*
 * Saves an in-memory audio cache map, looked up by filename, to storage on the IntentService
 * worker thread. It reports the outcome to in-app listeners through LocalBroadcastManager as
 * SAVED, CANCELLED or ERROR, copying the request's extras into each. On Android O and later, every
 * start command puts the service in the foreground with a low-importance notification on a channel
 * created in onCreate. The foreground field records this so the worker, a CANCEL command or
 * onDestroy can remove it. cacheTask is volatile because the worker sets it while onStartCommand
 * and onDestroy read it on the main thread to cancel a running save.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile Cancellable cacheTask;
    /**
     * Channel and notification ids hold the same values as in AudioCacheUpdater, so both services
     * post to one channel and one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from O on; creating one with an existing id again does not reset the
        // user's settings for it.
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
        // Cancels a save still running on the worker so it can end early, then removes the
        // notification (true) if it is still shown.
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
            // CANCEL flags the running save, drops the notification and asks the service to stop,
            // but the intent is still passed to super below.
            if (action != null && action.equals("com.rallarex.app.AudioCacheSaver.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }

                stopForeground(true);
                foreground = false;

                stopSelf();
            }
        }

        // IntentService's default queues the intent for onHandleIntent and returns
        // START_NOT_STICKY.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rallarex.app.extra.FILENAME");
        // The lookup runs before the filename check, so getCache may be given a null or empty
        // name.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);

        // Stays false when there is no cache for the file, the filename is null or empty, or save
        // throws. Each of those ends in ERROR.
        boolean handled = false;
        if (cacheMap != null && filename != null && filename.length() > 0) {
            // The worker keeps its own reference, since onDestroy clears the field on the main
            // thread.
            Cancellable task = new CancelFlag();
            cacheTask = task;
            try {
                cacheMap.save(this, filename, task);
                // Save returned without throwing; the flag alone decides between CANCELLED and
                // SAVED, and both count as handled.
                if (task.isCancelled()) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.rallarex.app.AudioCacheSaver.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Echoes the request extras, FILENAME included, so listeners can tell which
                    // save finished.
                    broadcast.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(broadcast);

                    handled = true;
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.rallarex.app.AudioCacheSaver.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(broadcast);

                    handled = true;
                }
            } catch (IOException e) {
                // The exception is only printed; handled stays false, so ERROR is sent below.
                e.printStackTrace();
            }
        }

        if (!handled) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.rallarex.app.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Extras are copied only when present, so an ERROR can arrive with none.
            if (intent != null && intent.getExtras() != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcaster.sendBroadcast(broadcast);
        }

        // Foreground ends after each handled intent; the next start command raises it again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
