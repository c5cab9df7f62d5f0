/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expansion code or savePlaylist. Each records its progress with setStatus,
 * which also persists the status to private preferences, so the static queries such as isLoading
 * can read it from any context. The last loaded or expanded playlist is kept in a static field
 * read by getLoadedPlaylist. Cancel intents are acted on in onStartCommand, on the calling thread,
 * so they can reach work already running on the worker thread.
 */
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

public class Radio113769_PlaylistManager extends IntentService
{
	// Constants.
	static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this process
	 * that are registered with that manager get them.
	 */
	static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra keys shared by the request intents and the broadcasts sent back.
	 */
	static final String FILENAME = "com.TordaVik.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE = "com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS = "com.TordaVik.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID = "com.TordaVik.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES = "com.TordaVik.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES = "com.TordaVik.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES = "com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TYPES_RES = "com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANSION = "com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; used when a load intent carries no MAX_AGE
	 * extra.
	 */
	static final long DEFAULT_MAX_CACHE_AGE = 24 * 60 * 60 * 1000;

	/**
	 * Name of the private preferences file holding the persisted status; readStatus and
	 * storeStatus must use the same name.
	 */
	private static final String PREFS = "com.TordaVik.Radio113769.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// Members.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced on each load and each save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so it outlives this service instance and is visible to getLoadedPlaylist; set by
	 * broadcastLoaded, broadcastExpanded and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set by a cancel request in onStartCommand and checked by the load and expand paths on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public Radio113769_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio113769_PlaylistManager");
	}

	// Factory method for creating an intent to load a playlist.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio113769_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);

		// A max age of zero disables the age check.
		intent.putExtra(MAX_AGE, 0L);

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast method depends on this being set before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Called when the Intent arrives.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (LOAD_ACTION.equals(action))
			{
				// Persisted before any work, so isLoading reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME);
				// Intents from createLoadIntent carry 0 and skip the age check; an intent without
				// the extra gets the 24-hour default.
				long maxCacheAge = intent.getLongExtra(MAX_AGE, DEFAULT_MAX_CACHE_AGE);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxCacheAge);
					// Cancellation is tested before the result, so a load cancelled after it
					// finished is still reported as an error with CANCELLED_LOADING.
					if ((cancelled) || 
						((playlistStorage != null) && (playlistStorage.isCancelled())) ||
						((playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastLoaded(filename, playlist);
					}
					else
					{
						// A null result covers stale, missing and failed files; the STATUS extra
						// set by loadPlaylist tells them apart.
						broadcastNotLoaded(filename);
					}
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// Expansion works on the playlist kept from the last load or expansion; with none,
				// the outer else reports ERROR_EXPANDING.
				Playlist base = loadedPlaylist;
				if (base != null)
				{
					String baseId = base.id;
					int nameListId = intent.getIntExtra(TITLES_RES, 0);
					int filesId = intent.getIntExtra(FILES_RES, 0);
					int descriptionListId = intent.getIntExtra(DESCRIPTIONS_RES, 0);
					int typesId = intent.getIntExtra(TYPES_RES, 0);
					String filename = intent.getStringExtra(FILENAME);
					// True only when the extra asks for it and filename is not empty; savePlaylist
					// itself answers a null name with an error broadcast.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANSION, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					else if (base != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so a cancel from onStartCommand can reach the
							// expander while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(base.id, base.name);
							if (playlistExpander != null)
							{
								// The arrays are passed to expand in the order files, names,
								// descriptions, types, which differs from the order they are read
								// here.
								String[] trackNames = resources.getStringArray(nameListId);
								String[] trackFiles = resources.getStringArray(filesId);
								String[] trackDescriptions = resources.getStringArray(descriptionListId);
								String[] trackTypesString = resources.getStringArray(typesId);
								playlistExpander.description = base.description;
								playlistExpander.imageUrl = base.imageUrl;
								playlistExpander.category = base.category;
								playlistExpander.author = base.author;

								expandedPlaylist = playlistExpander.expand(trackFiles, 
																		   trackNames, 
																		   trackDescriptions, 
																		   trackTypesString).build();
							}
						}
					}
					
					// Checked after build so a cancel arriving during expand takes precedence
					// over the result.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; broadcastExpanded then sets the static
						// playlist before sending, so receivers see both updated.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);

						if (saveAfterExpanding)
						{
							// savePlaylist will broadcast saved or error.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				// Saves whatever the static field holds; a null playlist or empty filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	// Called when Intent arrives.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action))
			{
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread, so these flags are how a running load or expansion learns of the
				// cancel.
				cancelled = true;
				if (playlistStorage != null)
				{
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Requests that the service stop, which leads to onDestroy.
				stopSelf();
			}
		}

		// The cancel intent is still handed to super and queued; onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	// Attempts to load the specified playlist.
	private Playlist loadPlaylist(String filename, long maxCacheAge)
	{
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null)
		{
			try
			{
				// Taken before loading, so the time the load takes is not counted in the age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if ((!playlistStorage.isCancelled()) && (!playlistStorage.hasFailed()))
				{
					long age = now - playlistStorage.timestamp;
					// A non-positive max age accepts any timestamp; otherwise the age must lie in
					// 0..maxCacheAge. With the 24-hour default, a file stamped 25 hours earlier
					// gives STALE and a null playlist, and a timestamp in the future gives a
					// negative age and is also STALE.
					if ((maxCacheAge <= 0) || ((age >= 0) && (age <= maxCacheAge)))
					{
						playlist = playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent broadcasts the
						// result.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStorage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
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
	
	// Attempts to save the specified playlist using the specified filename.
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean succeeded = false;

		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets a cancel reach the save loader; onDestroy leaves it alone
			// while the status is SAVING.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage != null)
			{
				try
				{
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					succeeded = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Covers a null playlist, a null or empty filename and a failed save alike.
		if (!succeeded)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Updates playlist manager status.
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Every change is also written to preferences, so the static queries read the latest state
		// from any context.
		storeStatus(STATUS_KEY, status);
	}

	// Reads and returns the playlist manager status.
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_KEY)))
		{
			String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	// Broadcast notification that a playlist has been loaded, providing the playlist filename and id.
	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so a receiver calling getLoadedPlaylist gets this playlist.
			loadedPlaylist = playlist;
			intent.putExtra(FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	// Broadcast notification that a playlist has not been loaded, providing the status and playlist filename.
	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND.
		intent.putExtra(STATUS, status.name());
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	// Broacast notification that the specified playlist has been saved successfully.
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	// Broadcast notification that a playlist has been expanded, providing the expanded playlist's id.
	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	// Broadcast notification that loading, expansion or saving has failed or been cancelled, providing
	// the filename or playlist id concerned.
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS names the failure; filename and id are added only when known, so receivers must
		// allow either to be missing.
		intent.putExtra(STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	// Sets the status value of a key in the preferences.
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, unlike apply, so the status is stored before the
				// caller continues.
				editor.commit();
			}
		}
	}

	// Returns the currently loaded playlist.
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	// Indicates if the loader is loading or expanding a Playlist.
	static boolean isLoading(ContextWrapper context)
	{
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		// Reads the persisted status rather than the instance field; EXPANDING counts as loading
		// too.
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			loading = true;
		}

		return loading;
	}

	// Indicates if the loader is saving or expanding a Playlist.
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean saveOrExpand = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			saveOrExpand = true;
		}

		return saveOrExpand;
	}

	// Indicates if the loader is expanding a Playlist.
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}

		return expanding;
	}
	
	// Gets the action prefix.
	public static String getActionPrefix()
	{
		return "com.TordaVik.Radio113769.PlaylistManager.";
	}

	// Sets the loaded playlist.
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Radio113769_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistStorage != null) &&
			((playlistStorage.isPending()) ||
			 (playlistStorage.isRunning())))
		{
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) &&
			((playlistExpander.isPending()) ||
			 (playlistExpander.isRunning())))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
}
