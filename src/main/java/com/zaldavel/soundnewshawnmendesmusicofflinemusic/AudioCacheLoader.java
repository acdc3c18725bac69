/*
 * Loads one saved cache file on the service's single worker thread and answers with exactly one
 * local broadcast per non-null intent. The map is registered with AudioCacheService only when the
 * read succeeds. A missing file gets its own answer, apart from other read errors.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it with
 * AudioCacheService; broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // Echoed back, false when absent, so the receiver can tell what to do with the loaded map.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            result.setAction(BROADCAST_PREFIX + "LOADED");
        } catch (FileNotFoundException e) {
            result.setAction(BROADCAST_PREFIX + "FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction(BROADCAST_PREFIX + "ERROR");
        }
        // Sent on every path, whatever the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
