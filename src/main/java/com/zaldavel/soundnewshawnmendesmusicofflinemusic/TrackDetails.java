package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * The tags read from a track; a tag that isn't there is "".
 */
final class TrackDetails {
    final String artist;

    final String album;

    final String genre;

    /**
     * TrackLookup passes "" for a missing tag, never null.
     */
    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
