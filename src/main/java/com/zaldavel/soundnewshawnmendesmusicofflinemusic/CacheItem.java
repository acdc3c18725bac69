package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * One cached file: its local file name in the cache folder, whether it has been downloaded, its
 * state and its download progress. Fields are volatile because savers read them on their worker
 * threads while the main thread changes them.
 */
public class CacheItem {
    public enum CacheState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * The empty default means getFilePath and save never meet null for items created here.
     */
    volatile String fileName = "";
    volatile boolean downloaded;
    volatile CacheState state = CacheState.READY;
    volatile int progress;

    /**
     * A new item that holds nothing, for keys that aren't in a map.
     */
    public static CacheItem empty() {
        // Each call returns a new object, not a shared one.
        return new CacheItem();
    }
}
