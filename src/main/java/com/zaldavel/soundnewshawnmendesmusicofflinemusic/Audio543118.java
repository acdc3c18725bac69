/*
 * Lists the current playlist's track titles and, when a track is tapped, shows that track's
 * details. On create it registers a local receiver and asks Audio543118_PlaylistManager to load
 * PLAYLIST_FILE. A not-loaded answer makes the receiver set a new playlist and start a saving
 * expand request; the other answers fill the list. A tap shows progress dialog 3 and runs a
 * TrackLookup on a new thread. Found details go to the main thread, where DetailsListener fills
 * the shared detail fields and shows dialog 2. When the run fails, the thread shows either a toast
 * or the details without tag info, depending on whether the listener recorded an error.
 */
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
import android.widget.Toast;

/**
 * The app's screen: the artwork and the playlist's tracks. The playlist is loaded through
 * Audio543118_PlaylistManager; on the first start it is built from the shipped arrays and saved.
 * Tapping a track looks up its tags on a worker thread and shows its details (dialog 2) behind a
 * progress dialog (dialog 3).
 */
public class Audio543118 extends Activity {
    /**
     * Name of the app-private file the playlist is loaded from, and also the file passed with the
     * save flag when the playlist is first built.
     */
    static final String PLAYLIST_FILE = "playlist.bin";

    /**
     * Id given to the playlist built on first start.
     */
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
    /**
     * Set true each time dialog 2 is shown; in this class only the dialog's OK button sets it back
     * to false.
     */
    boolean showingDetails;

    /**
     * The text dialog 2 shows, composed from the detail fields.
     */
    private String detailsText = "";

    /**
     * Holds the latest lookup until a result path releases it; each tap replaces it.
     */
    private TrackLookup trackLookup;

    /**
     * Holds the titles in playlist order, so a list position is also an index into the current
     * playlist's items.
     */
    private ArrayAdapter<String> trackAdapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits three actions: NOT_LOADED starts the first-start build, and both
            // LOADED and EXPANDED refresh the list.
            if (Audio543118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // no saved playlist yet: build it from the shipped arrays and save it
                Audio543118_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.playlist_name)));
                // The request names the four string-array resources and the target file, and sets
                // the flag that asks the manager to save after expanding.
                startService(new Intent(Audio543118_PlaylistManager.ACTION_EXPAND, null,
                        Audio543118.this, Audio543118_PlaylistManager.class)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_file_names)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Audio543118_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // LocalBroadcastManager delivers on the main thread, so the adapter can be changed
                // here.
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);

        // Starts empty; showPlaylist fills it once a playlist broadcast arrives.
        trackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView tracks = (ListView) findViewById(R.id.tracks);
        tracks.setAdapter(trackAdapter);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the playlist at tap time; the position matches because showPlaylist adds
                // the items in list order.
                showTrackInfo(Audio543118_PlaylistManager.getCurrentPlaylist().items.get(position));
            }
        });

        IntentFilter filter = new IntentFilter(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts carrying CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before startService puts the receiver in place before the manager can
        // answer.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio543118_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist() {
        // Clearing first keeps a second LOADED or EXPANDED broadcast from listing the titles
        // twice.
        trackAdapter.clear();
        for (AudioItem item : Audio543118_PlaylistManager.getCurrentPlaylist().items) {
            trackAdapter.add(item.title);
        }
    }

    private void showTrackInfo(final AudioItem item) {
        // The progress dialog goes up before the thread starts; each of the three result paths
        // removes it.
        showDialog(3);
        // Cleared before the lookup starts, so an error from an earlier tap can't send this tap
        // down the failure path.
        trackInfoError = null;
        // The listener keeps this activity and the tapped item, so found details are shown for
        // that track.
        final TrackLookup lookup = new TrackLookup(this, item, new LookupListener(this, item));
        trackLookup = lookup;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When run returns false, the recorded error decides the path: after onLookupError
                // with code -1 a toast appears; after code 5, or no error, the details show
                // without tag info.
                if (!lookup.run()) {
                    runOnUiThread(trackInfoError != null ? new ReportLookupFailure(Audio543118.this)
                            : new ShowDetailsWithoutInfo(Audio543118.this, item));
                }
            }
        }).start();
    }

    /**
     * Shows the details found, on the main thread.
     */
    static void showLookupResult(final Audio543118 audio, final AudioItem item, final TrackLookupResult result) {
        audio.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // result.details may be null, and DetailsListener then fills empty tag fields.
                new DetailsListener(audio, item).onTrackDetails(result.details);
            }
        });
    }

    /**
     * Composes the text of dialog 2 from the detail fields that aren't empty.
     */
    static void composeDetailsText(Audio543118 audio) {
        String[] values = {audio.detailsTitle, audio.detailsArtist, audio.detailsAlbum,
                audio.detailsGenre, audio.detailsComment, audio.detailsDescription};
        int[] formats = {R.string.details_title, R.string.details_artist, R.string.details_album,
                R.string.details_genre, R.string.details_comment, R.string.details_description};
        StringBuilder text = new StringBuilder();
        // Example: title "Song", artist "", description "Live" gives the details_title text, one
        // newline, then the details_description text; null and empty values are skipped, and no
        // newline leads or trails.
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
    static void releaseTrackLookup(Audio543118 audio) {
        audio.trackLookup = null;
    }

    /**
     * Removes the details dialog of an earlier track, so that showDialog(2) builds it anew.
     */
    static void removeDetailsDialog(Audio543118 audio) {
        audio.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only when no dialog of that id is kept, so the message is taken
        // from detailsText when the dialog is built.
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
            // Indeterminate: the dialog shows a spinner with no amount.
            progress.setIndeterminate(true);
            return progress;
        }
        // Other ids fall back to Activity's default, which returns null.
        return super.onCreateDialog(id);
    }

    /**
     * Callback receiving the result of a track lookup.
     */
    static final class LookupListener implements TrackLookup.Listener {
        final Audio543118 audio;

        final AudioItem item;

        LookupListener(Audio543118 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackFound(TrackLookupResult result) {
            // showLookupResult switches to the main thread, so this callback may come from any
            // thread.
            Audio543118.showLookupResult(audio, item, result);
        }

        @Override
        public final void onLookupError(String message, int code) {
            // Only codes -3 and -1 record the message. With any other code trackInfoError stays
            // null, so if run then returns false the details show without info instead of a toast.
            switch (code) {
                case -3:
                case -1:
                    audio.trackInfoError = message;
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Callback receiving the details of a track and showing them.
     */
    static final class DetailsListener implements TrackDetailsListener {
        final Audio543118 audio;

        final AudioItem item;

        DetailsListener(Audio543118 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails info) {
            // Removing the dialog, not only dismissing it, drops it, so the next tap builds a new
            // progress dialog.
            audio.removeDialog(3);
            Audio543118.releaseTrackLookup(audio);

            // The title always comes from the playlist item, never from the tags.
            audio.detailsTitle = item.title;

            // extract the data
            if (info != null) {
                audio.detailsArtist = info.artist;
                audio.detailsAlbum = info.album;
                audio.detailsGenre = info.genre;
            } else {
                // A null result gives empty strings, which composeDetailsText skips.
                audio.detailsArtist = "";
                audio.detailsAlbum = "";
                audio.detailsGenre = "";
            }
            // The tags supply no comment, so this field is always empty.
            audio.detailsComment = "";
            // May be null; composeDetailsText skips null as well as empty values.
            audio.detailsDescription = item.description;
            Audio543118.composeDetailsText(audio);

            // display the details view
            audio.showingDetails = true;
            Audio543118.removeDetailsDialog(audio);
            // Dialog 2 is rebuilt from the detailsText just composed.
            audio.showDialog(2);
        }

    }

    /**
     * Shows the track details without any looked-up info.
     */
    static final class ShowDetailsWithoutInfo
    implements Runnable
    {
        final Audio543118 audio;

        final AudioItem item;

        ShowDetailsWithoutInfo(Audio543118 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as a successful lookup with empty fields, except removeDetailsDialog
            // comes before the fields are filled in.
            audio.removeDialog(3);
            Audio543118.releaseTrackLookup(audio);
            Audio543118.removeDetailsDialog(audio);
            audio.detailsTitle = item.title;
            audio.detailsArtist = "";
            audio.detailsAlbum = "";
            audio.detailsGenre = "";
            audio.detailsComment = "";
            audio.detailsDescription = item.description;
            Audio543118.composeDetailsText(audio);
            audio.showingDetails = true;
            audio.showDialog(2);
        }

    }

    /**
     * Reports that the track info could not be retrieved. */
    static final class ReportLookupFailure implements Runnable {
        final Audio543118 audio;

        ReportLookupFailure(Audio543118 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes; the detail fields and showingDetails keep their
            // earlier values.
            audio.removeDialog(3);
            Toast.makeText(audio,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }

    }
}
