/*
 * Handles playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * twice: in a volatile field and in private SharedPreferences, so other components can query
 * progress through readStatus and the is... helpers without a service instance. A loaded or
 * expanded playlist goes into the static currentPlaylist, which later expand and save requests act
 * on, so an expand needs a prior load or a call to setCurrentPlaylist. Cancel requests are seen in
 * onStartCommand on the main thread, which flags the loader and expander that a running request is
 * using.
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
 * An Intent Service (and also an event broadcaster) for managing playlists.
 */
public class Radio121886_PlaylistManager extends IntentService
{
    // Instance Methods

    public Radio121886_PlaylistManager()
    {
        // The name is handed to IntentService for its worker thread.
        super("Radio121886_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as "accept any age", so
     * the intent's own default of one day never applies to requests built here.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Radio121886_PlaylistManager.class);

        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);

        return intent;
    }

    // Methods

    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        // Returns null for a missing file, a failed or cancelled load, or a stale file, and the
        // status field then tells which case it was.
        Playlist loadedPlaylist = null;

        // Kept in the volatile field so onStartCommand and onDestroy, running on the main thread,
        // can mark this loader cancelled while load is in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured against when the
                // request started.
                long t = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it. A
                // failed load returns null with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = t - loader.timestamp;
                    // Example: maxAgeMS 0 accepts any age; maxAgeMS 86,400,000 with an age of
                    // 3,600,000 is FRESH; an age of 90,000,000 is STALE; a negative age (timestamp
                    // after t) is also STALE unless maxAgeMS is 0 or less.
                    if ((maxAgeMS <= 0L) || ((age >= 0L) && (age <= maxAgeMS)))
                    {
                        // The playlist is read only once the age check passes, and AudioService is
                        // told before onHandleIntent sends the loaded broadcast.
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise never reach NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING
        // with the filename, which may be null.
        if ((playlist != null) && (filename != null) && !filename.equals(""))
        {
            // While the status is SAVING, onDestroy leaves the loader alone, so the save below is
            // not marked cancelled.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loading loader in the shared field, so later cancel checks see this
            // saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast goes out only when save returned without an exception.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updating the field and the preferences together keeps onDestroy (which reads the field) and
     * readStatus (which reads the preferences) in agreement.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        storeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AM_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus x)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum constant's name, which readStatus parses with valueOf, so
                // renaming a constant makes previously stored values unreadable.
                editor.putString(key, x.name());
                // commit writes synchronously on the worker thread, so the status is persisted
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus first; the filename and
     * playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(AM_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // Intent Service Handling

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader is not cancelled; in any other status a running or pending
        // loader is flagged, and the expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored without touching the status.
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before validation, so isLoadingOrExpanding reports true for the
            // whole request, including the error path.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents without the extra fall back to a one-day limit.
            long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);

            if ((filename == null) || filename.equals(""))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                // Load the playlist
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);

                // Was this task cancelled?
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    // Return because cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Any of the three cancel flags counts, and CANCELLED_LOADING replaces
                    // whatever status loadPlaylist left.
                    broadcastError(filename, null);

                    return;
                }
                else
                {
                    // A playlist becomes current and is announced with its ID; a null result is
                    // announced as not loaded, with the status (NOT_FOUND, STALE or ERROR_LOADING)
                    // explaining why.
                    if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AM_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AM_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Get the playlist to expand
            Playlist originalPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;

            // Expansion starts from the static current playlist; with none, it fails with
            // ERROR_EXPANDING and a broadcast carrying no filename or ID.
            if (originalPlaylist != null)
            {
                String playlistID = originalPlaylist.id;

                // Each resource ID is 0 when its extra is missing; all four must name string-array
                // resources for getStringArray to succeed.
                int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "" gives false whatever the flag says; a null filename passes
                // this check, and if the flag is true, savePlaylist later rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Was this task cancelled?
                if (cancelled)
                {
                    // Report the cancellation and stop
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // This check runs before any expander is built, so the error carries the
                    // original playlist's ID.
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else
                {
                    if (originalPlaylist != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // Create an expander
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                            if (expander != null)
                            {
                                // Get the resources to add
                                String[] filenames = r.getStringArray(filesID);
                                String[] titles = r.getStringArray(titlesID);
                                String[] descriptions = r.getStringArray(descriptionsID);
                                String[] trackTypes = r.getStringArray(trackTypesID);

                                // Expand the playlist
                                expander.category = originalPlaylist.category;
                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                // Because the expander sits in the volatile field, onStartCommand
                                // or onDestroy can cancel it during this call, and that is checked
                                // just below.
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Was this task cancelled?
                if ((expander != null) && expander.isCancelled())
                {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Uses the ID captured before expansion, since the expanded playlist is
                    // discarded on cancel.
                    broadcastError(null, playlistID);
                }
                else
                {
                    if (expandedPlaylist != null)
                    {
                        // EXPANDED is stored and AudioService is told before currentPlaylist is
                        // replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AM_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist makes a later ACTION_SAVE write the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // Saving runs on the same thread after the expanded broadcast and sets
                            // its own SAVING, SAVED or ERROR_SAVING status.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // A null build result is reported with the original ID.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

            return;
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Ignored
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a request
        // already running in onHandleIntent; the cancel intent itself is then queued and ignored
        // there.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which repeats the loader and expander cancellation.
            stopSelf();
        }

        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // Members

    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader, expander, cancelled flag and status are volatile because the worker thread
     * writes them while onStartCommand and onDestroy read or write them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    // Status

    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS))
        {
            // valueOf throws IllegalArgumentException for a stored name that no longer matches a
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Data

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Static, so it outlives service instances: a playlist loaded by one run of the service is
     * what a later expand or save uses.
     */
    private static Playlist currentPlaylist = null;

    // Helpers

    static boolean isExpanding(ContextWrapper wrapper)
    {
        // These helpers read the persisted status rather than the field, so any ContextWrapper can
        // call them without a service instance.
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix()
    {
        // Ends with a dot; PREFS_NAME drops that last character, and the action and broadcast
        // names append to it.
        return "com.TordaVik.Radio121886.PlaylistManager.";
    }

    // Constants

    // Preferences
    private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);

    // Preference keys
    private static final String KEY_STATUS = "STATUS";

    // Broadcasts
    public static final String AM_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String AM_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String AM_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String AM_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String AM_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Actions
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Intent Extras
    private static final String EXTRA_FILENAME = "com.TordaVik.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.TordaVik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TordaVik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MS = "com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Keys for extras sent on outgoing broadcasts rather than read from incoming requests.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.TordaVik.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.TordaVik.PlaylistManager.extra.STATUS";

    // Default constants

    // Max age before a playlist is considered stale (in ms)
    private static final long DEFAULT_MAX_AGE_MS = 86400000;
    // 86,400,000 ms = 1 day
}
