package com.TordaVik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs playlist loading, expanding and saving in a background thread.
 * Sends broadcast messages when loading or expanding is complete or on error.
 */
public class Radio113956_PlaylistManager extends IntentService
{
	/**
	 * Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker
	 * thread, so it is volatile. The shown code never sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Also written to private shared preferences by setStatus(), so the static is...() helpers can
	 * read it with only a context.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand() marks these as cancelled on the main thread while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a single service instance. LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and setCurrentPlaylist() can set it from outside.
	 */
	private static Playlist currentPlaylist;
	
	
	public Radio113956_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio113956_PlaylistManager");
	}
	
	
	/**
	 * Creates an intent to load a playlist in the background.
	 * This service will send broadcast messages when the playlist is finished loading.
	 * @param context The context.
	 * @param filename The full filepath and filename of the playlist file.
	 * @return The intent to start this service.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Built from the same prefix that onHandleIntent() compares against, so changing
		// getActionPrefix() changes both sides.
		Intent intent = new Intent(Radio113956_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio113956_PlaylistManager.class);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
		
		// Tell the loader not to load the file if it was last modified longer than X milliseconds ago;
		// a value of zero turns the age check off.
		intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Loads the playlist file into memory and builds the playlist.
	 * @param filename The full filepath and filename of the playlist file.
	 * @param maxFileAge The maximum acceptable age of the file in milliseconds.
	 * If the file was modified longer ago than this value, it will not be loaded;
	 * a value of zero turns the age check off.
	 * @return The loaded and built playlist, or null if the playlist file was not found or if any
	 * app-specific error occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAge)
	{
		// Stays null unless build() succeeds, so the caller treats null as "not loaded" and reads
		// the reason from status.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Compare file age to the specified maxFileAge; if the file is too old,
					// do not load it (that is, return):
					long millisSinceFileModified = startTime - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than the start time, also counts
					// as stale. Example: with maxFileAge 86,400,000 and a file modified 25 hours
					// earlier, the age is 90,000,000, so the status is STALE.
					if (maxFileAge > 0 && (millisSinceFileModified < 0 || millisSinceFileModified > maxFileAge))
					{
						// The playlist stays null, so onHandleIntent() broadcasts
						// PLAYLIST_NOT_LOADED with STALE as the status.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to AudioService:
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed() && !playlistLoader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass; the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		
		return playlist;
	}
	
	/**
	 * Gets the status of the service.
	 * @param context The context.
	 * @return the status of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name and the "STATUS" key must match those used in saveStatus().
		SharedPreferences prefs = context.getSharedPreferences("com.TordaVik.Radio113956.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Gets the prefix of the intent actions and broadcasts of this service.
	 * @return The prefix of the action and broadcast names of this service.
	 */
	public static String getActionPrefix()
	{
		return "com.TordaVik.Radio113956.PlaylistManager.";
	}
	
	/**
	 * Lets other components set the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below. Reaching it means a precondition
				// failed or save() threw.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status of the service.
	 * @param status The status.  
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so the static getters see the new status as soon as this
		// returns.
		saveStatus("STATUS", this.status);
	}

	/**
	 * Broadcasts an intent to signal that a playlist has been saved.
	 * @param filename The full filepath and filename of the playlist file.
	 * */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves the specified status to private shared preferences.
	 * @param key The key identifying the status.
	 * @param playStatus The status to save.
	 */
	private void saveStatus(String key, PlaylistStatus playStatus)
	{
		SharedPreferences prefs = getSharedPreferences("com.TordaVik.Radio113956.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, playStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an intent to signal that an error occurred in the service.
	 * @param filename The full filepath and filename of the file that was being loaded, if applicable
	 * for the error that was fired.
	 * @param playlistId The ID of the playlist, if applicable for the error that was fired.
	 * */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is now, so every caller calls setStatus() before
		// broadcastError().
		intent.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
			
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean isBusy = false;
		// Reads the stored status rather than an instance field, so it works without a reference
		// to the service.
		PlaylistStatus playlistStatus = getStatus(context);
		
		if (playlistStatus == PlaylistStatus.EXPANDING)
		{
			isBusy = true;
		}
		
		return isBusy;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean isBusy = false;
		PlaylistStatus playlistStatus = getStatus(context);
		
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)
		{
			isBusy = true;
		}
		
		return isBusy;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean isBusy = false;
		PlaylistStatus playlistStatus = getStatus(context);
		
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)
		{
			isBusy = true;
		}
		
		return isBusy;
	}
	
	/**
	 * Called when the service is first created. 
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The broadcast methods depend on this. IntentService runs onHandleIntent() only after
		// onCreate().
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called before the service is completely destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so a write in progress is not interrupted.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			// Stop the loading process:
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			// Stop the expander process:
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Called when an intent is transmitted to the service using startService(intent).
	 * @param intent The intent; can be one of the following:
	 * 
	 * ACTION LOAD: Loads a playlist file structure into memory using the <code>EXTRA_FILENAME</code> in intent bundle.
	 * ACTION EXPAND: Expands the current playlist using string array resources. Uses the following extras:
	 * <ul><li><code>EXTRA_FILES_RES_ID</code> The resource ID of the track path array.</li>
	 * <li><code>EXTRA_TITLES_RES_ID</code> The resource ID of the track title array.</li>
	 * <li><code>EXTRA_DESCRIPTIONS_RES_ID</code> The resource ID of the track description array.</li>
	 * <li><code>EXTRA_TRACK_TYPES_RES_ID</code> The resource ID of the track type array.</li>
	 * <li><code>EXTRA_FILENAME</code> The full file path and filename to where the file should be saved after expanding.</li>
	 * <li><code>EXTRA_SAVE_AFTER_EXPANDING</code> Whether or not to save the playlist after expanding.</li></ul>
	 * ACTION SAVE: Saves the current playlist in memory into a local data file on disk.
	 * ACTION CANCEL: Cancels all playlist loading and/or expanding.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		Resources resources;
		String[] trackPaths;
		String[] trackTitles;
		String[] trackDescriptions;
		String[] trackTypes;
		int pathsResourceId;
		int titlesId;
		int descriptionsId;
		int trackTypesId;
		
		if (intent != null)
		{
			String action = intent.getAction();
		
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Set before the filename is checked, so isLoadingOrExpanding() reports busy as
				// soon as handling starts.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent. createLoadIntent() always passes
				// 0, which turns the age check off.
				long maxFileAge = intent.getLongExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxFileAge);
				// Cancellation is checked before the result, so a playlist built during a cancel
				// is dropped and currentPlaylist is left unchanged.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Tell any receivers to pick up the new playlist:
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
												
					// Save the new playlist in memory:
					currentPlaylist = playlist;
					
					playlistLoadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
					playlistLoadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
				else
				{
					// Tell any receivers that the playlist failed to load:
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist(), such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why loading failed.
					playlistNotLoadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a concurrent setCurrentPlaylist() cannot change the
				// source partway through.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = sourcePlaylist.id;
				// A missing extra leaves an ID of 0, which getStringArray() rejects with
				// Resources.NotFoundException.
				pathsResourceId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
				// Only an empty filename turns saving off here. A null filename still passes, and
				// savePlaylist() then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if ((resources = getResources()) != null)
				{
					// Create a new expander:
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

					if (playlistExpander != null)
					{
						// Get the string arrays of the track paths, titles, descriptions and types:
						trackPaths = resources.getStringArray(pathsResourceId);
						trackTitles = resources.getStringArray(titlesId);
						trackDescriptions = resources.getStringArray(descriptionsId);
						trackTypes = resources.getStringArray(trackTypesId);
						
						// Pass the top level playlist info to the expander:
						playlistExpander.description = sourcePlaylist.description;
						playlistExpander.author = sourcePlaylist.author;
						playlistExpander.category = sourcePlaylist.category;
						playlistExpander.imageUrl = sourcePlaylist.imageUrl;
						
						// Expand the tracks and build the expanded playlist:
						playlist = playlistExpander.expand(trackPaths, trackTitles, trackDescriptions, trackTypes).build();
					}
				}

				// Cancellation during expansion takes priority over a built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// Hand the expanded playlist to AudioService:
					AudioService.onPlaylistExpanded(playlist);

					// Tell any receivers to pick up the new playlist:
					if (playlist != null)
					{
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Save the new expanded playlist in memory:
						currentPlaylist = playlist;
						
						playlistExpandedIntent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Do nothing; the CANCEL action will come in through onStartCommand() below.
			}
		}
	}
	
	/**
	 * Override to capture commands sent to this service using startService(intent).
	 * @param intent The intent sent to this service.
	 * @param flags Flags for the intent.
	 * @param startId The ID of the request to start the service.
	 * @return The value returned by the superclass implementation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// onStartCommand() runs on the main thread before the intent is queued, so CANCEL
				// takes effect immediately instead of waiting behind the running job.
				cancelled = true;

				// Tell the playlist loader to stop the loading process:
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Tell the playlist expander to stop the expanding process:
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Tell this service to shut down:
				stopSelf();
			}
		}
		
		// The superclass still queues the intent, and onHandleIntent() ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
