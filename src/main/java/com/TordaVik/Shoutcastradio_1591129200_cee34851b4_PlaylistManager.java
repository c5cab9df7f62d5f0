/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the operation by the intent's action string. Each step records its progress through
 * setStatus, which also writes it to a private SharedPreferences file, so the static getStatus,
 * isLoading, isBusy and isExpanding can read it from any context. Results go out as local
 * broadcasts. The loaded or expanded playlist is kept in the static currentPlaylist, which expand
 * and save read, so a load or setCurrentPlaylist must come first. A cancel intent is handled in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the live loader or
 * expander.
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

/** Loads, expands and saves the playlist on the IntentService worker thread */
public class Shoutcastradio_1591129200_cee34851b4_PlaylistManager extends IntentService {
	
	/**
	 * Request actions that onHandleIntent dispatches on; the cancel action is acted on in
	 * onStartCommand instead.
	 */
	private static final String LOAD_PLAYLIST_ACTION = 	getActionPrefix() + "action.LOAD";
	private static final String SAVE_PLAYLIST_ACTION = 	getActionPrefix() + "action.SAVE";
	private static final String EXPAND_PLAYLIST_ACTION = getActionPrefix() + "action.EXPAND";
	private static final String CANCEL_TASK_ACTION =    getActionPrefix() + "action.CANCEL";

	/**
	 * Result actions, sent through LocalBroadcastManager, so only receivers registered inside this
	 * app's process get them.
	 */
	private static final String PLAYLIST_LOADED_ACTION = 		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = 	getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = 		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = 		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = 					getActionPrefix() + "broadcast.ERROR";
 
	private static final String FILENAME_EXTRA = 			"com.TordaVik.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA = 		"com.TordaVik.PlaylistManager.extra.PLAYLIST_ID";
	private static final String MAX_AGE_EXTRA = 			"com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA= "com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA=               "com.TordaVik.PlaylistManager.extra.STATUS";

	/**
	 * These extras carry resource ids of string arrays, not the strings themselves; the expand
	 * branch reads them with getIntExtra defaulting to 0.
	 */
	private static final String FILESURLS_EXTRA = 			"com.TordaVik.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_EXTRA=  				"com.TordaVik.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_EXTRA =		"com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACKTYPES_EXTRA =			"com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these objects
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request in onStartCommand and never cleared in this class.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives a single service instance; expand and save read it, and load and
	 * expand replace it.
	 */
	private static 	Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Shoutcastradio_1591129200_cee34851b4_PlaylistManager() {
		super(Shoutcastradio_1591129200_cee34851b4_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist; a load intent
	 * without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, ctx, Shoutcastradio_1591129200_cee34851b4_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, playlistFilename);
		loadIntent.putExtra(MAX_AGE_EXTRA, 0L);
		return loadIntent;	
	}

	/**
	 * Loads the playlist from the given file; returns null if it is stale, missing or unreadable
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (loader != null) {
			try {
				// The clock is read before loading so the age is measured from when the request
				// began.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// If the loader was cancelled without failing, neither branch runs: the status
				// stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = currentTimeMillis - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
					// age exceeds the limit, so the result is STALE and null. A negative age,
					// meaning a timestamp in the future, is stale as well.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) { 
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					p = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(p);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, so receivers can tell it apart
				// from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences mPrefs = ctx.getSharedPreferences("com.TordaVik.Shoutcastradio_1591129200_cee34851b4.PlaylistManager", Context.MODE_PRIVATE);
		if (mPrefs != null) {
			if (mPrefs.contains("STATUS")) {
				String status = mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				loadedStatus = PlaylistStatus.valueOf(status);
			}
		}
		return loadedStatus;
	}
	
	public static String getActionPrefix() {
		return "com.TordaVik.Shoutcastradio_1591129200_cee34851b4.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Saves the provided Playlist to persistent storage
	 */
	private void savePlaylist(Playlist pl, String playlistFilename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (pl != null  &&  playlistFilename != null  && !"".equals(playlistFilename) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	/**
	 * Updates the in-memory field and the preference together, so the static status queries see
	 * the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);			
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {

		SharedPreferences mPrefs = getSharedPreferences("com.TordaVik.Shoutcastradio_1591129200_cee34851b4.PlaylistManager", Context.MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor ed = mPrefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				ed.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);			
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed; the filename and id are added only
		// when they are non-null.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (playlistFilename != null)
			intent.putExtra(FILENAME_EXTRA, playlistFilename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/** Returns the currently loaded Playlist, or null if none was loaded */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well as busy.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

    @Override
    public void onDestroy() {
    	// A save in progress keeps its loader running, so the write is not cancelled when the
    	// service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
				
				final long DAY_MILLIS = 24*60*60*1000;
				// Missing extra means a one-day limit; createLoadIntent passes 0 instead, which
				// means no limit.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, DAY_MILLIS);
				if (playlistFilename != null  && !"".equals(playlistFilename)) {
					Playlist pl = loadPlaylist(playlistFilename, maxAgeMillis);
					// Cancellation is checked after loading: the cancel flag, or a cancelled
					// loader or expander, turns even a successful load into CANCELLED_LOADING.
					if (!cancelled 
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);			
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a load that succeeded and
								// was not cancelled.
								currentPlaylist = pl;
								broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, pl.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);			
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
							
				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					String playlistId = pl.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					int filesUrlsId = intent.getIntExtra(FILESURLS_EXTRA, 0);
					int titlesId = intent.getIntExtra(TITLES_EXTRA, 0);
					int descriptionsId = intent.getIntExtra(DESCRIPTIONS_EXTRA, 0);
					int trackTypesId = intent.getIntExtra(TRACKTYPES_EXTRA, 0);
					String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs the extra set to true and a filename that is not empty. A null
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist eap = null;
					// A cancel that arrived before expansion started ends the request without
					// touching resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The expander is seeded with the current playlist's metadata before
							// expand receives the resource arrays.
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								String[] filesUrls = res.getStringArray(filesUrlsId); 
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expander.imageUrl = pl.imageUrl;
								expander.description = pl.description;
								expander.author = pl.author;
								expander.category = pl.category;
								eap = expander.expand(filesUrls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during expansion takes precedence over any result it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (eap != null) {
						setStatus(PlaylistStatus.EXPANDED);					
						// AudioService receives the expanded playlist before the broadcast goes
						// out and before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(eap);
						if (eap != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);			
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = eap;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, eap.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(eap, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				// Set here as well as in savePlaylist, so even invalid arguments briefly show
				// SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = currentPlaylist;
				String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(pl, playlistFilename);
			} else if (CANCEL_TASK_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while the worker is busy, so cancellation
		// reaches a load or expansion in progress. The cancel intent is still passed to super, and
		// onHandleIntent ignores it when it comes up.
		if (intent != null && CANCEL_TASK_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
