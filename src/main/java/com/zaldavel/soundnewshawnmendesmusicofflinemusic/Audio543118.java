package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's screen: the artwork and the playlist's tracks. The playlist is loaded through
 * Audio543118_PlaylistManager; on the first start it is built from the shipped arrays and saved.
 * Tapping a track looks up its tags on a worker thread and shows its details (dialog 2) behind a
 * progress dialog (dialog 3).
 */
public class Audio543118 extends Activity {
    static final String PLAYLIST_FILE = "playlist.bin";

    private static final String PLAYLIST_ID = "audio543118";

    /**
     * Set by the lookup's listener on the worker thread when the source is missing or unreadable.
     */
    volatile String trackInfoError;

    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    boolean showingDetails;

    /**
     * The text dialog 2 shows, composed from the detail fields.
     */
    private String detailsText = "";

    private TrackLookup trackLookup;

    private ArrayAdapter<String> trackAdapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio543118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // no saved playlist yet: build it from the shipped arrays and save it
                Audio543118_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.playlist_name)));
                startService(new Intent(Audio543118_PlaylistManager.ACTION_EXPAND, null,
                        Audio543118.this, Audio543118_PlaylistManager.class)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_file_names)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);

        trackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView tracks = (ListView) findViewById(R.id.tracks);
        tracks.setAdapter(trackAdapter);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(Audio543118_PlaylistManager.getCurrentPlaylist().items.get(position));
            }
        });

        IntentFilter filter = new IntentFilter(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio543118_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist() {
        trackAdapter.clear();
        for (AudioItem item : Audio543118_PlaylistManager.getCurrentPlaylist().items) {
            trackAdapter.add(item.title);
        }
    }

    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        trackInfoError = null;
        final TrackLookup lookup = new TrackLookup(this, item, new Audio543118$16(this, item));
        trackLookup = lookup;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!lookup.run()) {
                    runOnUiThread(trackInfoError != null ? new Audio543118$19(Audio543118.this)
                            : new Audio543118$18(Audio543118.this, item));
                }
            }
        }).start();
    }

    /**
     * Shows the details found, on the main thread.
     */
    static void access$3200(final Audio543118 audio, final AudioItem item, final TrackLookupResult result) {
        audio.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Audio543118$17(audio, item).onTrackDetails(result.details);
            }
        });
    }

    /**
     * Composes the text of dialog 2 from the detail fields that aren't empty.
     */
    static void access$4700(Audio543118 audio) {
        String[] values = {audio.detailsTitle, audio.detailsArtist, audio.detailsAlbum,
                audio.detailsGenre, audio.detailsComment, audio.detailsDescription};
        int[] formats = {R.string.details_title, R.string.details_artist, R.string.details_album,
                R.string.details_genre, R.string.details_comment, R.string.details_description};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(audio.getString(formats[i], values[i]));
            }
        }
        audio.detailsText = text.toString();
    }

    /**
     * Lets go of the finished lookup.
     */
    static void access$4900(Audio543118 audio) {
        audio.trackLookup = null;
    }

    /**
     * Removes the details dialog of an earlier track, so that showDialog(2) builds it anew.
     */
    static void access$5200(Audio543118 audio) {
        audio.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(detailsText)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingDetails = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up_track));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
