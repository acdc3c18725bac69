/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in shared preferences, so other components can query progress through the
 * static getStatus, isLoading, isSaving and isExpanding helpers. A successful load or expand
 * stores the result in the static currentPlaylist, which later EXPAND and SAVE requests read, so
 * one of those (or setCurrentPlaylist) must come first. CANCEL is caught on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
 */
package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543118_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load and save, so a cancel from onStartCommand or onDestroy marks only the
	 * read or write currently in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so the playlist outlives each service instance; IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Only ever set to true, by onStartCommand; later requests handled by the same instance then
	 * take their cancelled branches.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcaster;
	
	public static final String ACTION_PREFIX = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.Audio543118.PlaylistManager.";
    
    /**
     * Extras use a different prefix than actions, so callers must use these constants rather than
     * build the strings.
     */
    private static final String EXTRA_PREFIX = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.PlaylistManager.";
    
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    private static final String PREFERENCES_FILE = "com.zaldavel.soundnewshawnmendesmusicofflinemusic.Audio543118.PlaylistManager";
    
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * This empty constructor is required.
	 */
    public Audio543118_PlaylistManager()
	{
		// The name given to IntentService becomes the name of its worker thread.
		super("Audio543118_PlaylistManager");
	}
	
	/**
	 * Returns a new intent for putting a LOAD request on the task queue.
	 * @param context
	 * @param fileName File name of the saved playlist
	 * @return
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(
				Audio543118_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio543118_PlaylistManager.class);
		intent.putExtra(
			Audio543118_PlaylistManager.EXTRA_FILENAME, 
			fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist; if this extra were left
		// out, onHandleIntent would default to one day.
		intent.putExtra(
			Audio543118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
			(long)0);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file.
	 * @param fileName
	 * @param maxAgeInMillisecs files older than this value are considered stale. This value is ignored if 0.
	 * @return Playlist or null if there's an error.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs)
	{
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
			return null;
		
		Playlist playlist = null;
		try
		{
			long nowInMillisecs = System.currentTimeMillis();
			playlistFile.read(this, fileName);
			// A cancelled read leaves the status at LOADING here, so that onHandleIntent can
			// replace it with CANCELLED_LOADING.
			if (playlistFile.isCancelled() ||
				playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED)
			{
				// A cancel gets its own status in onHandleIntent.
				if (!playlistFile.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// Example: with a max age of 86400000 (one day) and a file saved 90000000 ms ago, the
			// age exceeds the limit and the result is STALE. A negative age, meaning savedAtMillis
			// lies after now, is also stale.
			long fileAgeInMillisecs = nowInMillisecs - playlistFile.savedAtMillis;
			boolean tooOld = maxAgeInMillisecs > 0 && 
								(fileAgeInMillisecs < 0 || 
								fileAgeInMillisecs > maxAgeInMillisecs);
			if (tooOld)
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = new Playlist(playlistFile, this, (byte) 0);
			setStatus(PlaylistStatus.FRESH);
			// The audio service receives the playlist here, before onHandleIntent stores it as
			// currentPlaylist and broadcasts.
			AudioService.playlistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns the last status saved by this service, or UNKNOWN if none was saved.
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
			Audio543118_PlaylistManager.PREFERENCES_FILE,
			Context.MODE_PRIVATE);
		if (sharedPrefs != null && 
			sharedPrefs.contains(PREFERENCES_KEY_STATUS))
		{
			String statusString = sharedPrefs.getString(
				Audio543118_PlaylistManager.PREFERENCES_KEY_STATUS, 
				PlaylistStatus.UNKNOWN.name());
			// valueOf throws on a name that isn't a PlaylistStatus constant; setStatus only ever
			// stores status.name().
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}
	
	/**
	 * Returns the prefix of this service's action strings.
	 * @return The action prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist. It can be retrieved later using getCurrentPlaylist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file. If the playlist is null the status will be set to ERROR_SAVING. If there's a problem found
	 * saving to disk the settings will be set to ERROR_SAVING.
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean empty = (playlist == null ||
						fileName == null ||
						"".equals(fileName));
		if (empty)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Reaching here with a null playlist and a valid file name still puts the file name in
			// the error broadcast.
			broadcastError(fileName, null);
			
			return;
		}
		
		// SAVING is set before writing so that onDestroy leaves this playlistFile alone and
		// isSaving reports it.
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;
		
		try
		{
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.RUNNING;
			
			DataOutputStream stream = null;
			try
			{
				// open a stream for writing the playlist file to disk
				stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(
					fileName, Context.MODE_PRIVATE)));
				
				// write the playlist file to disk
				playlistFile.write(stream);
				
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FINISHED;
			}
			catch (IOException e)
			{
				// The failure is marked on the file and rethrown to the outer catch, which sets
				// ERROR_SAVING; the finally block still flushes and closes the stream.
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
				throw e;
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						// Flushing pushes buffered bytes to the file before close. A failure here
						// is rethrown and ends up in ERROR_SAVING; the file is closed either way.
						stream.flush();
					}
					catch (IOException e)
					{
						throw e;
					}
					finally
					{
						stream.close();
					}
				}
			}	
			
			// SAVED is only reached once the write, flush and close have all finished without an
			// exception.
			setStatus(PlaylistStatus.SAVED);
			
			Intent messageIntent = new Intent();
			messageIntent.setAction(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			messageIntent.putExtra(
				Audio543118_PlaylistManager.EXTRA_FILENAME, 
				fileName);
			localBroadcaster.sendBroadcast(messageIntent);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(fileName, null);
			
			return;
		}
	}
	
	/**
	 * commit writes synchronously, so a component calling getStatus right after a broadcast sees
	 * the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(
			Audio543118_PlaylistManager.PREFERENCES_FILE,
			Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(
					Audio543118_PlaylistManager.PREFERENCES_KEY_STATUS, 
					status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(Audio543118_PlaylistManager.BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(
			Audio543118_PlaylistManager.EXTRA_STATUS, 
			this.status.name());
		if (fileName != null)
		{
			messageIntent.putExtra(
				Audio543118_PlaylistManager.EXTRA_FILENAME, 
				fileName);
		}
		if (playlistId != null)
		{
			messageIntent.putExtra(
				Audio543118_PlaylistManager.EXTRA_PLAYLIST_ID, 
				playlistId);
		}
		localBroadcaster.sendBroadcast(messageIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		if (getStatus(context) == PlaylistStatus.EXPANDING)
			expanding = true;
		return expanding;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		// EXPANDING counts as loading and as saving too, because one EXPAND request can end in a
		// save.
		boolean loading = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
		{
			loading = true;
		}
		return loading;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		boolean saving = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
		{
			saving = true;
		}
		return saving;
	}
		
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created here because onCreate runs before any intent is handled, and every broadcast
		// goes through it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null &&
				(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING ||
				playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING))
			{
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		
		// An unfinished expansion is cancelled when the service is destroyed, such as after
		// stopSelf on CANCEL.
		if (playlistExpander != null &&
			(playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING ||
			 playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
    		
    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    		// Defaults to one day when the extra is missing; createLoadIntent sends 0, which
    		// disables the check.
    		final long maxAgeInMillisecs = intent.getLongExtra(
    			EXTRA_MAX_AGE_MILLISECS, 
    			86400000L);
    		
    		// empty file names aren't good for anybody
    		boolean empty = (fileName == null ||
							"".equals(fileName));
    		if (empty)
    		{
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			
    			broadcastError(fileName, null);
    			
    			return;
    		}
    		
    		Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);
    		
    		// broadcast the result of our work or call it quits
    		if (cancelled || 
    			(playlistFile != null && playlistFile.isCancelled()) ||
    			(playlistExpander != null && playlistExpander.isCancelled()))
    		{
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			
    			broadcastError(fileName, null);
    		}
    		else if (playlist != null)
    		{
    			if (playlist != null)
    			{
    				Intent messageIntent = new Intent();
    				messageIntent.setAction(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// Stored before sending so that receivers calling getCurrentPlaylist get the
    				// new playlist.
    				Audio543118_PlaylistManager.currentPlaylist = playlist;
    				messageIntent.putExtra(
    					Audio543118_PlaylistManager.EXTRA_FILENAME, 
    					fileName);
    				messageIntent.putExtra(
    					Audio543118_PlaylistManager.EXTRA_PLAYLIST_ID, 
    					playlist.id);
    				localBroadcaster.sendBroadcast(messageIntent);
    			}
    		}
    		else
    		{
    			Intent messageIntent = new Intent();
    			messageIntent.setAction(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status (NOT_FOUND, STALE or ERROR_LOADING) tells receivers why nothing was
    			// loaded.
    			messageIntent.putExtra(
    				Audio543118_PlaylistManager.EXTRA_STATUS, 
    				this.status.name());
    			messageIntent.putExtra(
    				Audio543118_PlaylistManager.EXTRA_FILENAME, 
    				fileName);
    			localBroadcaster.sendBroadcast(messageIntent);
    		}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = Audio543118_PlaylistManager.currentPlaylist;
			
			// nothing to expand without a current playlist
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				
				return;
			}
			
    		Playlist newPlaylist = null;
    		String playlistId = "";
    		int fileNamesId = 0;
    		int titlesId = 0;
    		int descriptionsId = 0;
    		int trackTypesId = 0;
    		boolean saveAfterExpanding = false;
    		String fileName = "";
    		
    		if (playlist != null)
    			playlistId = playlist.id;
    		
    		// get our params
    		fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		fileName = intent.getStringExtra(EXTRA_FILENAME);
    		// Only the empty string skips the save flag; a missing file name gives null, the flag
    		// is still read, and savePlaylist then reports ERROR_SAVING.
    		boolean empty = "".equals(fileName);
    		if (!empty)
    		{
    			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		}
    		
    		// process the data
    		if (cancelled)
    		{
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			
    			broadcastError(null, playlist.id);
    			
    			return;
    		}
    		else
    		if (playlist != null)
    		{
    			Resources resources = getResources();
    			if (resources != null)
    			{
    				playlistExpander = new Playlist.PlaylistExpander(
    					playlist.id,
    					playlist.name);
    				if (playlistExpander != null)
    				{
    					// Four parallel string arrays read from resources feed the expander
    					// together.
    					String[] fileNames = resources.getStringArray(fileNamesId);
    					String[] titles = resources.getStringArray(titlesId);
    					String[] descriptions = resources.getStringArray(descriptionsId);
    					String[] trackTypes = resources.getStringArray(trackTypesId);
    					
    					// The current playlist's index, shuffle mode, position and repeat mode are
    					// carried into the expander before expanding.
    					playlistExpander.currentIndex = playlist.currentIndex;
    					playlistExpander.shuffleMode = playlist.shuffleMode;
    					playlistExpander.currentPosition = playlist.currentPosition;
    					playlistExpander.repeatMode = playlist.repeatMode;
    					newPlaylist = playlistExpander
    						.expand(fileNames, titles, descriptions, trackTypes)
    						.toPlaylist();
    				}
    			}
    		}
    		
    		// stop now if instructed
    		if (playlistExpander != null && playlistExpander.isCancelled())
    		{
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			
    			broadcastError(null, playlistId);
    			
    			return;
    		}
    		
    		if (newPlaylist != null)
    		{
    			setStatus(PlaylistStatus.EXPANDED);
    			
    			// The audio service gets the expanded playlist before currentPlaylist is replaced
    			// and the broadcast goes out.
    			AudioService.playlistExpanded(newPlaylist);
    			
    			if (newPlaylist != null)
    			{
    				Intent messageIntent = new Intent();
    				messageIntent.setAction(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				Audio543118_PlaylistManager.currentPlaylist = newPlaylist;
    				messageIntent.putExtra(
    					Audio543118_PlaylistManager.EXTRA_PLAYLIST_ID, 
    					newPlaylist.id);
    				localBroadcaster.sendBroadcast(messageIntent);
    			}
    			
    			// Saving runs within this same request, so the status moves from EXPANDED to
    			// SAVING and then to SAVED or ERROR_SAVING.
    			if (saveAfterExpanding)
    				savePlaylist(newPlaylist, fileName);
    		}
    		else
    		{
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			
    			broadcastError(null, playlistId);
    		}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
    		// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
    		savePlaylist(Audio543118_PlaylistManager.currentPlaylist, 
    			intent.getStringExtra(Audio543118_PlaylistManager.EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// doesn't do anything but inform the
			// onStartCommand of the intent
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is busy with an earlier request.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// stopSelf leads to onDestroy, which cancels any unfinished expander as well.
				stopSelf();
			}
		}
		
		// The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
