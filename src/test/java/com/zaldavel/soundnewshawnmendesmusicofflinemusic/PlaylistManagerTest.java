/*
 * Robolectric tests of Audio543118_PlaylistManager, driven through Host. Each test starts load,
 * save, expand or cancel intents, awaits the broadcast that ends that work, and then checks three
 * things: the current playlist, AudioService.playlist and the status kept in SharedPreferences.
 * The current playlist and AudioService.playlist are static, so setUp clears both before each
 * test. The saved helper writes a known playlist so that the load tests have a file to read.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import static com.zaldavel.soundnewshawnmendesmusicofflinemusic.Audio543118_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private Host host;
	
	@Before
	public void setUp()
	{
		// Only these five broadcasts are kept; the cancel test relies on that when it counts them.
		host = new Host(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
			BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
		setCurrentPlaylist(null);
		AudioService.playlist = null;
	}
	
	private Intent intent(String action, String fileName)
	{
		return new Intent(action, null, host.app, Audio543118_PlaylistManager.class)
			.putExtra(EXTRA_FILENAME, fileName);
	}
	
	private Intent expandIntent(String fileName)
	{
		return intent(ACTION_EXPAND, fileName)
			.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_file_names)
			.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}
	
	/**
	 * Every field is set away from its default, so a round trip shows each one survives. The
	 * current playlist is cleared afterwards, so a later load must restore it from the file.
	 */
	private Playlist saved(String fileName) throws InterruptedException
	{
		Playlist playlist = new Playlist("mine", "My list");
		playlist.items.add(new AudioItem("a", "A", "first", "raw"));
		playlist.items.add(new AudioItem("b", "B", "second", "raw"));
		playlist.currentIndex = 1;
		playlist.currentPosition = 1500;
		playlist.shuffleMode = true;
		playlist.repeatMode = 2;
		setCurrentPlaylist(playlist);
		host.start(intent(ACTION_SAVE, fileName));
		assertEquals(fileName, host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
		setCurrentPlaylist(null);
		return playlist;
	}
	
	@Test
	public void savedPlaylistLoadsBackTheSame() throws Exception
	{
		Playlist playlist = saved("list.bin");
		
		host.start(createLoadIntent(host.app, "list.bin"));
		Intent loaded = host.await(BROADCAST_PLAYLIST_LOADED);
		
		assertEquals("list.bin", loaded.getStringExtra(EXTRA_FILENAME));
		assertEquals("mine", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist current = getCurrentPlaylist();
		assertEquals("My list", current.name);
		assertEquals(1, current.currentIndex);
		assertEquals(1500, current.currentPosition);
		assertTrue(current.shuffleMode);
		assertEquals(2, current.repeatMode);
		assertEquals(2, current.items.size());
		assertEquals("second", current.items.get(1).description);
		// The loaded playlist is the very object handed to AudioService.
		assertSame(current, AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
	}
	
	@Test
	public void loadThatFindsNoGoodFileSaysWhy() throws Exception
	{
		host.start(intent(ACTION_LOAD, "missing.bin"));
		// A file that doesn't exist is reported as NOT_FOUND.
		assertEquals("NOT_FOUND", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		
		saved("old.bin");
		// The file is at least 20 ms old by the time the load runs, which is over the 10 ms
		// maximum age, so it is STALE.
		Thread.sleep(20);
		host.start(intent(ACTION_LOAD, "old.bin").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
		assertEquals("STALE", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		
		// The file's contents are not in the playlist format, so the read refuses them and the
		// load reports ERROR_LOADING.
		try (FileOutputStream out = host.app.openFileOutput("damaged.bin", 0))
		{
			out.write("not a playlist".getBytes("UTF-8"));
		}
		host.start(intent(ACTION_LOAD, "damaged.bin"));
		assertEquals("ERROR_LOADING", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		
		// An empty file name fails on BROADCAST_ERROR, not on PLAYLIST_NOT_LOADED.
		host.start(intent(ACTION_LOAD, ""));
		assertEquals("ERROR_LOADING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		// None of the failed loads set either playlist.
		assertNull(getCurrentPlaylist());
		assertNull(AudioService.playlist);
	}
	
	@Test
	public void expandBuildsTheShippedTracksAndSavesThem() throws Exception
	{
		// The index 2 and position 700 must survive the expansion, which keeps the playback state
		// it is given.
		Playlist empty = new Playlist("main", "Main");
		empty.currentIndex = 2;
		empty.currentPosition = 700;
		setCurrentPlaylist(empty);
		
		host.start(expandIntent("main.bin"));
		assertEquals("main", host.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
		host.await(BROADCAST_PLAYLIST_SAVED);
		
		Playlist expanded = getCurrentPlaylist();
		// The shipped arrays have three entries.
		assertEquals(3, expanded.items.size());
		assertEquals("silence_two", expanded.items.get(1).fileName);
		assertEquals("Placeholder Two", expanded.items.get(1).title);
		assertEquals("raw", expanded.items.get(1).trackType);
		assertEquals(2, expanded.currentIndex);
		assertEquals(700, expanded.currentPosition);
		assertSame(expanded, AudioService.playlist);
		
		// Reloading the file shows that the save after expanding wrote the expanded tracks.
		host.start(createLoadIntent(host.app, "main.bin"));
		host.await(BROADCAST_PLAYLIST_LOADED);
		assertEquals("A third silent placeholder track.", getCurrentPlaylist().items.get(2).description);
	}
	
	@Test
	public void expandAndSaveNeedACurrentPlaylist() throws Exception
	{
		// With no current playlist, both expand and save end in errors, and no file is written.
		host.start(expandIntent("main.bin"));
		assertEquals("ERROR_EXPANDING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		
		host.start(intent(ACTION_SAVE, "main.bin"));
		assertEquals("ERROR_SAVING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertFalse(host.app.getFileStreamPath("main.bin").exists());
	}
	
	@Test
	public void cancelStopsWorkInProgress() throws Exception
	{
		saved("list.bin");
		setCurrentPlaylist(new Playlist("main", "Main"));
		Audio543118_PlaylistManager service = host.service(Audio543118_PlaylistManager.class);
		Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
		// The worker looper is paused so that all four intents are queued before any of them runs.
		// Cancel then stops the load and the expand queued ahead of it, while the save queued
		// after it still runs.
		shadowOf(worker).pause();
		
		host.start(intent(ACTION_LOAD, "list.bin"));
		host.start(expandIntent("main.bin"));
		host.start(intent(ACTION_CANCEL, null));
		host.start(intent(ACTION_SAVE, "after.bin"));
		shadowOf(worker).unPause();
		
		host.await(BROADCAST_PLAYLIST_SAVED);
		// Once SAVED has been taken off the list, exactly two broadcasts are left: the load's
		// cancel error and then the expand's.
		assertEquals(2, host.broadcasts.size());
		assertEquals("CANCELLED_LOADING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertEquals("CANCELLED_EXPANDING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
	}
	
	@Test
	public void statusQueriesAnswerFromTheSavedStatus()
	{
		// With no status saved yet, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, getStatus(host.app));
		String[] statuses = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
		// Each row gives isExpanding, isLoading and isSaving for one status. EXPANDING answers
		// true to all three, LOADING only to loading, SAVING only to saving, and SAVED to none.
		boolean[][] answers = {{true, true, true}, {false, true, false}, {false, false, true},
			{false, false, false}};
		for (int i = 0; i < statuses.length; i++)
		{
			// Writes the status directly into the preferences file that the manager's queries
			// read.
			host.app.getSharedPreferences(
				"com.zaldavel.soundnewshawnmendesmusicofflinemusic.Audio543118.PlaylistManager", 0)
				.edit().putString("STATUS", statuses[i]).commit();
			assertEquals(statuses[i], getStatus(host.app).name());
			assertEquals(answers[i][0], isExpanding(host.app));
			assertEquals(answers[i][1], isLoading(host.app));
			assertEquals(answers[i][2], isSaving(host.app));
		}
	}
}
