/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Each step writes a PlaylistStatus
 * both to a field and to shared preferences, so the static isLoading, isSaving and isExpanding
 * queries can read it from any context. The current playlist lives in a static field that a
 * successful load or expand replaces just before announcing it, and an expand works on whatever
 * that field holds. CANCEL intents are caught in onStartCommand on the main thread, which raises
 * flags that the worker checks after loading and before and after expanding.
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

public class Radio113745_PlaylistManager extends IntentService
{
    /**
     * Delivers broadcasts only inside this app's process. It is set in onCreate, which runs before
     * any intent is handled, and every broadcast method relies on it being non-null.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The loader of the current request is volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * The expander is volatile for the same reason as the loader: the main thread cancels it while
     * the worker expands.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the last status written by setStatus. broadcastError and broadcastNotLoaded copy its
     * name into their intents, so it must be set before either is called.
     */
    private volatile PlaylistStatus status;

    /**
     * Raised by a CANCEL intent in onStartCommand and read by the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances and by the static accessors. It is replaced by broadcastLoaded,
     * broadcastExpanded and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Radio113745_PlaylistManager()
    {
        super("Radio113745_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for the given file. The zero age disables the staleness check in
     * loadPlaylist, whereas a LOAD intent without this extra falls back to a one-day limit in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String srcFilePath)
    {
        Intent intent = new Intent("com.TordaVik.Radio113745.PlaylistManager.action.LOAD", null, context, Radio113745_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME",   srcFilePath);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no maximum playlist age

        return intent;
    }

    /**
     * Loads the file synchronously and returns the playlist, or null with the reason left in the
     * status. A cancelled loader sets no status here, which lets onHandleIntent detect the cancel
     * and report it. On success AudioService is told about the playlist before this returns, while
     * the static field is only updated later by broadcastLoaded.
     */
    private Playlist loadPlaylist(String srcFilePath, long maxAgeMilliSecs)
    {
        fileLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (null != fileLoader)
        {
            try
            {
                // Sampled before loading, so the age is measured from when the request began
                // rather than after the read.
                long now = System.currentTimeMillis();

                fileLoader.load(this, srcFilePath);

                if ( (!fileLoader.isCancelled()) && (!fileLoader.hasFailed()) )
                {
                    // a positive maximum age rejects playlists that are older or dated in the future
                    long playlistAgeMilliSecs = (now - fileLoader.timestamp);
                    // Example with a max age of 1000: a timestamp 1500 ms old is STALE, one 200 ms
                    // in the future gives an age of -200 and is STALE too, and one 400 ms old is
                    // read; with a max age of 0 any timestamp passes.
                    if ( (maxAgeMilliSecs > 0) && ((0 > playlistAgeMilliSecs) || (playlistAgeMilliSecs > maxAgeMilliSecs)) )
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        playlist = fileLoader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (fileLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN until a status has been written. saveStatus stores name(), which valueOf
     * turns back into the constant; any other stored text would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.TordaVik.Radio113745.PlaylistManager", Context.MODE_PRIVATE);
        if (   (null != sharedPref)
            && (sharedPref.contains("STATUS")) )
        {
            String statusStr = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }

        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        return "com.TordaVik.Radio113745.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist directly, sending no broadcast and changing no status.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        Radio113745_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist to the given path and ends in SAVED with a saved broadcast. It ends in
     * ERROR_SAVING with an error broadcast when the playlist is null, the path is null or empty,
     * or the write throws. The return after a successful save keeps control from reaching the
     * error path below.
     */
    private void savePlaylist(Playlist playlist, String saveAsFilePath)
    {
        if (   ( playlist      != null)
            && ( saveAsFilePath        != null )
            && ( !"".equals(saveAsFilePath) ) )
        {
            this.setStatus(PlaylistStatus.SAVING);

            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (null == fileLoader)
            {
                return;
            }

            try
            {
                fileLoader.save(this, saveAsFilePath);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveAsFilePath);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveAsFilePath, null);
    }

    private void broadcastSaved(String saveAsFilePath)
    {
        Intent intent = new Intent();

        intent.setAction("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME",       saveAsFilePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field and persists the same value, so the in-process status and the one read by
     * readStatus stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        this.status = playlistStatus;
        this.saveStatus("STATUS", playlistStatus);
    }

    /**
     * commit writes synchronously on the calling thread, which here is the worker, so the new
     * status is on disk before the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences sharedPref = getSharedPreferences("com.TordaVik.Radio113745.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPref)
        {
            SharedPreferences.Editor edit = sharedPref.edit();
            if (null != edit)
            {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status is sent by name. Filename and playlist id are added only when non-null, so
     * receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction("com.TordaVik.Radio113745.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());

        if (null != filename)
        {
            intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
        }

        if (null != playlistId)
        {
            intent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports true during EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ( (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING) );
    }

    /**
     * Reports true during EXPANDING as well as SAVING, since an expand with SAVE_AFTER_EXPANDING
     * goes on to save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ( (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING) );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader is left untouched. Otherwise a pending or running load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (   (null != fileLoader)
                && (   (fileLoader.isPending())
                    || (fileLoader.isRunning())  ) )
            {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (   (expander != null)
            && (   (expander.isPending())
                || (expander.isRunning()) ) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so within this service
     * load, expand and save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.TordaVik.Radio113745.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                String srcFilePath = intent.getStringExtra ("com.TordaVik.PlaylistManager.extra.FILENAME");
                // A missing extra means a limit of one day, 24 × 60 × 60 × 1000 = 86400000 ms,
                // whereas createLoadIntent sends 0 to turn the limit off.
                long maxAgeMilliSecs = intent.getLongExtra
                        ("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ( (srcFilePath == null) || ("".equals(srcFilePath)) )
                {
                    // The status is set before broadcastError because the broadcast copies it.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(srcFilePath, null);
                    return;
                }

                Playlist playlist = loadPlaylist(srcFilePath, maxAgeMilliSecs);
                // A cancel that arrives mid-load makes loadPlaylist return null, and this branch
                // then reports CANCELLED_LOADING instead of a not-loaded broadcast.
                if ( (cancelled == true)
                        || ((fileLoader != null)          && (fileLoader.isCancelled()))
                        || ((expander   != null)          && (expander.isCancelled())) )
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(srcFilePath, null);
                    return;
                }

                if (playlist != null)
                {
                    // broadcastLoaded also makes this playlist the shared one.
                    broadcastLoaded(srcFilePath, playlist);
                }
                else
                {
                    broadcastNotLoaded(srcFilePath);
                }
            }
            else if ("com.TordaVik.Radio113745.PlaylistManager.action.EXPAND".equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = Radio113745_PlaylistManager.loadedPlaylist;
                // Expands whatever playlist the last load or expand left in the shared field.
                // Without one, the request ends in ERROR_EXPANDING.
                if (loadedPlaylist != null)
                {
                    String playlistToExpandId = loadedPlaylist.id;

                    // resource ids of the string arrays that describe the tracks
                    int filesResId        = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId       = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId   = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String saveAsFilePath = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so when saving is requested a missing path still
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveExpandedPlaylist = (! "".equals(saveAsFilePath) )
                            && intent.getBooleanExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    if (cancelled == true)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            Resources resources = this.getResources();
                            if (null != resources)
                            {
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                if (null != expander)
                                {
                                    // Each id must name a string-array resource; an id left at the
                                    // default 0 makes getStringArray throw
                                    // Resources.NotFoundException.
                                    String[] fileNamesArray        = resources.getStringArray(filesResId);
                                    String[] fileTitlesArray       = resources.getStringArray(titlesResId);
                                    String[] fileDescsArray        = resources.getStringArray(descriptionsResId);

                                    String fileTrackTypesIdsArray[] = resources.getStringArray(trackTypesResId);

                                    // Carried over so the expanded playlist keeps the loaded
                                    // playlist's description, author, category and imageUrl.
                                    expander.description       =  loadedPlaylist.description;
                                    expander.author    =  loadedPlaylist.author;
                                    expander.category      =  loadedPlaylist.category;
                                    expander.imageUrl = loadedPlaylist.imageUrl;

                                    // If resources or the expander are unavailable,
                                    // expandedPlaylist stays null, which leads to ERROR_EXPANDING
                                    // below.
                                    expandedPlaylist = expander.expand(fileNamesArray, fileTitlesArray, fileDescsArray, fileTrackTypesIdsArray)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel raised while expand ran is caught here. A null expander means
                    // expansion never started, which falls through to the null-playlist error.
                    if ( (expander == null) || (!expander.isCancelled()) )
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the expanded playlist, which becomes the loaded playlist
                            // only in broadcastExpanded.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                broadcastExpanded(expandedPlaylist);
                            }

                            // Saving happens after the expanded broadcast, so the status moves
                            // from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (saveExpandedPlaylist == true)
                            {
                                savePlaylist(expandedPlaylist, saveAsFilePath);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Reports the id that was captured before expansion began.
                        broadcastError(null, playlistToExpandId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.TordaVik.Radio113745.PlaylistManager.action.SAVE".equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio113745_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.TordaVik.Radio113745.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while the worker is still busy with an earlier request. It flags the loader and
     * expander, then calls stopSelf, and onDestroy repeats the cancellation. The intent is still
     * passed to super and queued like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if ("com.TordaVik.Radio113745.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;

                if (null != fileLoader)
                {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Makes the expanded playlist the shared one before broadcasting, so a receiver that calls
     * getLoadedPlaylist gets it; only its id travels in the intent.
     */
    private void broadcastExpanded(Playlist expandedPlaylist)
    {
        android.content.Intent expandedPlaylistIntent = new android.content.Intent();

        expandedPlaylistIntent.setAction("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedPlaylistIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        loadedPlaylist = expandedPlaylist;
        expandedPlaylistIntent.putExtra ("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID",   expandedPlaylist.id);

        broadcastManager.sendBroadcast(expandedPlaylistIntent);
    }

    private void broadcastNotLoaded(String filenameNotLoaded)
    {
        Intent playlistNotLoadedIntent = new Intent();

        playlistNotLoadedIntent.setAction("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
        playlistNotLoadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());
        playlistNotLoadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filenameNotLoaded);

        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    /**
     * Stores the playlist as the shared one before broadcasting, so a receiver that calls
     * getLoadedPlaylist gets the playlist whose id the intent carries.
     */
    private void broadcastLoaded(String filenameLoaded, Playlist loadedPlaylist)
    {
        Intent playlistLoadedIntent = new Intent();

        playlistLoadedIntent.setAction("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_LOADED");
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Radio113745_PlaylistManager.loadedPlaylist = loadedPlaylist;
        playlistLoadedIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filenameLoaded);
        playlistLoadedIntent.putExtra ("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

        broadcastManager.sendBroadcast(playlistLoadedIntent);
    }
}
