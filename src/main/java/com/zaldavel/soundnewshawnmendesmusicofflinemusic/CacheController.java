package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * The side that controls the offline cache, told of each item's state change.
 */
public interface CacheController {
    interface StatusListener {
        /**
         * setStatus passes the map's key here, not a file name.
         */
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
