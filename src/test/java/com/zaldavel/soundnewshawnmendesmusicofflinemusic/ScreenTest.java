/*
 * Robolectric tests of the Audio543118 activity and of AspectRatioImageView. start builds the
 * activity and runs Host until the track list is filled. tap clicks a row and reads the details
 * dialog that follows. ShadowMediaMetadataRetriever is primed with tags or exceptions for the raw
 * sources. The tests check that the first start builds and saves the shipped playlist and a later
 * start loads it, the text of the details dialog, the toast for missing or unreadable sources, and
 * the sizes measured for the view.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import static com.zaldavel.soundnewshawnmendesmusicofflinemusic.Audio543118_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	private Host host;
	
	private Audio543118 audio;
	
	private ListView tracks;
	
	@Before
	public void setUp()
	{
		// The static current playlist is cleared so the activity starts with none.
		setCurrentPlaylist(null);
		host = new Host(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_SAVED);
	}
	
	private List<String> start() throws InterruptedException
	{
		audio = Robolectric.buildActivity(Audio543118.class).setup().get();
		tracks = (ListView) audio.findViewById(R.id.tracks);
		// The list fills only after the playlist service has done its work, and Host hands on the
		// intents that the activity starts.
		host.runUntil(() -> tracks.getCount() > 0);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < tracks.getCount(); i++)
			rows.add((String) tracks.getItemAtPosition(i));
		return rows;
	}
	
	/**
	 * Taps the track and runs until the progress dialog is gone; returns the details shown, or
	 * null when there are none.
	 */
	private String tap(int position) throws InterruptedException
	{
		shadowOf(tracks).performItemClick(position);
		// The click must open dialog 3 at once; runUntil then waits for it to close.
		assertTrue(shadowOf(audio).getDialogById(3).isShowing());
		host.runUntil(() -> shadowOf(audio).getDialogById(3) == null);
		Dialog details = shadowOf(audio).getDialogById(2);
		return details != null && details.isShowing()
			? ((TextView) details.findViewById(android.R.id.message)).getText().toString() : null;
	}
	
	/**
	 * Builds the same android.resource URI that TrackLookup uses for a raw track, so the primed
	 * tags match the lookup's source.
	 */
	private DataSource source(String fileName)
	{
		return DataSource.toDataSource(host.app, Uri.parse(
			"android.resource://com.zaldavel.soundnewshawnmendesmusicofflinemusic/raw/" + fileName));
	}
	
	@Test
	public void firstStartBuildsThePlaylistAndLaterStartsLoadIt() throws Exception
	{
		List<String> shipped = Arrays.asList(
			host.app.getResources().getStringArray(R.array.playlist_titles));
		// The first start finds no saved playlist; its rows are the shipped titles, and it then
		// saves.
		assertEquals(shipped, start());
		host.await(BROADCAST_PLAYLIST_SAVED);
		View artwork = audio.findViewById(R.id.artwork);
		assertTrue(artwork.getMeasuredWidth() > 0);
		// A width of 640 would need a height of 480: the artwork keeps 64:48.
		assertEquals(artwork.getMeasuredWidth() * 48, artwork.getMeasuredHeight() * 64);
		
		// With the saved file now present, a fresh start loads the playlist instead of building
		// it.
		setCurrentPlaylist(null);
		assertEquals(shipped, start());
		host.await(BROADCAST_PLAYLIST_LOADED);
	}
	
	@Test
	public void trackInfoShowsTheTagsFound() throws Exception
	{
		start();
		ShadowMediaMetadataRetriever.addMetadata(source("silence_one"),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		ShadowMediaMetadataRetriever.addMetadata(source("silence_one"),
			MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
		ShadowMediaMetadataRetriever.addMetadata(source("silence_one"),
			MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		
		// When all three tags are found, the text lists the title, artist, album and genre, then
		// the description.
		assertEquals("Title: Placeholder One\nArtist: Some Artist\nAlbum: Some Album\nGenre: Ambient\n"
			+ "A short silent placeholder track.", tap(0));
		assertTrue(audio.showingDetails);
		// No tags are primed for silence_two, so only the title and description are shown.
		assertEquals("Title: Placeholder Two\nA second silent placeholder track.", tap(1));
		
		((AlertDialog) shadowOf(audio).getDialogById(2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(audio.showingDetails);
	}
	
	@Test
	public void trackInfoOfAMissingOrUnreadableSourceIsAToast() throws Exception
	{
		start();
		Playlist playlist = new Playlist("test", "Test");
		// An empty name has no raw resource, and silence_two is primed to throw. Both taps end in
		// the same toast and no details dialog, and the toast count rises by one per tap.
		playlist.items.add(new AudioItem("", "No file", "", "raw"));
		playlist.items.add(new AudioItem("silence_two", "Unreadable", "", "raw"));
		setCurrentPlaylist(playlist);
		ShadowMediaMetadataRetriever.addException(source("silence_two"),
			new IllegalArgumentException("unreadable"));
		
		for (int position = 0; position < 2; position++)
		{
			assertEquals(null, tap(position));
			assertEquals(position + 1, ShadowToast.shownToastCount());
			assertEquals(audio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}
	
	/**
	 * The drawable is 100x50, a 2:1 ratio, and the anchor view the attribute names is 400x100. The
	 * view is measured with exact specs.
	 */
	private AspectRatioImageView measure(String adjust, String heightRatio, int width, int height)
	{
		AttributeSet attributes = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjust, adjust)
			.addAttribute(R.attr.heightRatio, heightRatio)
			.addAttribute(R.attr.anchorView, "@id/root")
			.build();
		FrameLayout anchor = new FrameLayout(host.app);
		anchor.setId(R.id.root);
		anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 100));
		AspectRatioImageView view = new AspectRatioImageView(host.app, attributes);
		anchor.addView(view);
		view.setImageDrawable(new BitmapDrawable(host.app.getResources(),
			Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view;
	}
	
	private static String size(View view)
	{
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}
	
	@Test
	public void aspectRatioViewKeepsItsDrawablesProportions()
	{
		// Adjusting the height keeps the width of 300 and derives the height 300 / 2 = 150.
		// Adjusting the width keeps the height of 80 and derives the width 80 * 2 = 160.
		assertEquals("300x150", size(measure("width", "1.0", 300, 1000)));
		assertEquals("160x80", size(measure("height", "1.0", 1000, 80)));
		assertEquals("300x150", size(measure("width|height", "1.0", 300, 1000)));
		// the anchor is 100 high: a ratio of 0.5 caps the height at 50
		assertEquals("100x50", size(measure("width|height", "0.5", 300, 1000)));
	}
}
