/*
 * Fetches a file with HttpURLConnection into a side file named TO_PATH plus ".part", and renames
 * it to TO_PATH only after the whole body is written and the stream is closed. Every broadcast
 * repeats the starting intent's extras, so a receiver can match it to its request. A failure
 * deletes the side file and sends ERROR with a message.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and tells of it through local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR) that carry the extras it was started with.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.extra.";

    /**
     * A PROGRESS broadcast goes out each time this many more bytes have come, and at the end.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File target = new File(toPath);
        // Without OVERWRITE, an existing target counts as done: DOWNLOADED is sent at once, with
        // no DOWNLOADING broadcast and no request.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && target.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }

        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        File partial = new File(toPath + ".part");
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            // The Accept header is set only when the caller gives one.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 fails, including other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Compares the bare media type in lower case, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; list entries must be lower case to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Refused content type " + type + ": " + fromUri);
            }

            // This is -1 when the server sends no length, and that -1 is then sent as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long received = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    // With full 8192-byte reads, the first PROGRESS comes at 65536 bytes and the
                    // next at 131072. Short reads can push a report past the step, for example to
                    // 66000.
                    if (received - reported >= PROGRESS_STEP) {
                        reported = received;
                        broadcastProgress(intent, received, total);
                    }
                }
            }
            // Sent after the streams close, even if the last report in the loop had the same
            // count; an empty body reports 0.
            broadcastProgress(intent, received, total);
            // renameTo returns false instead of throwing, so a failed move is turned into an
            // IOException to reach the ERROR path.
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to move the download to " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Only the side file is deleted; an existing target stays as it was.
            partial.delete();
            Intent error = new Intent();
            // Some IOExceptions have no message, so toString supplies at least the class name.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(intent, "ERROR", error);
        } finally {
            if (connection != null) {
                // Runs on success and on failure, freeing the connection either way.
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent started, long received, long total) {
        Intent progress = new Intent();
        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received);
        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        send(started, "PROGRESS", progress);
    }

    private void broadcast(Intent started, String name) {
        send(started, name, new Intent());
    }

    private void send(Intent started, String name, Intent broadcast) {
        broadcast.setAction(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied after the event's own extras, so a starting-intent extra with the same key would
        // replace one of them.
        broadcast.putExtras(started);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
