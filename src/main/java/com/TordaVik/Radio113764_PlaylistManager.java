package com.TordaVik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.TordaVik.Playlist.PlaylistExpander;
import com.TordaVik.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences so other components can read it through the
 * static getStatus helpers.
 */
public class Radio113764_PlaylistManager extends IntentService {

  private static final String ACTION_SAVE_PLAYLIST = "com.TordaVik.Radio113764.PlaylistManager.action.SAVE";
  private static final String ACTION_LOAD_PLAYLIST = "com.TordaVik.Radio113764.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = "com.TordaVik.Radio113764.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.TordaVik.Radio113764.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = "com.TordaVik.Radio113764.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String EXTRA_FILENAME = "com.TordaVik.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.TordaVik.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.TordaVik.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.TordaVik.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.TordaVik.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREF_STATUS = "STATUS";

  /**
   * Static so it outlives each service instance. It is replaced only after a successful load or
   * expand.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistLoader playlistFile;
  private volatile PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio113764_PlaylistManager() {
    super("Radio113764_PlaylistManager");
  }

  /**
   * Creates an intent to load a playlist using the background playlist manager.
   * @param context the context to use
   * @param filename optional name of the playlist file to load
   * @return the created intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent playlistLoadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio113764_PlaylistManager.class);
    playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the freshness check in loadPlaylist. The 24-hour default in
    // onHandleIntent applies only when this extra is absent.
    playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );
    return playlistLoadIntent;
  }

  /**
   * Loads the specified playlist file.
   * @param filename the file to load
   * @param maxAgeMilliseconds the max age, in milliseconds, for considering the playlist fresh
   * @return the loaded Playlist, or null if the playlist was not loaded for any reason
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    playlistFile = new PlaylistLoader();
    if (playlistFile == null)
      return null;

    Playlist loadedPlaylist = null;

    try {
      // The time is taken before loading, so the time spent reading the file does not add to the
      // computed age.
      long now = System.currentTimeMillis();
      playlistFile.load(this, filename);
      // A cancelled load returns without changing the status. The caller checks for cancellation
      // afterwards.
      if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
        if (!playlistFile.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      long fileAge = now - playlistFile.timestamp;
      // A timestamp in the future gives a negative age and counts as stale. Example: with maxAge
      // 86,400,000 and a file 90,000,000 ms old, the status becomes STALE.
      if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      loadedPlaylist = playlistFile.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is notified before the caller assigns currentPlaylist.
      AudioService.onPlaylistLoaded(loadedPlaylist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return loadedPlaylist;
  }

  /**
   * Gets the current status for this playlist manager.
   * @param context the context from which to get the status
   * @return the status
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preference file name must match the one in putStatus. valueOf throws if the stored name
    // is no longer a PlaylistStatus constant, so renaming a constant breaks reading older stored
    // values.
    SharedPreferences prefs = context.getSharedPreferences("com.TordaVik.Radio113764.PlaylistManager", 0);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      String strStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(strStatus);
    }
    return status;
  }

  /**
   * Gets the namespace used for this class
   * @return the namespace
   */
  public static String getActionPrefix() {
    // Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which lack
    // the Radio113764 segment.
    return "com.TordaVik.Radio113764.PlaylistManager.";
  }

  /**
   * Sets the current playlist.
   * @param p the playlist to set as the current one
   */
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Saves the specified playlist to disk.
   * @param p the playlist to save
   * @param filename the name of the file to write the playlist to
   */
  private void savePlaylist(Playlist p, String filename) {
    // A null or empty file name fails the save before anything is written.
    if (p == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // While the status is SAVING, onDestroy leaves the loader running so a save is not cut short.
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new PlaylistLoader(p);
    if (playlistFile == null)
      return;

    try {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Sets the status of this playlist manager in memory and saves it to disk.
   * @param status the status to set
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit() writes synchronously, so the stored status is current before any broadcast that
    // follows.
    this.putStatus(PREF_STATUS, status);
  }

  /**
   * Broadcasts an intent that the playlist was saved.
   * @param filename the name of the file
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast( intent );
  }

  /**
   * Saves the status to disk.
   * @param preference the preference to store it under
   * @param status the status to save
   */
  private void putStatus(String preference, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.TordaVik.Radio113764.PlaylistManager", 0);
    if (prefs == null)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;
    editor.putString(preference, status.name());
    editor.commit();
  }

  /**
   * Broadcasts an intent that an error occurred while performing a playlist operation.
   * @param filename optional file name of the playlist
   * @param playlistId optional ID of the playlist
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This sends the status field as it stands, so callers must call setStatus before
    // broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast( intent );
  }

  /**
   * Gets the current playlist.
   * @return the current playlist, or null if there is no current one
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Checks current status of the playlist manager to determine if an expand operation is in progress.
   * @param context the context from which to check the status
   * @return true if expanding, false if not
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks current status of the playlist manager to determine if a load or expand operation is in progress.
   * @param context the context from which to check the status
   * @return true if loading or expanding, false if not
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks current status of the playlist manager to determine if a save or expand operation is in progress.
   * @param context the context from which to check the status
   * @return true if saving or expanding, false if not
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancels an active load, but never while a save is in progress.
    if (this.status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
      playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
    if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;

    String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      // LOADING is stored before the file name is checked, so an invalid request still passes
      // through LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default is 1000*60*60*24 = 86,400,000 ms (24 hours). A value of 0 disables the age
      // check.
      long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 );
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds );
      // Cancellation overrides any result, including a playlist that loaded successfully.
      if (cancelled || (playlistFile != null && playlistFile.isCancelled() || (expander != null && expander.isCancelled()))) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (loadedPlaylist != null) {
        if (loadedPlaylist != null) {
          Intent playlistLoadedIntent = new Intent();
          playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Assigned before the broadcast so receivers calling getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = loadedPlaylist;
          playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
          broadcastManager.sendBroadcast( playlistLoadedIntent );
        }
      } else {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast( playlistNotLoadedIntent );
      }
    } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist expanded = null;
      // Read once so later changes to the static field do not affect this expansion.
      Playlist toExpand = currentPlaylist;
      if (toExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = toExpand.id;
      // All four resource ids must be supplied. The default of 0 is not a valid resource id, and
      // getStringArray throws for it.
      int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra( EXTRA_FILENAME);
      // A null file name passes this check, but savePlaylist then rejects it with ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, toExpand.id);
        return;
      } else if (toExpand != null) {
        Resources resources = getResources();
        if (resources != null) {
          expander = new PlaylistExpander(toExpand.id,toExpand.name);
          if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] tracktypes = resources.getStringArray(trackTypesResId);
            expander.description = toExpand.description;
            expander.category = toExpand.category;
            expander.author = toExpand.author;
            expander.imageUrl = toExpand.imageUrl;
            expanded = expander.expand(files, titles, descriptions, tracktypes).build();
          }
        }
      }
      // A cancelled expander wins over any result it produced.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist becomes current before the broadcast is sent.
          currentPlaylist = expanded;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
          broadcastManager.sendBroadcast( expandedIntent );
        }
        // The save runs after the expanded broadcast, so the status moves on from EXPANDED to
        // SAVING and then SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist( expanded, filename );
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra( EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread when the intent arrives, so a cancel reaches work already
    // running in onHandleIntent. The cancel intent is still queued, and onHandleIntent ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) {
        // The loader state is set directly. The load code reads it through isCancelled.
        playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
