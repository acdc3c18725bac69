package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its playback state. PlaylistFile saves and reads it in the app's own
 * format; PlaylistExpander builds it from the arrays shipped as resources.
 */
final class Playlist
{
	/**
	 * First int of every playlist file, so a file of another kind is refused.
	 */
	private static final int FILE_MAGIC = 0x504c5354;
	
	final String id;
	
	final String name;
	
	int currentIndex;
	
	boolean shuffleMode;
	
	int currentPosition;
	
	int repeatMode;
	
	final List<AudioItem> items = new ArrayList<>();
	
	Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Builds the playlist that a file has read. The format needs neither the context nor any
	 * flag; they are taken as the callers give them.
	 */
	Playlist(PlaylistFile file, Context context, byte flags)
	{
		this(file.playlist.id, file.playlist.name);
		currentIndex = file.playlist.currentIndex;
		shuffleMode = file.playlist.shuffleMode;
		currentPosition = file.playlist.currentPosition;
		repeatMode = file.playlist.repeatMode;
		items.addAll(file.playlist.items);
	}
	
	/**
	 * Reads or writes one playlist file. The state is set by the worker thread and, to cancel, by
	 * the main thread.
	 */
	static final class PlaylistFile
	{
		enum PlaylistFileState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}
		
		/**
		 * Volatile so that a cancel set on the main thread is seen by the worker's loop check.
		 */
		volatile PlaylistFileState state = PlaylistFileState.PENDING;
		
		/**
		 * Wall-clock millis at which the file was written.
		 */
		long savedAtMillis;
		
		private Playlist playlist;
		
		PlaylistFile()
		{
		}
		
		PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		boolean isCancelled()
		{
			return state == PlaylistFileState.CANCELLED;
		}
		
		/**
		 * Reads the app's private file. A cancel stops the read between tracks.
		 * @throws java.io.FileNotFoundException when there's no such file
		 * @throws IOException when the file can't be read or isn't a playlist file
		 */
		void read(Context context, String fileName) throws IOException
		{
			DataInputStream stream = new DataInputStream(new BufferedInputStream(
				context.openFileInput(fileName)));
			try
			{
				// Only a pending file moves to running, so a cancel set before the read starts
				// isn't overwritten.
				if (state == PlaylistFileState.PENDING)
					state = PlaylistFileState.RUNNING;
				// The magic is checked before anything else is read, so a file of another kind
				// fails here with an IOException.
				if (stream.readInt() != FILE_MAGIC)
					throw new IOException("Not a playlist file: " + fileName);
				savedAtMillis = stream.readLong();
				// Java evaluates arguments left to right, so the first string read is the id and
				// the second the name. This is the order write uses, and both must change
				// together.
				Playlist read = new Playlist(stream.readUTF(), stream.readUTF());
				read.currentIndex = stream.readInt();
				read.shuffleMode = stream.readBoolean();
				read.currentPosition = stream.readInt();
				read.repeatMode = stream.readInt();
				int count = stream.readInt();
				// A cancel stops the loop between tracks and leaves the rest of the stream unread.
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					read.items.add(new AudioItem(
						stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readUTF()));
				}
				// The playlist is kept even after a cancel, so it may hold fewer tracks than
				// count.
				playlist = read;
				if (!isCancelled())
					state = PlaylistFileState.FINISHED;
			}
			catch (IOException e)
			{
				// Any read error ends in FAILED, even when a cancel came first.
				state = PlaylistFileState.FAILED;
				throw e;
			}
			finally
			{
				stream.close();
			}
		}
		
		/**
		 * Writes the playlist given to the constructor, in the order read expects; the caller owns
		 * and closes the stream. writeUTF throws UTFDataFormatException for a string over 65535
		 * bytes of modified UTF-8, and NullPointerException for null.
		 */
		void write(DataOutputStream stream) throws IOException
		{
			// The time is taken here, so savedAtMillis on this object matches the value the file
			// holds.
			savedAtMillis = System.currentTimeMillis();
			stream.writeInt(FILE_MAGIC);
			stream.writeLong(savedAtMillis);
			stream.writeUTF(playlist.id);
			stream.writeUTF(playlist.name);
			stream.writeInt(playlist.currentIndex);
			stream.writeBoolean(playlist.shuffleMode);
			stream.writeInt(playlist.currentPosition);
			stream.writeInt(playlist.repeatMode);
			// The count goes before the tracks so that read knows how many to expect.
			stream.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items)
			{
				stream.writeUTF(item.fileName);
				stream.writeUTF(item.title);
				stream.writeUTF(item.description);
				stream.writeUTF(item.trackType);
			}
		}
	}
	
	/**
	 * Builds a new playlist with one track for each entry of the arrays, keeping the id, the name
	 * and the playback state it's given.
	 */
	static final class PlaylistExpander
	{
		enum PlaylistExpanderState
		{
			PENDING,
			RUNNING,
			FINISHED,
			CANCELLED
		}
		
		volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
		
		private final String id;
		
		private final String name;
		
		int currentIndex;
		
		boolean shuffleMode;
		
		int currentPosition;
		
		int repeatMode;
		
		private final List<AudioItem> items = new ArrayList<>();
		
		PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}
		
		void cancel()
		{
			state = PlaylistExpanderState.CANCELLED;
		}
		
		boolean isCancelled()
		{
			return state == PlaylistExpanderState.CANCELLED;
		}
		
		/**
		 * Makes one track of each entry; a cancel stops it between tracks.
		 */
		PlaylistExpander expand(String[] fileNames, String[] titles, String[] descriptions,
			String[] trackTypes)
		{
			// As with the file, only a pending expander moves to running, so an earlier cancel
			// stays.
			if (state == PlaylistExpanderState.PENDING)
				state = PlaylistExpanderState.RUNNING;
			// Every array is indexed up to the length of fileNames, so any shorter array throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < fileNames.length && !isCancelled(); i++)
				items.add(new AudioItem(fileNames[i], titles[i], descriptions[i], trackTypes[i]));
			// A cancelled expansion keeps the tracks made so far and stays CANCELLED.
			if (!isCancelled())
				state = PlaylistExpanderState.FINISHED;
			// Returns itself so that toPlaylist can be chained on.
			return this;
		}
		
		Playlist toPlaylist()
		{
			// Each call makes a new Playlist; the AudioItem objects are shared with this expander.
			Playlist playlist = new Playlist(id, name);
			playlist.currentIndex = currentIndex;
			playlist.shuffleMode = shuffleMode;
			playlist.currentPosition = currentPosition;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}
	}
}
