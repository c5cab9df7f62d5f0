/*
 * Runs playlist work on an IntentService worker thread. onHandleIntent sends LOAD to loadPlaylist,
 * which reads a file through Playlist.PlaylistLoader and rejects it when it is too old. EXPAND
 * goes to Playlist.PlaylistExpander, which builds a new playlist from four string-array resources,
 * and SAVE goes to savePlaylist. The static currentPlaylist is shared across the process:
 * successful load and expand results set it, and EXPAND and SAVE read it. setStatus stores each
 * status change both in a volatile field and in SharedPreferences, and results go out through
 * LocalBroadcastManager. CANCEL acts in onStartCommand on the main thread by flagging the loader
 * or expander the worker is using.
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

/**
 * An IntentService that manages the current playlist
 * 
 * Intent extras:
 *     com.TordaVik.PlaylistManager.extra.FILENAME          // file path & name to load or save playlist
 *     com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS // load playlist only if newer than this 
 *     
 *     com.TordaVik.PlaylistManager.extra.FILES_RES_ID
 *     com.TordaVik.PlaylistManager.extra.TITLES_RES_ID 
 *     com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID 
 *     com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID 
 *     com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING // if true, save playlist to FILENAME after expanding
 * 
 * Broadcast Intent actions:
 *     com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_LOADED
 *     com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 *     com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_SAVED
 *     com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 *     
 *     Broadcast intent extras:
 *         com.TordaVik.PlaylistManager.extra.PLAYLIST_ID
 *         com.TordaVik.PlaylistManager.extra.FILENAME    // for PLAYLIST_(LOADED|SAVED|NOT_LOADED)
 *         
 *     Broadcast Intent actions again:
 *         com.TordaVik.Radio113747.PlaylistManager.broadcast.ERROR   // for errors
 *         
 *     Broadcast intent extras again:
 *         com.TordaVik.PlaylistManager.extra.STATUS
 *
 */

public class Radio113747_PlaylistManager extends IntentService {
    
    /**
     * Null until set by setCurrentPlaylist or by a successful LOAD or EXPAND; while it is null,
     * EXPAND ends in ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
     */
    static private Playlist currentPlaylist;
    
    // We store the status in SharedPreferences so it can be read, even if our process isn't running
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Obtained in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * methods can rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader or expander the worker is using, so the main thread can cancel it;
     * savePlaylist also stores its writing loader here, which is why onDestroy leaves the loader
     * alone while SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio113747_PlaylistManager() {
        super("Radio113747_PlaylistManager");
    }
    
    /**
     * Covers action and broadcast names only. Extra keys use
     * "com.TordaVik.PlaylistManager.extra." without "Radio113747.".
     */
    public static String getActionPrefix() {
        return "com.TordaVik.Radio113747.PlaylistManager.";
    }
    
    /**
     * A MAX_AGE_MILLISECS of 0 turns off the age check, which only applies when maxAge > 0; a LOAD
     * intent without this extra gets 86400000 instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.TordaVik.Radio113747.PlaylistManager.action.LOAD", null, context, Radio113747_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    
    /**
     * Reads the value that setStatus stores under "STATUS", so any component can check progress
     * without a service instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.TordaVik.Radio113747.PlaylistManager", 0);
        
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            resultStatus = PlaylistStatus.valueOf(statusString);
        }
        
        return resultStatus;
    }
    
    /**
     * EXPANDING counts as loading, so during an expand isLoading, isExpanding and
     * isSavingOrExpanding all return true; during SAVING only isSavingOrExpanding does.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // CANCEL is handled here because this runs on the main thread while onHandleIntent may be
        // busy; if it waited in the queue it would only run after the current work. The worker
        // checks the loader state and the expander after their calls return.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.TordaVik.Radio113747.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }
        
        // Every intent, CANCEL included, is still queued for onHandleIntent, which does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // only cancel the loader if we're not SAVING
        // we don't want to cancel a save!
        
        if (status != PlaylistStatus.SAVING) {
            // Only a loader or expander that is running or pending gets cancelled; the expander is
            // cancelled whatever the status.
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
            String action = intent.getAction();
            
            // LOADING is stored first, so isLoading reports true for the whole load, and any
            // outcome below overwrites it.
            if ("com.TordaVik.Radio113747.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // A null or empty filename fails at once; the ERROR broadcast includes the
                // filename only when it is non-null, so "" is still sent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel shows up as the flag, as a cancelled loader, or as a cancelled
                    // expander left from an earlier EXPAND; any of these replaces the LOADING
                    // status that loadPlaylist leaves with CANCELLED_LOADING. Otherwise the
                    // broadcast is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED with STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else broadcastLoadResult(playlist, filename);
                }
            } else if ("com.TordaVik.Radio113747.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Read once, so the source playlist stays fixed even if currentPlaylist changes
                // during the expand.
                Playlist playlist = Radio113747_PlaylistManager.currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    
                    // All four ids are needed: an absent extra yields 0, which names no resource,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off. With a null filename and the flag
                    // set, this is true, and savePlaylist then rejects the null name with
                    // ERROR_SAVING and an ERROR broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;

                    // Only a CANCEL already handled by this point is caught here, and the method
                    // returns before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources res = getResources();
                        
                        if (res != null) {
                            // Stored in the field before expand runs, so a CANCEL that arrives
                            // meanwhile can reach it through cancel().
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                
                                // Metadata is copied so the expanded playlist keeps the source
                                // playlist's description, category, author and imageUrl.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand overrides any result: even a built playlist is
                    // dropped, and currentPlaylist keeps the source.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is stored before AudioService and listeners hear of the
                        // playlist. With saveAfterExpanding the status then moves to SAVING and
                        // then SAVED or ERROR_SAVING. A null result, for example from a null
                        // getResources, ends in ERROR_EXPANDING.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, the broadcast and currentPlaylist get the expanded one.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastExpandResult(expandedPlaylist);

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("com.TordaVik.Radio113747.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = Radio113747_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.TordaVik.Radio113747.PlaylistManager.action.CANCEL".equals(action)) {
                // handled by onStartCommand()
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loads and is fresh enough. STALE, NOT_FOUND and
     * ERROR_LOADING return null. On cancel it returns null and leaves the status at LOADING for
     * the caller. On failure it returns null with status ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        
        // Kept in the field so a CANCEL can mark it while load runs on this thread.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        
        if (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.FRESH;
            
            try {
                // Taken before load, so time spent reading the file does not count toward the age.
                long now = System.currentTimeMillis();
                
                loader.load(this, playlistFilename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed, so we'll stop here
                    // and let the caller figure it out
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                
                long age = now - loader.timestamp;
                
                // Example: maxAge 86400000 and a timestamp two days old give an age of 172800000,
                // so the playlist is STALE and nothing is read. A timestamp in the future gives a
                // negative age and is also STALE. With maxAge 0 the playlist is always read.
                if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                    newStatus = PlaylistStatus.STALE;
                } else {
                    // Only a fresh playlist is read, marked FRESH and passed to AudioService; an
                    // IOException from readPlaylist still falls to the catch below as
                    // ERROR_LOADING.
                    result = loader.readPlaylist(this);
                    setStatus(newStatus);
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            setStatus(newStatus);
        }
        
        return result;
    }
    
    /**
     * The status starts at ERROR_SAVING and only a save that returns without an IOException
     * changes it, so a null playlist, a null or empty filename and a write error all reach the
     * ERROR broadcast below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;

        if (playlist != null && filename != null && !"".equals(filename)) {
            
            // Set again because EXPAND calls this after storing EXPANDED, so isSavingOrExpanding
            // and onDestroy still see the save as SAVING.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
    
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    newStatus = PlaylistStatus.SAVED;
                    setStatus(newStatus);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (newStatus == PlaylistStatus.ERROR_SAVING) {
            setStatus(newStatus);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is on disk before setStatus returns and
     * before any broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.TordaVik.Radio113747.PlaylistManager", 0);
        
            if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The field feeds the STATUS extra of this instance's broadcasts; the preference feeds
     * loadStatus for other components.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
    
    /**
     * STATUS comes from the current field, so callers store the failing status before calling; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.TordaVik.Radio113747.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            broadcast.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the new
     * playlist. A null playlist instead sends PLAYLIST_NOT_LOADED with the status that explains
     * why.
     */
    private void broadcastLoadResult(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
            setCurrentPlaylist(playlist);
            broadcast.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        } else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcast);
        }
    }
    
    /**
     * Sends nothing for null; its only caller passes a non-null playlist.
     */
    private void broadcastExpandResult(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
            setCurrentPlaylist(playlist);
            broadcast.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
