package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * Callback receiving the details of a track and showing them.
 */
final class Audio543118$17 implements TrackDetailsListener {
    final Audio543118 audio;

    final AudioItem item;

    Audio543118$17(Audio543118 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails info) {
        // Dismisses dialog 3 before showing the details in dialog 2.
        audio.removeDialog(3);
        Audio543118.access$4900(audio);

        audio.detailsTitle = item.title;

        // extract the data
        if (info != null) {
            audio.detailsArtist = info.artist;
            audio.detailsAlbum = info.album;
            audio.detailsGenre = info.genre;
        } else {
            audio.detailsArtist = "";
            audio.detailsAlbum = "";
            audio.detailsGenre = "";
        }
        audio.detailsComment = "";
        audio.detailsDescription = item.description;
        Audio543118.access$4700(audio);

        // display the details view
        audio.showingDetails = true;
        Audio543118.access$5200(audio);
        audio.showDialog(2);
    }

}
