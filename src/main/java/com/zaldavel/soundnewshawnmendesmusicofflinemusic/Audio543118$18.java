package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * Shows the track details without any looked-up info.
 */
final class Audio543118$18
implements java.lang.Runnable
{
    final Audio543118 audio;

    final AudioItem item;

    Audio543118$18(Audio543118 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as a successful lookup with empty fields, except the 5200 call comes before
        // the fields are filled in.
        audio.removeDialog(3);
        Audio543118.access$4900(audio);
        Audio543118.access$5200(audio);
        audio.detailsTitle = item.title;
        audio.detailsArtist = "";
        audio.detailsAlbum = "";
        audio.detailsGenre = "";
        audio.detailsComment = "";
        audio.detailsDescription = item.description;
        Audio543118.access$4700(audio);
        audio.showingDetails = true;
        audio.showDialog(2);
    }

}
