package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's tags (artist, album, genre) from its source, which its track type names: "raw"
 * is a file shipped in res/raw, any other type a path on the device. Runs on the caller's thread
 * and tells the listener there.
 */
final class TrackLookup {
    interface Listener {
        void onTrackFound(TrackLookupResult result);

        void onLookupError(String message, int code);
    }

    private final Context context;

    private final AudioItem item;

    private final Listener listener;

    TrackLookup(Context context, AudioItem item, Listener listener) {
        this.context = context;
        this.item = item;
        this.listener = listener;
    }

    /**
     * Returns whether tags were found. Otherwise the listener was told why: -1 the source is
     * missing, -2 it holds none of the tags, -3 it can't be read.
     */
    boolean run() {
        // A new retriever is made for each run and released in finally on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (!open(retriever)) {
                listener.onLookupError("No such track source: " + item.fileName, -1);
                return false;
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // It is an error only when all three tags are missing. One found tag is enough, and
            // the others become "".
            if (artist == null && album == null && genre == null) {
                listener.onLookupError("No tags in " + item.fileName, -2);
                return false;
            }
            listener.onTrackFound(new TrackLookupResult(new TrackDetails(
                    artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "")));
            return true;
        } catch (RuntimeException e) {
            listener.onLookupError("Unable to read " + item.fileName + ": " + e.getMessage(), -3);
            return false;
        } finally {
            try {
                // An error from release is dropped so that it can't undo the result the listener
                // was already given.
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    private boolean open(MediaMetadataRetriever retriever) {
        if ("raw".equals(item.trackType)) {
            String packageName = context.getPackageName();
            // getIdentifier returns 0 when no raw resource has that name. Checking first reports
            // code -1 instead of a read failure, -3.
            if (context.getResources().getIdentifier(item.fileName, "raw", packageName) == 0) {
                return false;
            }
            retriever.setDataSource(context, Uri.parse("android.resource://" + packageName + "/raw/" + item.fileName));
        } else {
            // A missing path and a directory are both reported as a missing source.
            if (!new File(item.fileName).isFile()) {
                return false;
            }
            retriever.setDataSource(item.fileName);
        }
        return true;
    }
}
