/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * the intent action picks the branch in onHandleIntent. Each outcome is stored as a PlaylistStatus
 * in a volatile field and in shared preferences, so other components can poll it through
 * readStatus and its helpers. Each outcome is also announced with a local broadcast. A loaded or
 * expanded playlist goes into a static field, which the broadcast helpers set just before sending,
 * and AudioService is told of it directly. A cancel intent is caught in onStartCommand on the main
 * thread, where it sets the cancelled flag and cancels the active loader or expander; the worker
 * checks these after its work returns.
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

public class Shoutcastradio_1579123121_43515a26f7_PlaylistManager extends
		IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it to
	 * receivers.
	 */
	private static final String ACTION_PREFIX = "com.TordaVik.Shoutcastradio_1579123121_43515a26f7.PlaylistManager.";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Preferences file where setStatus stores the status; readStatus must open the same name to
	 * see it.
	 */
	static final String PREFS_NAME = "com.TordaVik.Shoutcastradio_1579123121_43515a26f7.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	public static final String ERROR_BROADCAST = ACTION_PREFIX
			+ "broadcast.ERROR";

	// Extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.TordaVik.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the last status set by setStatus; broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before either runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives the service instance; EXPAND and SAVE both work on whatever it holds
	 * when their intent is handled.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the loader of the latest load or save so that onStartCommand and onDestroy, on the
	 * main thread, can cancel it while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A cancel intent sets this on the main thread; the worker thread checks it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;

	public Shoutcastradio_1579123121_43515a26f7_PlaylistManager() {
		super("Shoutcastradio_1579123121_43515a26f7_PlaylistManager");

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not cancelled, so a save in progress runs to its
		// end; a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && fileLoader != null
				&& (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1579123121_43515a26f7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load built here
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before they would be queued
		// behind the work in progress.
		if (intent != null
				&& Shoutcastradio_1579123121_43515a26f7_PlaylistManager.ACTION_CANCEL
						.equals(intent.getAction())) {
			// The cancel intent is still passed to super below, but onHandleIntent has no branch
			// for it, so it does nothing once dequeued.
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
		Playlist newPlaylist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				long now = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				if (!fileLoader.isCancelled()
						&& !fileLoader.hasFailed()) {
					// Example: now 10000, timestamp 4000 and max age 5000 give age 6000, which is
					// over 5000, so the status is STALE and null is returned. A negative age, with
					// a timestamp ahead of now, is also stale, and a max age of 0 or less skips
					// the check.
					long fileAge = (now - fileLoader.timestamp);
					if (maxAgeInMilliseconds > 0
							&& (fileAge < 0 || fileAge > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before the caller decides
						// whether to broadcast it.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		// A null playlist or a null or empty name fails without touching any file, and the error
		// broadcast carries ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			// onDestroy checks for SAVING, so the loader created next is not cancelled mid-save.
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a readStatus call from another component sees each
		// change at once.
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
				0);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name; saveStatus only writes name() values.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is 86400000 ms, one day; buildLoadIntent passes 0
				// instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation takes precedence over the result, because onStartCommand can
					// set it at any moment; a playlist that was read anyway is neither broadcast
					// nor made current.
					if (cancelled
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
							// The broadcast carries the status set by loadPlaylist, such as STALE
							// or NOT_FOUND, so receivers can tell why no playlist came back.
							Intent notificationIntent = new Intent();
							notificationIntent
									.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							notificationIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							notificationIntent.putExtra(EXTRA_STATUS,
									status.name());
							notificationIntent.putExtra(EXTRA_FILENAME,
									fileName);
							broadcastManager.sendBroadcast(notificationIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist set by an earlier load or expand; without one
				// the request ends as ERROR_EXPANDING with no playlist id.
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing name passes the empty-string test, so saving can still be
					// requested; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								// Each resource id extra must name a string array; getStringArray
								// throws Resources.NotFoundException for the default 0 or any
								// other id that does not.
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// Only the id and name go through the constructor, so the rest of
								// the metadata is copied here before expand and build.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel that arrives during expand is reported as CANCELLED_EXPANDING even
					// if a playlist was built; that playlist is then not made current or passed
					// on.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// The status comes first, then AudioService, then the broadcast, which
						// makes the expanded playlist current; the save uses expandedPlaylist
						// directly.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before savePlaylist checks its input, which may replace it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before sending, so a receiver that calls
			// getCurrentPlaylist gets this one.
			Shoutcastradio_1579123121_43515a26f7_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The order matches the loaded case: the playlist is made current first, then the
			// broadcast goes out with its id.
			Shoutcastradio_1579123121_43515a26f7_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
