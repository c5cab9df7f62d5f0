/*
 * Runs playlist work on the IntentService worker thread. Each LOAD, EXPAND or SAVE intent is
 * handled in turn by onHandleIntent, which records a PlaylistStatus in a field and in shared
 * preferences and reports the outcome through local broadcasts. LOAD reads a file through a
 * Playlist.PlaylistLoader and can reject it as stale; EXPAND builds a full playlist from the
 * static current playlist and string-array resources and may then save it; SAVE writes the current
 * playlist through a loader. A CANCEL intent is caught in onStartCommand on the main thread and
 * marks the in-flight loader and expander cancelled. Other components poll progress through the
 * static readers, which read the stored preferences and not this instance.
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

public class Radio113766_PlaylistManager extends IntentService
{
  /**
   * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
   * volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * onStartCommand and onDestroy mark these cancelled on the main thread while onHandleIntent uses
   * them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND on this instance ends
   * as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcaster;
  /**
   * Static so it outlives the service instance; EXPAND and SAVE read it, and LOAD and EXPAND
   * replace it only on success.
   */
  private static Playlist currentPlaylist = null;
  
  public Radio113766_PlaylistManager()
  {
    super("Radio113766_PlaylistManager");
  }
  
  /**
   * The max age is put as 0, which loadPlaylist treats as no limit; a LOAD intent without that
   * extra gets a one-day limit instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.TordaVik.Radio113766.PlaylistManager.action.LOAD", null, 
      context, Radio113766_PlaylistManager.class);
    intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist or null, leaving the reason in status: STALE, ERROR_LOADING, NOT_FOUND,
   * or the caller's LOADING when the loader was cancelled. The loader goes into the field first so
   * a CANCEL can reach it during the load.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMS)
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        long startTm = System.currentTimeMillis();
        loader.load(this, filename);
        // If open was cancelled, null is returned and the status keeps whatever the caller set.
        // If it failed, null is returned with ERROR_LOADING.
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Age runs from the loader's timestamp to the load start. Example: maxAgeMS 86400000 and
          // a timestamp 90000000 ms earlier gives ageMS 90000000, over the limit, so STALE; a
          // future timestamp gives a negative age and is also STALE. A maxAgeMS of 0 or less skips
          // the check.
          long ageMS = startTm - loader.timestamp;
          if ((maxAgeMS > 0L) && ((ageMS < 0L) || (ageMS > maxAgeMS)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // The playlist is read only after the age check passes, and the audio service hears of
          // it before onHandleIntent broadcasts.
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        playlist = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // Reached only after an IOException, with playlist null.
    return playlist;
  }
  
  /**
   * Returns the last status the service stored, or UNKNOWN when none was stored; valueOf throws if
   * the stored string names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.TordaVik.Radio113766.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    // Yields "com.TordaVik.Radio113766.PlaylistManager.".
    return "com.TordaVik." + "Radio113766.PlaylistManager" + ".";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Only a non-null playlist and a non-empty filename are saved; other input, or an IOException,
   * ends in ERROR_SAVING and an error broadcast with the filename. Success sets SAVED and
   * broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the shared loader field; onDestroy leaves this loader alone because status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    
    broadcastError(filename, null);
  }
  
  /**
   * Each change is persisted with a synchronous commit, so readStatus sees it as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.TordaVik.Radio113766.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status, so callers set it first; filename and playlist ID
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent intent = new Intent();
    intent.setAction("com.TordaVik.Radio113766.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistID != null)
    {
      intent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    localBroadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Cancels a loader or expander still pending or running at teardown, except the loader while
   * status is SAVING.
   */
  @Override
  public void onDestroy()
  {
    if ((status != PlaylistStatus.SAVING) && 
      (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * LOAD, EXPAND and SAVE each set an in-progress status first, so the static readers report work
   * under way.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.TordaVik.Radio113766.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
        
        // The one-day default applies only when the extra is missing.
        long maxAgeMS = intent.getLongExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMS);
        // Cancellation outranks the result, so a playlist loaded just before a CANCEL is dropped
        // and reported as CANCELLED_LOADING.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent bIntent = new Intent();
            bIntent.setAction("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bIntent.addCategory("android.intent.category.DEFAULT");
            // The current playlist is replaced before the broadcast, so a receiver of
            // PLAYLIST_LOADED can fetch it through getCurrentPlaylist.
            currentPlaylist = playlist;
            bIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
            bIntent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcaster.sendBroadcast(bIntent);
          }
        }
        else
        {
          // The broadcast carries the status loadPlaylist left, telling receivers whether the file
          // was missing, stale or failed, or LOADING if it was cancelled.
          Intent bIntent = new Intent();
          bIntent.setAction("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          bIntent.addCategory("android.intent.category.DEFAULT");
          bIntent.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", status.name());
          bIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
          localBroadcaster.sendBroadcast(bIntent);
        }
      }
      else if ("com.TordaVik.Radio113766.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Needs a current playlist from an earlier LOAD or setCurrentPlaylist; without one the
        // expand fails at once.
        Playlist contracted = currentPlaylist;
        Playlist expanded = null;
        if (contracted == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String contractedID = contracted.id;
        Resources res = null;
        // Each resource ID defaults to 0 when its extra is missing.
        int filesResID = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResID = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descsResID = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesResID = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
        // Saving is skipped for an empty filename; a null filename passes this test and
        // savePlaylist then refuses it with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, contractedID);
          return;
        }
        else if (contracted != null)
        {
          res = getResources();
          if (res != null)
          {
            // The expander starts from the contracted playlist's id and name, copies its
            // description, image, category and author, and builds the full playlist from four
            // parallel arrays.
            expander = new Playlist.PlaylistExpander(contracted.id, contracted.name);
            if (expander != null)
            {
              String[] filenames = res.getStringArray(filesResID);
              String[] titles = res.getStringArray(titlesResID);
              String[] descriptions = res.getStringArray(descsResID);
              String[] types = res.getStringArray(typesResID);
              expander.description = contracted.description;
              expander.imageUrl = contracted.imageUrl;
              expander.category = contracted.category;
              expander.author = contracted.author;
              expanded = expander.expand(filenames, titles, descriptions, types).build();
            }
          }
        }
        // An expander cancelled during expand discards any result.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, contractedID);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent bIntent = new Intent();
            bIntent.setAction("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            bIntent.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            localBroadcaster.sendBroadcast(bIntent);
          }
          // Saving follows the EXPANDED broadcast, so status then moves to SAVING and on to SAVED
          // or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expanded, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, contractedID);
        }
      }
      else if ("com.TordaVik.Radio113766.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.TordaVik.Radio113766.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand()
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, which lets a CANCEL reach the worker
   * mid-task; the CANCEL is still queued, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startID)
  {
    if ((intent != null) && 
      ("com.TordaVik.Radio113766.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startID);
  }
}
