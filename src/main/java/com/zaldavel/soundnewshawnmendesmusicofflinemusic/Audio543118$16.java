package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * Callback receiving the result of a track lookup.
 */
final class Audio543118$16 implements TrackLookup.Listener {
    /**
     * Activity and item captured when the lookup was started; the result is applied to that same
     * item.
     */
    final Audio543118 audio;

    final AudioItem item;

    Audio543118$16(Audio543118 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackFound(TrackLookupResult result) {
        Audio543118.access$3200(audio, item, result);
    }

    @Override
    public final void onLookupError(String s, int k) {
        // Only codes -3 and -1 store the message; any other code is dropped without a trace.
        switch (k) {
            case -3:
            case -1:
                audio.trackInfoError = s;
                break;

            default:
                break;
        }
    }

}
