/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: load reads a
 * file and checks its age, expand builds a playlist from four string-array resources, and save
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * status helpers. Results go out as local broadcasts whose actions start with the shared action
 * prefix. The last loaded or expanded playlist is kept in a static field. Cancel intents are acted
 * on in onStartCommand, before queuing, so they can flag work already running on the worker.
 */
package com.TordaVik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that can load, expand and save a playlist on a background thread.
 * 
 * The current playlist is also saved here, so that other classes don't have to
 * act as a go-between to access the current playlist.
 * 
 * An intent to this service to load a playlist can be made with createLoadIntent().
 */
public class Shoutcastradio_1604156269_d55a98e0c3_PlaylistManager extends IntentService {

	/**
	 * Key in the private preferences file under which the status enum name is stored.
	 */
	private static final String KEY_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager";

	/**
	 * Request actions matched in onHandleIntent and onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through the local broadcaster; each starts with the string returned
	 * by getActionPrefix().
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by request intents and result broadcasts; they use a shorter prefix than
	 * the actions.
	 */
	private static final String EXTRA_FILENAME = "com.TordaVik.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.TordaVik.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.TordaVik.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.TordaVik.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.TordaVik.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Playlist currently loaded. */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy write cancel state from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status set; the preferences copy is what the static helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true by a cancel intent and checked by the load and expand handlers.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Created in onCreate; every broadcast method needs it to be set first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Shoutcastradio_1604156269_d55a98e0c3_PlaylistManager() {
		// The string passed to super names the IntentService worker thread.
		super("Shoutcastradio_1604156269_d55a98e0c3_PlaylistManager");
	}

	/**
	 * Create an intent to load a playlist.
	 * 
	 * @param context the context
	 * @param filename path to the file to load
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1604156269_d55a98e0c3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, since loadPlaylist compares ages only when
		// maxAgeMillis > 0; without this extra, onHandleIntent would use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the data is stale, the loader failed or was
	 * cancelled, the file is missing, or reading throws; each case except cancellation sets its
	 * own status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		try {
			// The time is taken before load(), so the time spent opening does not count towards
			// the data's age.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with maxAgeMillis 86400000 and a timestamp two days old, data_age is
				// 172800000, which is larger, so the status becomes STALE and null is returned; a
				// timestamp in the future gives a negative age and is stale too.
				long data_age = currentTimeMillis - loader.timestamp;
				if (maxAgeMillis > 0 && (data_age < 0 || data_age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only after the status is FRESH.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Get the stored status of the playlist manager.
	 * @param wrapped context
	 * @return current status
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapped) {
		// Returns UNKNOWN when no status was ever stored; Enum.valueOf throws
		// IllegalArgumentException if the stored name matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapped.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.TordaVik.Shoutcastradio_1604156269_d55a98e0c3.PlaylistManager.";
	}
	
	/**
	 * Set the current playlist for using with getCurrentPlaylist().
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and ends with ERROR_SAVING plus
	 * an error broadcast; a successful save returns early after the SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader with one wrapping the playlist; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Set error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Writes both copies; commit() writes synchronously, so other components reading preferences
	 * see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @return The current playlist being managed, if any.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored preferences, so they need no running service instance, and a
	 * status saved by an earlier run stays until overwritten.
	 */
	static boolean isExpanding(ContextWrapper wrapped) {
		PlaylistStatus status = getStatus(wrapped);
		return (status == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapped) {
		PlaylistStatus status = getStatus(wrapped);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapped) {
		PlaylistStatus status = getStatus(wrapped);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread for one intent at a time, so load, expand and save never
		// overlap within this service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails straight away without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after loading and overrides whatever status
					// loadPlaylist set, even when a playlist was read.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
	
					Intent broadcastIntent = new Intent();
					if (playlist != null) {
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is set before the broadcast so receivers
						// calling getCurrentPlaylist() see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId;
				Playlist playlist = null;
				// Reads the static playlist once into a local, so a concurrent
				// setCurrentPlaylist() cannot change it partway through expanding.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = current.id;
				// Each id must name a string-array resource; Resources.getStringArray throws
				// Resources.NotFoundException otherwise, including for the default 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a filename other than ""; a missing filename
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (current != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(current.id, current.name);
						if (expander != null) {
							String [] files = res.getStringArray(filesResId);
							String [] titles = res.getStringArray(titlesResId);
							String [] descrs = res.getStringArray(descriptionsResId);
							String [] types = res.getStringArray(trackTypesResId);
			                // Metadata is copied from the current playlist onto the expander so
			                // the built playlist keeps it.
			                expander.description = current.description;
			                expander.author = current.author;
			                expander.category = current.category;
			                expander.imageUrl = current.imageUrl;
							playlist = expander.expand(files, titles, descrs, types).build();
						}
					}
				}
					
				// A cancel during expand wins even if a playlist was built; it is discarded and
				// nothing is stored or saved.
				if (expander != null && expander.isCancelled()) {
					playlist = null;
					// Set cancelled error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast and before the static playlist
					// is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the expanded broadcast, moving the status from EXPANDED
					// through SAVING to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					// Set error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before savePlaylist runs so isSavingOrExpanding reports true
				// while the work is queued on this thread.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist holds; a null one ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel running tasks and stop the service
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		// The superclass call queues the intent for onHandleIntent and returns the service's
		// restart mode.
		return super.onStartCommand(intent, flags, startId);
	}
}
