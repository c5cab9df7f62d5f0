/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * Load reads a saved file through PlaylistLoader and rejects it if too old. Expand builds a full
 * playlist from string-array resources plus the current playlist's metadata through
 * PlaylistExpander, then optionally saves it. Save writes the current playlist. The current
 * playlist sits in a static field that load and expand replace. Every status change is also
 * persisted to shared preferences, where the static is* helpers read it. Cancel intents act in
 * onStartCommand on the main thread and set flags that the worker checks after each step.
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

public class Radio121887_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.TordaVik.Radio121887.PlaylistManager.";

	private static final String KEY_PREFIX = "com.TordaVik.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Outgoing broadcasts share ACTION_PREFIX with the incoming commands and differ only in the
	 * broadcast. segment, so a receiver can use getActionPrefix to match them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PREFERENCES_KEY = "com.TordaVik.Radio121887.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static so it outlives one service instance: the service stops once its queue drains, and a
	 * later expand or save reads whatever the last load or expand stored here.
	 */
	private static Playlist sCurrentPlaylist = null;

	/**
	 * volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * In-memory copy of the last status; setStatus also persists it so readers without a service
	 * instance see the same value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Radio121887_PlaylistManager() {
		super("Radio121887_PlaylistManager");
	}

	/**
	 * Builds a load request that disables the age check; without the extra, onHandleIntent falls
	 * back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent result = new Intent(ACTION_LOAD, null, context,
				Radio121887_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // i.e. never stale.
		return result;
	}

	/**
	 * Returns the loaded playlist, or null with a status explaining why. If the loader reports
	 * cancelled without failing, no status is set here and the caller's cancel check takes over.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long maxAgeMillis) {
		Playlist playlistData = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Sampled before load, so the age is measured from when the request started rather
				// than after the disk read.
				final long now = System.currentTimeMillis(); // milliseconds
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long age = now - playlistStore.timestamp;
					if (maxAgeMillis > 0) {// maxAgeMillis <= 0 => never stale.
						// Example: with maxAgeMillis 86400000 and a file stamped two days ago, age
						// is 172800000, which is greater, so the result is STALE and null. A
						// timestamp in the future gives a negative age and is treated the same
						// way.
						if (age < 0 || age > maxAgeMillis) { // playlist is too
																// old
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlistData = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH); // saved playlist may be
														// stale but it is not
														// too stale
					AudioService.onPlaylistLoaded(playlistData);
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistData;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise it converts the stored name
	 * back to the enum.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			final String value = settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that names no constant;
			// saveStatus only ever writes name() values.
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist mPlaylistData) {
		sCurrentPlaylist = mPlaylistData;
	}

	/**
	 * Writes the playlist and sends PLAYLIST_SAVED on success. A null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only on bad arguments or an IOException, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates the field before persisting it, so broadcastError, which reads the field, carries
	 * the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_KEY,
				Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit blocks until the value is written, so a static reader called right after
				// sees the new status.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the only cause a receiver gets. Every caller therefore calls setStatus
	 * just before this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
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

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a pending or running loader cancelled unless a save is in progress, and cancels a
		// running or pending expander, before the service is torn down.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isPending() || playlistStore
						.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isRunning() || playlistBuilder
						.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @param intent
	 *            The value passed to {@link Context#startService(Intent)}. This may be
	 *            null if the service is being restarted after its process has
	 *            gone away; see {@link android.app.Service#onStartCommand} for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored; an unknown action falls through every branch and does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 × 60 × 60 × 1000) applies only when the sender
				// omitted the extra; createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L); // one day
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loading, because a cancel can arrive on the main thread while
					// load is blocked on I/O.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver calling getCurrentPlaylist sees
							// the same playlist the broadcast names.
							sCurrentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells receivers why loading failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a cancel that the check above missed.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs a playlist already left by a load or expand; without one it
				// reports ERROR_EXPANDING with no id.
				final Playlist basicsData = sCurrentPlaylist; 
				if (basicsData != null) { 
					String playlistId = basicsData.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so it still passes this test;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveData = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicsData.id);
						return;
					} else if (basicsData != null) {
						// All four resource ids must be real string arrays, because the extras
						// default to 0, which is not a valid resource id, and getStringArray
						// throws for it.
						final Resources res = getResources();
						if (res != null) {
							this.playlistBuilder = new Playlist.PlaylistExpander(
									basicsData.id, basicsData.name);
							if (this.playlistBuilder != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander builder = this.playlistBuilder;
								builder.author = basicsData.author;
								builder.category = basicsData.category;
								builder.description = basicsData.description;
								builder.imageUrl = basicsData.imageUrl;
								playlist = builder
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// The expander may be cancelled mid-expand from onStartCommand, so this check
					// runs before any result is published.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the basic playlist with the expanded one before
							// broadcasting, so later saves and expands use the full version.
							sCurrentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveData) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sCurrentPlaylist holds at the moment this intent is handled;
				// savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				final Playlist data = sCurrentPlaylist;
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(data, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy; the cancel intent still passes to super.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Asks the service to stop; onDestroy then repeats the cancellation for anything still
			// pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
