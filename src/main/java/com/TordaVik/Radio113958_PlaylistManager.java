/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by a local broadcast. Each state change goes through setStatus, which
 * sets the volatile status field and also commits the status to a private SharedPreferences file,
 * so readStatus and the is... helpers can check progress from any ContextWrapper without an
 * instance. The loaded or expanded playlist is kept in the static currentPlaylist: load and expand
 * replace it, and expand and save read it. A cancel intent is handled at once in onStartCommand on
 * the calling thread, which sets cancelled and cancels the live loader and expander while the
 * worker is still busy.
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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio113958_PlaylistManager extends IntentService
{
   /**
    * Also used, without its trailing dot, as the name of the preferences file in readStatus and
    * storeStatus, so changing it moves where the status is persisted.
    */
   private static final String ACTION_PREFIX = "com.TordaVik.Radio113958.PlaylistManager.";
   
   private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
   
   /**
    * Broadcast actions sit under the action prefix, so each one includes the radio id in its name.
    */
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   private static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";

   // Extras use a prefix without the radio id.
   private static final String EXTRA_PREFIX = "com.TordaVik.PlaylistManager.extra.";

   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   
   /**
    * Carries the status name on error and not-loaded broadcasts, so receivers can tell a missing
    * file from a stale or failed one.
    */
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * Volatile because the worker thread writes it and onDestroy reads it on another thread;
    * setStatus keeps it in step with the persisted copy.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Set only by onStartCommand and never cleared, so once a cancel arrives every later load or
    * expand handled by this instance reports as cancelled.
    */
   private volatile boolean cancelled;

   /**
    * Hold the most recent worker objects so that onStartCommand and onDestroy can cancel them from
    * another thread; loader is reused for saving as well as loading.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   
   /**
    * Static, so the playlist outlives a single service instance and can be set or read through
    * setCurrentPlaylist and getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   
   /**
    * Assigned in onCreate; every broadcast helper relies on onCreate having run first.
    */
   private LocalBroadcastManager broadcastManager;

   
   /**
    * Creates an intent that makes this service load the named playlist
    * regardless of its age.
    *
    * @see android.app.IntentService
    */
   static Intent createLoadIntent(Context context,
                                    String filename) 
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio113958_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of zero makes loadPlaylist accept a saved playlist of any age, whereas a
      // load intent without this extra gets a one-day limit.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   public Radio113958_PlaylistManager()
   {
      super("Radio113958_PlaylistManager");
   }
   
   /**
    * Returns the playlist only when the load finished without cancel or failure and the saved copy
    * is young enough; otherwise returns null and leaves status at STALE, NOT_FOUND or
    * ERROR_LOADING for the caller to report.
    */
   private Playlist loadPlaylist(String filename,
                                 long   maxAgeMilliSecs)
   {
      Playlist pl = null;
      
      // Stored in the field before loading, so a cancel arriving on another thread can reach this
      // loader.
      loader = new Playlist.PlaylistLoader();
      
      if (loader != null)
      {
         try
         {
            // The clock is read before loading, so time spent reading the file does not count
            // towards the playlist's age.
            long millisecs = System.currentTimeMillis();
            
            // This will throw FileNotFoundException if no playlist by that name has been saved.
            //
            loader.load(this, filename);
            
            // Only read the playlist if loading was neither cancelled nor stopped.
            //
            if ( ! loader.isCancelled() && ! loader.hasFailed())
            {
               // Example: now 100,000 and timestamp 40,000 give an age of 60,000 ms, well within a
               // one-day limit of 86,400,000, so the playlist is read. A timestamp later than now
               // gives a negative age, which is accepted only when no limit applies.
               long ageMilliSecs = millisecs - loader.timestamp;
               
               if ((maxAgeMilliSecs <= 0L) ||
                   ((ageMilliSecs >= 0L) && (ageMilliSecs <= maxAgeMilliSecs)))
               {
                  pl = loader.readPlaylist(this);
                  
                  setStatus(PlaylistStatus.FRESH);
                  
                  // AudioService is told about the playlist before onHandleIntent replaces
                  // currentPlaylist and sends its broadcast.
                  AudioService.onPlaylistLoaded(pl);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else
            {
               // A cancelled load also ends here; onHandleIntent then changes the status to
               // CANCELLED_LOADING.
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return pl;
   }

   /**
    * Reads the status that storeStatus last committed and falls back to UNKNOWN when nothing has
    * been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper cw)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences preferences = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
      
      if (preferences != null)
      {
         if (preferences.contains("STATUS"))
         {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }
   
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   static void setCurrentPlaylist(Playlist currentPlaylist)
   {
      Radio113958_PlaylistManager.currentPlaylist = currentPlaylist;
   }
   
   /**
    * Rejects a null or empty file name or a null playlist with ERROR_SAVING; otherwise goes
    * through SAVING to SAVED, or to ERROR_SAVING on an IOException, and sends the matching
    * broadcast.
    */
   private void savePlaylist(Playlist playlist,
                             String   filename)
   {
      if ((playlist == null) || (filename == null) || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         
         // Reuses the loader field for the save; because status is SAVING, onDestroy leaves this
         // loader running.
         loader = new Playlist.PlaylistLoader(playlist);
         
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               
               setStatus(PlaylistStatus.SAVED);
               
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
   }

   /**
    * Sets the field first and then the preferences, so this instance and other readers see the
    * same status.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      
      storeStatus("STATUS", status);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      intent.putExtra(EXTRA_FILENAME, filename);
      
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * @param key
    * @param status
    */
   private void storeStatus(String key, PlaylistStatus status)
   {
      SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
      
      if (preferences != null)
      {
         SharedPreferences.Editor prefsEditor = preferences.edit();
         
         if (prefsEditor != null)
         {
            prefsEditor.putString(key, status.name());
            
            // commit writes synchronously, so a readStatus call made after setStatus returns
            // already sees the new value.
            prefsEditor.commit();
         }
      }
      return;
   }

   /**
    * Sends the current status name, so setStatus must be called before this to describe the error;
    * the file name and playlist id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      intent.putExtra(EXTRA_STATUS, status.name());
      
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Checks the persisted status rather than the field, so callers do not need a running service
    * instance.
    */
   static boolean isExpanding(ContextWrapper contextService)
   {
      PlaylistStatus status = readStatus(contextService);
      
      return (status == PlaylistStatus.EXPANDING);
   }


   /**
    * @param contextService
    * 
    * @return
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextService)
   {
      PlaylistStatus status = readStatus(contextService);
      
      // True while a load or expansion is in progress, as recorded by the last setStatus call.
      return (status == PlaylistStatus.LOADING) ||
             (status == PlaylistStatus.EXPANDING);
   }


   static boolean isSavingOrExpanding(ContextWrapper contextService)
   {
      PlaylistStatus status = readStatus(contextService);
      
      // True while a save or expansion is in progress, as recorded by the last setStatus call.
      return (status == PlaylistStatus.SAVING) ||
             (status == PlaylistStatus.EXPANDING);
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // Must run before any intent is handled, because every broadcast goes through this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Cancel a running load unless a save is in progress.
      
      if ((status != PlaylistStatus.SAVING) && (loader != null))
      {
         // During SAVING the loader field holds the saving loader, which is why the check above
         // leaves a save running.
         if ((loader.isRunning()) ||
             (loader.isPending()))
         {
         // The loader is cancelled by setting its state directly.
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      
      // Cancel a running expansion.
      // 
      if (expander != null)
      {
         if (expander.isRunning() || expander.isPending())
         {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   /**
    * Handles the load, expand and save actions and reports the outcome by local broadcast.
    * 
    * @param intent
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // Set before checking the file name, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            
            if ((filename == null) || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               
               broadcastError(filename, null);
            }
            else
            {
               // Loading could take some time, so check for cancellation afterwards.
               
               Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                        
               // The cancel checks run before the result is examined, so even a successful load is
               // reported as CANCELLED_LOADING once a cancel has come in.
               if (cancelled || ((loader != null) && loader.isCancelled()) ||
                   ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  
                  broadcastError(filename, null);
               }
               else if (newPlaylist != null)
               {
                  if (newPlaylist != null)
                  {
                     Intent sendIntent = new Intent();
                     sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     
                     // currentPlaylist is replaced only after a load that succeeded and was not
                     // cancelled.
                     currentPlaylist = newPlaylist;
                     
                     sendIntent.putExtra(EXTRA_FILENAME, filename);
                     
                     sendIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     
                     broadcastManager.sendBroadcast(sendIntent);
                  }
               }
               else
               {
                  Intent sendIntent = new Intent();
                  sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  
                  // Carries the status left by loadPlaylist, for example STALE or NOT_FOUND.
                  sendIntent.putExtra(EXTRA_STATUS, status.name());
                  sendIntent.putExtra(EXTRA_FILENAME, filename);
                  
                  broadcastManager.sendBroadcast(sendIntent);
               }
            }
         }
         else if (ACTION_CANCEL.equals(action))
         {
         }
         else if (ACTION_EXPAND.equals(action))
         {
            // EXPANDING is set even when no playlist is loaded; that case ends in ERROR_EXPANDING
            // below.
            setStatus(PlaylistStatus.EXPANDING);
            
            // Copies the static field, so the rest of this expansion works on one playlist even if
            // currentPlaylist changes.
            Playlist playlist = currentPlaylist;

            if (playlist != null)
            {
               String playlistId = playlist.id;
               
               Playlist newPlaylist = null;
               boolean saveAfterExpanding = false;
               String filename = "";
               
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               filename = intent.getStringExtra(EXTRA_FILENAME);

               // A null file name passes this check too, so saving can be requested with no name;
               // savePlaylist then fails with ERROR_SAVING.
               if (!("".equals(filename)))
               {
                  saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }
               
               // Check for cancellation before and after expanding.
               
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  
                  broadcastError(null, playlist.id);
               }
               else if (playlist != null)
               {
                  Resources resources = getResources();
                  
                  if (resources != null)
                  {
                     // Stored in the field so that onStartCommand or onDestroy can cancel it while
                     // expand runs; the new playlist keeps the id and name of the current one.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                              
                     if (expander != null)
                     {      
                        // The four string arrays come from resource ids in the intent, and each
                        // missing id defaults to 0.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.category = playlist.category;
                        expander.author = playlist.author;

                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               
               // Only the cancel check before expanding sets this status, so this branch stops the
               // cancel from being reported a second time.
               if (status == PlaylistStatus.CANCELLED_EXPANDING)
               {
                  // Already reported before expanding.
               }
               else if ((expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  
                  broadcastError(null, playlistId);
               }
               else if (newPlaylist != null)
               {
                  // Order: status, AudioService callback, replacement of currentPlaylist,
                  // broadcast, then the optional save, which changes the status again to SAVED or
                  // ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);

                  // This receives the expanded playlist, before currentPlaylist is replaced.
                  AudioService.onPlaylistExpanded(newPlaylist);
                  
                  if (newPlaylist != null)
                  {
                     Intent sendIntent = new Intent();
                     sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     
                     currentPlaylist = newPlaylist;
                     
                     sendIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     
                     broadcastManager.sendBroadcast(sendIntent);
                  }
                  
                  if (saveAfterExpanding)
                  {
                     savePlaylist(newPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // With no current playlist, the error broadcast carries neither a file name nor a
               // playlist id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again for valid input, or changes it to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            // Saves whatever currentPlaylist holds now; if it is null, the save ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs before the intent joins the worker queue, so a cancel takes effect while an earlier
      // request is still being handled.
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
         // Stops the service, which leads to onDestroy cancelling whatever is still running there.
         stopSelf();
      }
      
      // The cancel intent is still queued through super, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
   
}
