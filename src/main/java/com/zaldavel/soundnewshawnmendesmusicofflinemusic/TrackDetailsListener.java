/*
 * Callback that receives the TrackDetails read from a track.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

interface TrackDetailsListener {
    void onTrackDetails(TrackDetails info);
}
