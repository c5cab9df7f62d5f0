/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * volatile field and to private shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can check progress from any ContextWrapper without binding to the service.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which expand and save
 * requests then read, so they end in an error unless a load succeeded or setCurrentPlaylist was
 * called first. Cancel requests are caught in onStartCommand on the main thread, where they flag
 * the running loader or expander and stop the service.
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

public class Radio117157_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;
	/**
	 * The loader of the request in progress; it is volatile because onStartCommand and onDestroy
	 * mark it cancelled from the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader file;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy checks it to leave a save running, and
	 * the broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never reset, so for the rest of this instance's life every
	 * load or expand ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;



	public Radio117157_PlaylistManager () {
		super ("Radio117157_PlaylistManager");
	}
	
	// intent actions
	public static String getActionPrefix () {
		return "com.TordaVik.Radio117157.PlaylistManager.";
	}

	/**
	 * Action names carry the Radio117157 prefix while extras use EXTRA_PREFIX without it, so
	 * senders and receivers must use these exact constants.
	 */
	private static final String ACTION_PREFIX = getActionPrefix
			();

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras
	private static final String EXTRA_PREFIX = "com.TordaVik.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra" +
			".FILENAME";
	// in ms
	private static final String EXTRA_MAX_AGE_IN_MILLISECONDS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra" +
			".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra" +
			".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra" +
			".STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra" +
			".PLAYLIST_ID";

	// preferences
	private static final String PREFS_NAME = "com.TordaVik.Radio117157.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	


	/**
	 * Max age is set to 0, which turns off the staleness check in loadPlaylist so a file of any
	 * age is parsed; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent (Context ctx, String filename) {
		// create the intent
		Intent intent = new Intent (ACTION_LOAD, null, ctx,
				Radio117157_PlaylistManager.class);

		// pass in the filename
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);

		// return it
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
	 * PlaylistStatus.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus (ContextWrapper ctx) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = ctx.getSharedPreferences
				(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String rawStatus = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(rawStatus);
		}

		return readStatus;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// our broadcast sender
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while status is SAVING so a write in progress can finish, but the
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy () {
		// if saving, don't try and cancel yet
		if (status != PlaylistStatus.SAVING) {
			if (file != null) {
				// if we are loading, cancel
				if (file.isPending() || file.isRunning()) {
					file.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	// loads a playlist file
	private Playlist loadPlaylist (String filename, long
			maxAgeInMilliseconds) {
		// time the load started
		long startTime;
		// parsed playlist
		Playlist playlist = null;

		// A new loader replaces any earlier one, so the cancel paths in onStartCommand and
		// onDestroy reach only the current request's loader.
		file = new Playlist.PlaylistLoader();
		if (file == null) {
			return playlist;
		}

		try {
			startTime = System.currentTimeMillis();
			// load the file and parse it
			file.load(this, filename);
			// Parsing happens only when the loader reports neither cancelled nor failed.
			// Otherwise null is returned, with ERROR_LOADING on failure; on cancel the status
			// stays as the caller left it.
			if (!file.isCancelled() && !file.hasFailed()) {
				// Age is the start time minus the loader's timestamp: start 1,000,000 and
				// timestamp 900,000 give 100,000 ms, which is STALE under a 60,000 ms max age. A
				// negative age also counts as stale, and a max age of 0 or less skips the check.
				long loadTime = startTime - file.timestamp;
				if (maxAgeInMilliseconds > 0 &&
						(loadTime < 0 || loadTime > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a file that passes the age check is parsed; AudioService is told before
					// onHandleIntent stores the result as currentPlaylist.
					playlist = file.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// update the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (file.hasFailed()) {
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
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise a
	 * loader wrapping the playlist writes it, ending in SAVED with a PLAYLIST_SAVED broadcast, or
	 * in ERROR_SAVING with an error broadcast on IOException.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader is created so onDestroy, which checks this status, does
		// not cancel it during the write.
		setStatus(PlaylistStatus.SAVING);

		// saves the specified playlist
		file = new Playlist.PlaylistLoader(playlist);
		if (file == null) {
			return;
		}
		try {
			file.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit blocks this worker thread until the write finishes, so the stored status is up to
	 * date when the next step runs.
	 */
	private void saveStatus (String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * All state changes go through here so the field and the stored copy stay the same.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Always carries the current status name, so receivers tell error kinds apart by EXTRA_STATUS;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved (String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * These helpers go by the stored status only, not by whether the service is running.
	 */
	static boolean isExpanding (ContextWrapper ctx) {
		boolean isExpanding = false;
		if (readStatus(ctx) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	static boolean isLoadingOrExpanding (ContextWrapper ctx) {
		boolean yes = false;

		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			yes = true;
		}

		return yes;
	}

	static boolean isSavingOrExpanding (ContextWrapper ctx) {
		boolean yes = false;

		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			yes = true;
		}

		return yes;
	}

	/**
	 * Dispatches on the action; CANCEL and unknown actions do nothing here because cancelling
	 * happens in onStartCommand.
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename check so isLoadingOrExpanding reports true for
			// the whole request.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// max age of the playlist in milliseconds, one day by default
			long maxAgeInMilliseconds = intent.getLongExtra
					(EXTRA_MAX_AGE_IN_MILLISECONDS, 86400000L);

			// fail if we have a bad filename
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);
				return;
			}

			// Cancellation is checked before the null test, so a cancelled load sends an error
			// broadcast with CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
			Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

			// did the loading maybe fail because the task was cancelled?
			if (cancelled || (file != null && file.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason for the null result: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}

			// broadcast that we are done
			if (playlist != null) {
				// currentPlaylist changes only on success, so a failed load leaves the previous
				// playlist for later expand and save requests.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// save the current playlist
				currentPlaylist = playlist;

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				// no playlist defined
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A missing resource id extra gives 0, and getStringArray throws
			// Resources.NotFoundException for it; nothing here catches that.
			int filesResId = intent.getIntExtra
					(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra
					(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra
					(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra
					(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A missing filename extra gives null, which passes this check, so a requested save
			// then fails in savePlaylist with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra
						(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Resources resources = null;

			// A cancel that arrived before expanding started is reported with the original
			// playlist id, and nothing is built.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
				return;
			} else if (playlist != null) {
				resources = getResources();

				if (resources != null) {
					// The expander gets id and name when built and the other metadata through
					// fields, then builds a new playlist from the four parallel resource arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						// load the data out of the resources
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// copy the playlist info into the expander
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.description = playlist.description;
						expander.category = playlist.category;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						// don't store it as the current playlist until the cancellation check
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}

			// did the expanding maybe fail because the task was cancelled?
			if (expander != null && expander.isCancelled()) {
				// An expansion cancelled during expand() throws away its result, so
				// currentPlaylist keeps the unexpanded playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// broadcast that we are done
			if (playlist != null) {
				// EXPANDED is stored before AudioService is told and before any save, which then
				// moves the status on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// update the audio service
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// save the new current playlist (expanded)
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// don't forget to save
				if (saveAfterExpanding) {
					// save the playlist and broadcast errors if necessary
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; a null currentPlaylist or an empty filename ends as
			// ERROR_SAVING with an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// nothing to do here, the cancelled variable is already set
		}
	}

	/**
	 * Runs on the main thread for each start, before the intent is queued, so a cancel can reach a
	 * request that is still running on the worker thread. It sets the flag, marks the current
	 * loader cancelled, cancels the expander and stops the service; the intent is still passed to
	 * super.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		final boolean shouldCancel = intent != null
				&& ACTION_CANCEL.equals(intent.getAction());

		if (!shouldCancel) {
			return super.onStartCommand(intent, flags, startId);
		}

		cancelled = true;

		if (file != null) {
			file.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			expander.cancel();
		}

		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
}
