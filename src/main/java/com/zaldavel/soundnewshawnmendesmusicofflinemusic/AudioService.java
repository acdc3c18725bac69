package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * Playback side of the app. The playlist service tells it of each playlist it loads or expands;
 * it keeps the last one for playback.
 */
final class AudioService
{
	/**
	 * The playlist last handed over.
	 */
	static volatile Playlist playlist;
	
	/**
	 * Loaded and expanded playlists are handled alike: each replaces the one held.
	 */
	static void playlistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}
	
	static void playlistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
