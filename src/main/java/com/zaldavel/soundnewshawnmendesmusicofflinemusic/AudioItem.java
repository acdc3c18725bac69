package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * One track of a playlist. The track type says where the file lies (see TrackLookup).
 */
final class AudioItem
{
	/**
	 * All fields are final and set only in the constructor.
	 */
	final String fileName;
	
	final String title;
	
	final String description;
	
	final String trackType;
	
	AudioItem(String fileName, String title, String description, String trackType)
	{
		this.fileName = fileName;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
