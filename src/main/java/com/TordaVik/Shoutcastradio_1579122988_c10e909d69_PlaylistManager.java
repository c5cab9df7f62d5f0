/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its progress
 * through setStatus, which stores the status both in a volatile field and in a preferences file
 * that static helpers such as isBusy read. Results go out as local broadcasts. Successful LOAD and
 * EXPAND results replace the static currentPlaylist, which SAVE and the next EXPAND read. CANCEL
 * is acted on in onStartCommand, before the intent is queued.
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

public class Shoutcastradio_1579122988_c10e909d69_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist; LOAD
     * and EXPAND assign it before sending their success broadcast, so a receiver reading it sees
     * the new playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written in onStartCommand and read on the worker thread, hence volatile; it is set only
     * there and never cleared, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; onDestroy, broadcastError and the not-loaded
     * broadcast read it rather than the preferences file.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced for each load and each save, and kept in a field so a CANCEL or onDestroy can mark
     * the one in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Shoutcastradio_1579122988_c10e909d69_PlaylistManager() {
        // IntentService uses this name for its worker thread. UNKNOWN is held only in memory;
        // nothing reaches the preferences file until the first setStatus.
        super("Shoutcastradio_1579122988_c10e909d69_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. A MAX_AGE of 0 switches off the age check
     * in loadPlaylist, so a stored playlist of any age is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1579122988_c10e909d69_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The returned string ends with a dot, so it is not the preferences file name that readStatus
     * and saveStatus open.
     */
    public static String prefsName() {
        return "com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.";
    }

    /**
     * Returns the status last written by setStatus in any instance, which can outlive the service
     * itself; with no preferences or no STATUS key it returns UNKNOWN. The stored text goes to
     * valueOf, so it must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS")) {
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null on every path except a fresh, successful read. now is taken before load, so age
     * counts from the start of loading: with maxAgeMillisecs 60000 and a loader timestamp 90000 ms
     * before now, age is 90000 and the result is STALE; a timestamp later than now gives a
     * negative age and is also STALE. A limit of 0 or less skips the check. A loader that was
     * cancelled without failing leaves the status at LOADING, and onHandleIntent then reports the
     * cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        } else {
            return playlist;
        }
    }

    /**
     * The field and the preferences file are updated together; commit writes synchronously, so the
     * static readers see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    /**
     * True while a save or an expansion is recorded; unlike isBusy it counts SAVING and not
     * LOADING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means LOADING or EXPANDING; a save in progress does not count.
     */
    static boolean isBusy(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it; local
        // broadcasts reach only receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING so a save can finish, whereas an
        // expander that is pending or running is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; a null intent is ignored without
        // touching the status.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded first so isBusy reports true for the whole load, including a
            // request that fails on its filename.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            // A null or empty filename fails at once; broadcastError adds the filename extra only
            // when it is non-null, so an empty name is still sent.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel outranks any result: a playlist that did load is dropped, and an
            // ERROR_LOADING set in loadPlaylist is replaced by CANCELLED_LOADING.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // The STATUS extra tells receivers which outcome applied, for example NOT_FOUND,
                // STALE or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        } else {
            if ("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is recorded before currentPlaylist is checked, so isExpanding and
                // isBusy report true even for a request that fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // Taken before expansion so the error broadcasts further down can still name
                    // the source playlist.
                    String playlistId = sourcePlaylist.id;
                    Playlist expandedPlaylist;
                    // Each of the four ids is 0 when its extra is absent; all four must name
                    // string-array resources for the getStringArray calls below to succeed.
                    int filesResId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // true savePlaylist is still called and ends in ERROR_SAVING, while an empty
                    // filename turns the save off.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built from id and name only, so the rest of the
                                // metadata is copied across here.
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during expand or build overrides any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // EXPANDED is set and AudioService is told before the broadcast; if a save
                        // follows, the status then moves on to SAVING and then SAVED or
                        // ERROR_SAVING, with its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveFilename);
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            if ("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment: the latest LOAD or EXPAND
                // result, or a value given to setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME"));
                return;
            }
            // onStartCommand has already acted on this CANCEL before it was queued, so nothing
            // more is done when it reaches the worker thread.
            if ("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING. A write that completes sets SAVED and sends PLAYLIST_SAVED; an IOException
     * leads to ERROR_SAVING, and that error broadcast carries the filename but never a playlist
     * id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String playlistId;
        if (playlist == null || filename == null || "".equals(filename)) {
            playlistId = null;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field so CANCEL and onDestroy can see it; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    playlistId = null;
                }
            else
                return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, playlistId);
    }

    private void saveStatus(String key, PlaylistStatus playliststatus) {
        // The file name must match the one in readStatus, or the static helpers would never see
        // the status written here.
        SharedPreferences sharedpreferences = getSharedPreferences("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager", 0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(key, playliststatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf ends the service, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService and so queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is always included; the filename and the playlist id are added only when they
        // are non-null.
        intent.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        // Sent only after loader.save returned without an IOException.
        Intent intent = new Intent();
        intent.setAction("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
