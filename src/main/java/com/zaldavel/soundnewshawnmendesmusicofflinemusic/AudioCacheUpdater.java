package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a finished download in a cache file other than the current
 * one: SET_DOWNLOADED marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (its
 * registered map, else the file, else a new map) and saves that file. SAVED or ERROR carries the
 * extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.";
    /**
     * This differs from AudioCacheSaver's 1.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The result carries all the start extras, so receivers can tell which file and key it
        // concerns.
        result.putExtras(intent);
        try {
            // A registered map is updated in place, so the live map shows the download before the
            // save.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last name segment is kept. getFilePath later joins it with getDirectory().
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.save(this, filename);
            result.setAction(BROADCAST_PREFIX + "SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction(BROADCAST_PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
