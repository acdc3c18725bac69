/*
 * Writes a cache map to disk on a worker thread, one queued intent at a time, while showing an
 * ongoing notification. The map must already be registered with AudioCacheService under the same
 * name; otherwise the request ends as ERROR, like a failed write.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the cache map registered under FILENAME to the app's private
 * file of that name, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheSaver.broadcast.";
    /**
     * Differs from AudioCacheUpdater's id 2, so the two services' notifications don't replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the cache file writers show while they run, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification savingNotification(Context context) {
        // Ongoing, so the user can't swipe the notification away while a write runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE).setOngoing(true).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate keeps the notification up for the service's whole life,
        // across all queued intents.
        startForeground(NOTIFICATION_ID, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A missing registration becomes an IOException, so it takes the same ERROR path as a
            // failed write.
            if (map == null) {
                throw new IOException("No cache map is registered for " + filename);
            }
            // save copies the entries before writing, so changes made meanwhile on the main thread
            // can't change the count written after the magic number.
            map.save(this, filename);
            result.setAction(BROADCAST_PREFIX + "SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction(BROADCAST_PREFIX + "ERROR");
        }
        // One answer per request, carrying the file name so receivers can match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
