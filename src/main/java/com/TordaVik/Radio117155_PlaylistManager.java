package com.TordaVik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous requests to load,
 * save and expand a series of playlists.
 */
public class Radio117155_PlaylistManager extends IntentService {
	
	private static final String ACTION_BASE = "com.TordaVik.Radio117155.";
	private static final String EXTRA_BASE = "com.TordaVik.";
	private static final String PREFS_NAME = "PlaylistManager";
	/**
	 * This is static so it outlives each service instance; the service can be destroyed between
	 * intents, and a later EXPAND or SAVE still reads the playlist loaded earlier.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand when a CANCEL arrives; LOAD and EXPAND check it on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	
	private static final String ACTION_LOAD = ACTION_BASE + PREFS_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + PREFS_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + PREFS_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + PREFS_NAME + ".action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BASE + PREFS_NAME + ".broadcast.ERROR";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + PREFS_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + PREFS_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + PREFS_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + PREFS_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_BASE + PREFS_NAME + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + PREFS_NAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + PREFS_NAME + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + PREFS_NAME + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + PREFS_NAME + ".extra.PLAYLIST_ID";
	
	/**
	 * Status is kept in shared preferences so the static readers can query it from any component
	 * with a context, even when no service instance exists; a status left from an earlier run is
	 * returned too.
	 */
	private static final String STATUS_SETTING_NAME = "STATUS";

	/** Creates an IntentService. */
	public Radio117155_PlaylistManager()
	{
		super("Radio117155_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		// Gives "com.TordaVik.Radio117155.PlaylistManager.", the common start of every
		// action and broadcast name here.
		return ACTION_BASE + PREFS_NAME + ".";
	}
	
	/** Reads and returns the current status of the playlist manager from shared preferences */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(ACTION_BASE + PREFS_NAME, MODE_PRIVATE);
		
		if(settings!= null)
		{
			if (settings.contains(STATUS_SETTING_NAME) == true)
			{
				String statusString = settings.getString(STATUS_SETTING_NAME, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name, so renaming an enum constant breaks reading a status
				// already saved.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
        // An explicit component means this intent is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio117155_PlaylistManager.class);
      	   // set the name of the playlist to load
      	intent.putExtra(EXTRA_FILENAME, filename);
      	// specify zero to ensure that the playlist is always loaded. If we really wanted to have the operation work only if
      	// the playlist hadn't become stale, we could leave this out and it would default to 24 hours.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
	}

	/** Loads an on-device playlist; runs on the service's worker thread */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Stored in the field rather than a local so cancel requests from onStartCommand and
		// onDestroy can reach it while load() runs.
		playlistLoader = new Playlist.PlaylistLoader();
			
		if (playlistLoader != null)
		{
			try
			{
				long currentTimeMillis = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);

				// If load() reports a cancel without throwing, null is returned and the status
				// stays as the caller set it; a reported error sets ERROR_LOADING.
				if ((playlistLoader.isCancelled() == false) && (playlistLoader.hasFailed() == false))
				{
					// Age is measured from the time taken before load(), so time spent opening is
					// not counted; a timestamp 1,000 ms old against the default 86,400,000 ms
					// limit counts as fresh.
					long ageMillis = currentTimeMillis - playlistLoader.timestamp;

					// A max age of zero or less skips the staleness check; createLoadIntent relies
					// on this by passing 0.
					if (maxAgeMillis > 0)
					{
						// A negative age means the timestamp is in the future, which is also
						// treated as stale.
						if ((ageMillis < 0) || (ageMillis > maxAgeMillis))
						{
							setStatus(PlaylistStatus.STALE);
							// Returns null with status STALE; the caller then broadcasts
							// PLAYLIST_NOT_LOADED carrying that status.
							return playlist;
						}
					}
					
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed() == true)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
    /** Returns the playlist that is currently being used by the application */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /** Sets the current playlist that is being used by the application */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
	
	/** Saves the passed playlist object to the specified file; runs on the service's worker thread */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// No playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
		// broadcast; nothing is written.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy can see it; onDestroy does not cancel the loader while
		// status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		try
		{
			if (playlistLoader != null)
				playlistLoader.save(this, filename);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * commit() is synchronous, so the status is stored before the worker thread goes on.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(ACTION_BASE + PREFS_NAME, MODE_PRIVATE);
		
		if(settings!= null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the in-memory field and the stored copy in step; every status change goes through
	 * here.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_SETTING_NAME, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status current at the call, so setStatus must run before
		// broadcastError, as every caller here does.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// broadcastManager is only set here, so the broadcast helpers depend on onCreate having
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// a save in progress is not interrupted
		
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
        {
        	// provide hint asynchronously to the loader object that a cancel has been requested
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCEL_REQUESTED;
        }
        
        // The expander is cancelled whenever it is pending or running, with no exception for a
        // save in progress.
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
        {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first, so even a rejected request replaces the previous status
				// with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 86400 * 1000 = 86,400,000 ms, 24 hours; the long casts
				// keep the product in long arithmetic.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)86400 * (long)1000);
				
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Any of the three cancel signals wins over a loaded playlist, which is then not
				// made current.
				if ((cancelled == true) || ((playlistLoader != null) && (playlistLoader.isCancelled() == true)) ||
					((playlistExpander != null) && (playlistExpander.isCancelled() == true)))
				{
					// loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast, so receivers calling
						// getCurrentPlaylist see it.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);					
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					
					// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an id that does not exist, so all four ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when requested and the filename is not empty;
					// savePlaylist still rejects a null filename.
					boolean saveAfterExpanding = (("".equals(filename) == false) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// The expander takes the current playlist's id, name and metadata, so
							// the expanded playlist keeps its identity and gains the tracks from
							// resources.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (playlistExpander != null)
							{
								String[] mediaFiles = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.imageUrl = playlist.imageUrl;

								expandedPlaylist = playlistExpander.expand(mediaFiles, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that reached the expander is checked before the result, and returns
					// without making it current or saving it.
					if ((playlistExpander != null) && (playlistExpander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding == true)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is stored before the current playlist is read, so isSavingOrExpanding
				// reports true from this point.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(
					playlist,
					filename
					);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancel requests are handled in onStartCommand
			}
		}
	}
	
	/** Handles cancel requests as soon as they arrive, before queued work runs */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, before any queued
		// onHandleIntent call, so a cancel reaches the loader and expander while earlier work is
		// still running on the worker thread.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			// set a flag so if we are in the middle of starting a new load, loading will not be performed once
			// the current load operation is finished.
			cancelled = true;
			
            if (playlistLoader != null)
            {
                // provide hint asynchronously to the loading method that a cancel has been requested
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCEL_REQUESTED;
            }
            
            if (playlistExpander != null)
            {
                // provide hint asynchronously to the expanding method that a cancel has been requested
                playlistExpander.cancel();
            }
			
			// stopSelf() without a start id stops the service whatever requests are still queued,
			// and onDestroy then sends the cancel signals as well.
			stopSelf();
		}

		// The CANCEL intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
