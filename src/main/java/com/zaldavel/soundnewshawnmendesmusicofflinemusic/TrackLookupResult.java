/*
 * Carries the TrackDetails that a successful TrackLookup hands to onTrackFound.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * What a TrackLookup found.
 */
final class TrackLookupResult {
    final TrackDetails details;

    TrackLookupResult(TrackDetails details) {
        this.details = details;
    }
}
