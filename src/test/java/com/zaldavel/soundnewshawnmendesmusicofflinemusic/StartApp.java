package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import static com.zaldavel.soundnewshawnmendesmusicofflinemusic.Audio543118_PlaylistManager.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric, as Android would, twice (the first start builds and
 * saves the playlist, the second loads it), and prints what the screen shows. It asserts nothing;
 * the README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		for (String launch : new String[] {"First start", "Second start"})
		{
			// A new host each launch keeps this launch's broadcasts apart from the previous one's.
			Host host = new Host(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
			ActivityController<Audio543118> controller = Robolectric.buildActivity(Audio543118.class).setup();
			Audio543118 audio = controller.get();
			ListView tracks = (ListView) audio.findViewById(R.id.tracks);
			// Waiting also stops on an error broadcast, because a failed load leaves the list
			// empty and the track count alone would never end the wait.
			host.runUntil(() -> tracks.getCount() > 0 || host.broadcasts.toString().contains("ERROR"));
			
			System.out.println("== " + launch);
			for (Intent intent : host.broadcasts)
				System.out.println("playlist service: " + intent.getAction().replace(ACTION_PREFIX, ""));
			System.out.println("title: " + audio.getTitle());
			View artwork = audio.findViewById(R.id.artwork);
			System.out.println("artwork: " + artwork.getMeasuredWidth() + " x " + artwork.getMeasuredHeight()
				+ " (screen " + audio.findViewById(R.id.root).getHeight() + " high)");
			for (int i = 0; i < tracks.getCount(); i++)
				System.out.println("track " + (i + 1) + ": " + tracks.getItemAtPosition(i));
			// The first activity is fully torn down, so the second launch starts fresh and loads
			// the saved playlist.
			controller.pause().stop().destroy();
		}
	}
}
