/*
 * Runs playlist jobs on a background worker: it loads a JSON playlist file, expands the currently
 * loaded playlist from four string-array resources, and saves it back to a file. Requests arrive
 * as intents that onHandleIntent handles one at a time. A cancel intent acts at once in
 * onStartCommand through the volatile loader, expander and cancelled fields. Every step records a
 * PlaylistStatus both in memory and in shared preferences, and the static is...() queries read
 * that stored value from other components. Results reach listeners as local broadcasts, and the
 * static loadedPlaylist carries the current playlist from a load to a later expand or save.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio121888_PlaylistManager extends IntentService {
	/**
	 * Every ACTION_ constant below starts with this prefix, and getActionPrefix hands the prefix
	 * out to callers.
	 */
	private static final String ACTION_PREFIX
			= "com.TordaVik.Radio121888.PlaylistManager.";
	private static final String ACTION_LOAD
			= "com.TordaVik.Radio121888.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND
			= "com.TordaVik.Radio121888.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE
			= "com.TordaVik.Radio121888.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL
			= "com.TordaVik.Radio121888.PlaylistManager.action.CANCEL";

	/**
	 * These are the broadcast actions that listeners register for. NOT_LOADED and ERROR also carry
	 * the status name, so a receiver can tell why the job ended.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED
			= "com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
			= "com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
			= "com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED
			= "com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR
			= "com.TordaVik.Radio121888.PlaylistManager.broadcast.ERROR";

	/**
	 * This is the preferences file and key under which setStatus stores the status name, so
	 * getStatus can read it from any context without reaching this service instance.
	 */
	private static final String PREFS_NAME = "com.TordaVik.Radio121888.PlaylistManager";
	private static final String STATUS = "STATUS";

	// Defaults to 24 hours
	private final static long MILLISECS_IN_DAY = (long)(24 * 60 * 60 * 1000);

    // Extra keys used in the intents this service receives and broadcasts
    private static final String EXTRA_FILENAME =
            "com.TordaVik.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.TordaVik.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.TordaVik.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.TordaVik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.TordaVik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent, a
     * LOAD uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This flag is only honoured when expansion produced a playlist and EXTRA_FILENAME is not
     * empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every instance of the service shares this field, and callers reach it through
	 * getLoadedPlaylist and setLoadedPlaylist. EXPAND and SAVE work on whatever it holds, so a
	 * load or setLoadedPlaylist must have filled it first.
	 */
	private static Playlist loadedPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The worker thread writes these fields, while onStartCommand and onDestroy read or cancel
     * them on the main thread, hence volatile. The loader field serves both reading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is the in-memory copy of the last status. broadcastError and the not-loaded broadcast
     * send it, and onDestroy checks it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL intent sets this flag, it stays set for the rest of this instance, so any
     * later LOAD or EXPAND handled by the instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String jsonFilename) {
        Intent intent = new Intent(ACTION_LOAD);
        // setClass makes the intent explicit, so it can only start this service.
        intent.setClass(context, Radio121888_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, jsonFilename);
        // A max age of 0 makes loadPlaylist skip the age check, so any file that reads without
        // error is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

	public Radio121888_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio121888_PlaylistManager");
	}

    /**
     * Returns a playlist only when the file was read and not too old, in which case the status
     * becomes FRESH. Otherwise it returns null. STALE, NOT_FOUND or ERROR_LOADING tell the cases
     * apart, and a cancelled read leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(
            String jsonFilename,
            long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return null;

        try {
            // The clock is read before the load, so the age compares the request's start time with
            // loader.timestamp as it stands after load returns.
            long now = System.currentTimeMillis();
            loader.load(this, jsonFilename);

            // hasFailed is tested again inside the branch, so a load that is both failed and
            // cancelled is still recorded as ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long playlistAge = now - loader.timestamp;

            // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
            // age is 90,000,000, which is over the limit, so the result is STALE. A timestamp in
            // the future gives a negative age and is also STALE. A maxAgeMillis of 0 skips both
            // tests.
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent runs its cancel check
            // and sends any broadcast.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * With no stored value, this returns UNKNOWN. A stored name must match a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPref =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statusPref != null && statusPref.contains(STATUS))
            result = PlaylistStatus.valueOf(statusPref.getString(
                            STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        return result;
    }
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    /**
     * Other components use this to replace the playlist that the next EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
     * broadcast carrying the filename. Otherwise the playlist is wrapped in a new loader and
     * written, ending in SAVED plus a saved broadcast, or in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String jsonFilename) {
        if (playlist == null || jsonFilename == null || "".equals(jsonFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(jsonFilename, null);
            return;
        }
        // SAVING is stored before the write, so isSavingOrExpanding stays true for the whole write
        // and onDestroy leaves the loader alone meanwhile.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try {
            loader.save(this, jsonFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(jsonFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(jsonFilename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Each call updates both the field used in broadcasts and the preference that other
        // components read, so both hold newStatus once this returns.
        status = newStatus;
        putStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistStatus newValue) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * This sends the current status field, so callers must set the failure status before calling
     * it. The filename and the playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(
                EXTRA_STATUS,
                status.name());
        if (filename != null)
            localIntent.putExtra(
                EXTRA_FILENAME,
                filename);
        if (playlistId != null)
            localIntent.putExtra(
                EXTRA_PLAYLIST_ID,
                playlistId);
        broadcaster.sendBroadcast(localIntent);
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status, so they work from any context whether or not this
     * service is running. A status left over from an earlier run still counts.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // The framework calls onCreate before any intent reaches onHandleIntent, so every
        // broadcast can rely on broadcaster being set.
        super.onCreate();
        // Instantiate a local broadcast manager to broadcast intents
        // to listeners
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed, make sure
        // any loading or expanding operations in this object (i.e. playlist loader
        // or expander) are not running and stop them if they are.
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING, the loader is left alone so that a write in progress is
            // not cut short. Otherwise a pending or running load is marked CANCELLED by setting
            // its state directly.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a worker
	 * thread that runs independently from other application logic. So, if this
	 * code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * {@link #stopSelf}.
	 *
	 * @param intent Intent describing the work to be done
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports the read while it runs.
				// The status stays LOADING if loadPlaylist returns early on a cancel.
				setStatus(PlaylistStatus.LOADING);
                final String jsonFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, whereas createLoadIntent passes 0 to turn
                // the limit off.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
				Playlist newPlaylist = null;

                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, before any loader is created.
                if (jsonFilename == null || "".equals(jsonFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(jsonFilename, null);
                    return;
                }
                newPlaylist = loadPlaylist(jsonFilename, maxAgeMillis);

				// If loading was interrupted, broadcast a cancelled message
				if (cancelled || ((loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))) {
					// A cancel that arrives during the read, through the flag or the loader,
					// outranks the result. The status becomes CANCELLED_LOADING, and listeners get
					// an error broadcast instead of a loaded or not-loaded one.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(jsonFilename, null);
					return;
				}

				Intent localIntent = null;

				// loadedPlaylist is replaced before the broadcast goes out, so a receiver that
				// calls getLoadedPlaylist sees the new playlist. The broadcast carries the
				// filename and the playlist id.
				if (newPlaylist != null) {
					localIntent = null;
					if (newPlaylist != null) {
						localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        localIntent.putExtra(EXTRA_FILENAME, jsonFilename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
					}
				}
				else {
					// The status extra lets listeners tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(
						EXTRA_STATUS,
						status.name());
					localIntent.putExtra(
						EXTRA_FILENAME,
						jsonFilename);
					broadcaster.sendBroadcast(localIntent);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored before the checks, so isExpanding is true while the arrays
				// are being turned into a playlist.
				setStatus(PlaylistStatus.EXPANDING);
                // The playlist loaded earlier is the input. Its id is kept so that error
                // broadcasts name the playlist that failed even after the expander has run.
                final Playlist newPlaylist = loadedPlaylist;
                Playlist resultPlaylist = null;
                String unexpandedPlaylistId = null;

				if (null == newPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
                unexpandedPlaylistId = newPlaylist.id;

                // Each of the four array ids defaults to 0 when absent, and 0 names no resource,
                // so a caller must send all four.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String newFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A save happens only if the flag is set and the filename is not empty. A null
                // filename still passes this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// If expanding was cancelled, broadcast a cancelled message
				if (cancelled) {
					// A cancel received before expansion begins stops here, and the error
					// broadcast names the loaded playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, newPlaylist.id);
					return;
				}
				else if (null != newPlaylist){
					Resources resources = getResources();
					if (null != resources) {
						expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.name);
						if (null != expander) {
							// The arrays go to expand in this order: files, titles, descriptions,
							// track types.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
								.getStringArray(descriptionsResId);
							String[] tracks = resources.getStringArray(trackTypesResId);
							// Only id and name go through the constructor, so the loaded
							// playlist's description, author, category and image URL are copied
							// onto the expander before building.
							expander.description = newPlaylist.description;
                            expander.author = newPlaylist.author;
                            expander.category = newPlaylist.category;
                            expander.imageUrl = newPlaylist.imageUrl;
							resultPlaylist = expander.expand(
								files,
								titles,
								descriptions,
								tracks).build();
						}
					}
				}
				// A cancel that came through onStartCommand during expansion is seen here after
				// expand returns. The error names the unexpanded playlist.
				if (null != expander && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				}
				if (null != resultPlaylist)
				{
					// On success the steps run in this order: status EXPANDED, AudioService told,
					// loadedPlaylist replaced, broadcast with the new id, then the optional save.
					// The save moves the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(resultPlaylist);
					final Playlist expandedPlaylist = resultPlaylist;
					Intent broadcast = null;
					if (null != expandedPlaylist) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
                    // Save the expanded playlist right away if requested
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, newFilename);
                    }
				}
				else {
					// A null result ends as ERROR_EXPANDING. This includes the case where
					// getResources returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String jsonFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The save writes whatever loadedPlaylist holds at this moment, which may be the
                // expanded playlist from an earlier EXPAND.
                final Playlist playlistToSave = loadedPlaylist;
                savePlaylist(playlistToSave, jsonFilename);
			}
			// CANCEL does its work in onStartCommand as soon as the intent arrives, so nothing is
			// left to do by the time it reaches this queue.
			if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

    /**
     * This runs on the main thread as each intent arrives, before the intent is queued for the
     * worker. That way a CANCEL takes effect while a long load or expansion is still running,
     * instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the framework to stop this service, and its onDestroy then runs
                // the cancellation shown above.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
