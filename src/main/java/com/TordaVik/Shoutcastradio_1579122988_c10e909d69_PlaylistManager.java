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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread.
 * It stores each step's status in shared preferences and reports results through local broadcasts.
 */
public class Shoutcastradio_1579122988_c10e909d69_PlaylistManager extends IntentService {
    /**
     * Static so the result outlives this service instance. This service replaces it only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because CANCEL sets these on the main thread in onStartCommand while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Shoutcastradio_1579122988_c10e909d69_PlaylistManager() {
        super("Shoutcastradio_1579122988_c10e909d69_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check, so a cached playlist is used however old it
     * is.
     */
    static Intent buildLoadIntent(Context context, String s) {
        Intent intent = new Intent("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1579122988_c10e909d69_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String prefsName() {
        return "com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.";
    }

    /**
     * Returns the status last written by setStatus, or UNKNOWN if none was stored. A stored string
     * that is not a PlaylistStatus name makes valueOf throw.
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
     * Returns null on stale, missing, unreadable, failed or cancelled loads. Status is set here
     * only for stale, missing and IO-error cases.
     */
    private Playlist loadPlaylist(String s, long l) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the cached copy: now 10,000 minus timestamp 4,000 gives 6,000 ms. A
                    // negative age (timestamp in the future) counts as stale, and a max age of 0
                    // or less skips the check.
                    long l2 = l1 - loader.timestamp;
                    if (l > 0L && (l2 < 0L || l2 > l)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
            } catch (FileNotFoundException filenotfoundexception) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        } else {
            return playlist;
        }
    }

    /**
     * Keeps the in-memory status used by broadcasts in step with the stored copy read by the
     * static helpers.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save is left running, so a save in progress is not cancelled.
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
        while (intent == null) {
            return;
        }
        String s = intent.getAction();
        if ("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.LOAD".equals(s)) {
            setStatus(PlaylistStatus.LOADING);
            String s1 = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age defaults to 0x5265c00 ms, which is 86,400,000 ms or
            // 24 hours.
            long l = intent.getLongExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (s1 == null || "".equals(s1)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s1, null);
                return;
            }
            Playlist playlist = loadPlaylist(s1, l);
            // Cancellation is checked after the load and wins even when a playlist was read.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s1, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // Set before broadcasting so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist;
                    intent1.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", s1);
                    intent1.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
            } else {
                Intent intent2 = new Intent();
                intent2.setAction("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
                intent2.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());
                intent2.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", s1);
                broadcastManager.sendBroadcast(intent2);
                return;
            }
        } else {
            if ("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.EXPAND".equals(s)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist1 = currentPlaylist;
                if (playlist1 != null) {
                    String s2 = playlist1.id;
                    Playlist playlist2;
                    // All four array resource ids must be supplied. A missing extra yields 0,
                    // which is passed to getStringArray unchanged.
                    int i = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int i1 = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s3 = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
                    // A null filename still sets the flag; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean flag = !"".equals(s3) && intent.getBooleanExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        return;
                    } else if (playlist1 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                            if (expander != null) {
                                String as[] = resources.getStringArray(i);
                                String as1[] = resources.getStringArray(j);
                                String as2[] = resources.getStringArray(k);
                                String as3[] = resources.getStringArray(i1);
                                // The expander is built from id and name only, so the rest of the
                                // metadata is copied across here.
                                expander.description = playlist1.description;
                                expander.imageUrl = playlist1.imageUrl;
                                expander.category = playlist1.category;
                                expander.author = playlist1.author;
                                playlist2 = expander.expand(as, as1, as2, as3).build();
                            } else {
                                playlist2 = null;
                            }
                        } else {
                            playlist2 = null;
                        }
                    } else {
                        playlist2 = null;
                    }
                    // A cancel during expand or build overrides any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s2);
                        return;
                    }
                    if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist2 != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist2;
                            intent3.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            broadcastManager.sendBroadcast(intent3);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners see the
                        // expansion before any save status.
                        if (flag)
                            savePlaylist(playlist2, s3);
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s2);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            // SAVE uses whatever playlist is current; with none, savePlaylist reports
            // ERROR_SAVING.
            if ("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.SAVE".equals(s)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.CANCEL".equals(s)) {
            }
        }
    }

    /**
     * A null playlist, or a null or empty name, goes straight to ERROR_SAVING without touching the
     * loader. The error broadcast carries the filename but never a playlist id.
     */
    private void savePlaylist(Playlist playlist, String s) {
        String s1;
        if (playlist == null || s == null || "".equals(s)) {
            s1 = null;
        } else {
            // SAVING is stored before the loader is replaced, so onDestroy will not cancel the
            // write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, s);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(s);
                    return;
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                    s1 = null;
                }
            else
                return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, s1);
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as setStatus
     * returns.
     */
    private void saveStatus(String s, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager", 0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(s, playliststatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        if (intent != null) {
            String s = intent.getAction();
            if ("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.action.CANCEL".equals(s)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }

    /**
     * Reports the status set just before this call, so callers must call setStatus first. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String s) {
        Intent intent = new Intent();
        intent.setAction("com.TordaVik.Shoutcastradio_1579122988_c10e909d69.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }
}
