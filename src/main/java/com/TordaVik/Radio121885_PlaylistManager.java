/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A cancel intent is acted on at once in
 * onStartCommand, on the main thread, by setting the shared volatile flag and cancelling the
 * loader and expander that the worker checks. Every state change goes through setStatus, which
 * keeps the field and also persists it to private preferences, so static helpers such as getStatus
 * and isLoadingOrExpanding can query it from any context. The loaded or expanded playlist sits in
 * a static field that expand and save read and that getCurrentPlaylist and setCurrentPlaylist
 * expose.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio121885_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name; the extra keys below use a different fixed
     * prefix and do not go through this method.
     */
    public static String getPrefix() {
        return "com.TordaVik.Radio121885.PlaylistManager.";
    }

    /**
     * Builds an explicit load intent for this service; the max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent without that extra gets the one-day default
     * (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio121885_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
                Radio121885_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private static final String ACTION_LOAD_PLAYLIST =
            getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST_OP = getPrefix() + "action.CANCEL";

    private static final String ACTION_FINISHED_LOADING =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_FAILED_TO_LOAD =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_FINISHED_SAVING =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_FINISHED_EXPANDING =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            getPrefix() + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.TordaVik.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.TordaVik.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.TordaVik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TordaVik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.TordaVik.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PLAYLIST_MANAGER_PREFS = "com.TordaVik.Radio121885.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError reports whatever is stored here, so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the current or most recent operation, kept in fields so
     * onStartCommand and onDestroy can cancel them while the worker is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; load checks it after loading and expand checks it before expanding.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so the latest loaded or expanded playlist outlives this service instance and is
     * visible to the static accessors; expand and save both operate on it.
     */
    private static Playlist currentPlaylist;

    public Radio121885_PlaylistManager() {
        super("Radio121885_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not marked
        // cancelled; an expander that is still pending or running is cancelled in every case.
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
        if (intent != null) {
            final String action = intent.getAction();
            // Load: status starts at LOADING, loadPlaylist moves it to FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, and this branch chooses the broadcast from the result.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A missing extra means one day; createLoadIntent always passes 0, which skips the
                // age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a successful read: the playlist is dropped and
                    // currentPlaylist keeps its old value, even though loadPlaylist may already
                    // have set FRESH and notified AudioService.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        currentPlaylist = playlist;
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_FINISHED_LOADING);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(ACTION_FAILED_TO_LOAD);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        broadcastManager.sendBroadcast(failedIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand needs a playlist already in currentPlaylist, from an earlier load or
                // setCurrentPlaylist; without one it ends at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Resource ids of four string arrays, handed to expand in this order; a missing
                // extra yields 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Saving after expanding needs both the flag and a non-empty filename; a null
                // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // A new expander takes the id, name and descriptive fields of the
                            // current playlist and builds a new playlist from the four arrays.
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] tracktypes = r.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                }
                // A cancel during expand beats any result. On success AudioService is notified
                // before currentPlaylist is replaced and the broadcast is sent, and an optional
                // save then moves the status on from EXPANDED to SAVING and then SAVED or
                // ERROR_SAVING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_FINISHED_EXPANDING);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, which may be
                // the result of a load or expand queued ahead of it.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_OP.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * IntentService handles intents one by one on its worker thread, so a cancel has to act here
     * on the main thread while an earlier request may still be running; the cancel intent still
     * goes to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_OP.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then cancels any expander that is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Single entry point for status changes: it updates the field and persists the name, so
     * getStatus called from another component sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
        }
        if (editor != null) {
            editor.putString(statusKey, status.name());
            // commit, unlike apply, writes to storage before returning, so the status is persisted
            // by the time setStatus returns.
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf would throw on text that is not a
     * constant name, but in this class only setStatus writes this key, always with a constant's
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns a playlist only when loading succeeds and passes the age check; every other path
     * returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or left unchanged if the loader
     * was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long ts, age;
        PlaylistStatus errorStatus = null;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                ts = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a current time of 1,000,000 and a file timestamp of 900,000 give
                    // age 100,000, which a one-day limit accepts; a timestamp of 1,200,000 gives
                    // age -200,000 and STALE.
                    age = ts - loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future.
                    if (maxAge > 0L) {
                        if (age < 0L || age > maxAge) {
                            errorStatus = PlaylistStatus.STALE;
                            setStatus(errorStatus);
                            return playlist;
                        }
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(errorStatus);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass of it, so a missing file gets
                // its own NOT_FOUND status.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader, stored in the shared field so a cancel can reach it, and
     * reports SAVED or ERROR_SAVING by broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_FINISHED_SAVING);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Sends the generic error broadcast with the current status name; filename and playlist id are
     * added only when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Lets other code set the playlist that expand and save operate on, without going through a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they report the last status written, not whether
     * the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
