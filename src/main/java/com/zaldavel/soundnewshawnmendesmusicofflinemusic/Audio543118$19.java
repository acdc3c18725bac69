package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved. */
final class Audio543118$19 implements java.lang.Runnable {
    final Audio543118 audio;

    Audio543118$19(Audio543118 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before reporting, so the failure toast isn't shown behind it.
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
