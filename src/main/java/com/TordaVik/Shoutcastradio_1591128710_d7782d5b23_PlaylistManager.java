/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread,
 * one intent at a time, chosen by the intent's action. Each step records its progress through
 * setStatus. That keeps a field for the broadcasts and a shared-preferences copy that the static
 * getStatus and is* queries read from any context. Results go out as local broadcasts carrying
 * only a filename, playlist id or status. The playlist itself is kept in the static
 * currentPlaylist, which is shared between calls. A CANCEL intent is handled in onStartCommand on
 * the main thread, so it can stop the loader or expander while the worker is busy.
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

public class Shoutcastradio_1591128710_d7782d5b23_PlaylistManager extends IntentService {
   /**
    * Set only by a CANCEL intent and never cleared, so once true it holds for the rest of this
    * instance's life; volatile because the main thread writes it and the worker thread reads it.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Replaced on every load and save, so onDestroy and CANCEL act only on the most recent loader.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * The broadcast methods read this field, so setStatus must run before broadcastError or
    * broadcastPlaylistNotLoaded.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so it outlives any single service instance; set when a loaded or expanded playlist is
    * broadcast and read by SAVE and EXPAND.
    */
   private static Playlist currentPlaylist;

   public Shoutcastradio_1591128710_d7782d5b23_PlaylistManager() {
      super("Shoutcastradio_1591128710_d7782d5b23_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent loadIntent = new Intent("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1591128710_d7782d5b23_PlaylistManager.class);
      loadIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
      // the one-day default instead.
      loadIntent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return loadIntent;
   }

   /**
    * Returns null except after a successful, uncancelled load that passes the age check. It leaves
    * the status at FRESH, STALE, ERROR_LOADING or NOT_FOUND. After a cancelled load it stays
    * LOADING, which onHandleIntent then turns into CANCELLED_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         long now;
         try {
            // now is taken before load, so time spent loading does not add to the age. Example:
            // max age 86400000 and a timestamp two hours earlier give age 7200000, within range,
            // so FRESH.
            now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // A positive max age rejects playlists saved too long ago or dated in the future
               if(maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {
                  playlist = this.loader.readPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist before onHandleIntent broadcasts
                  // PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the status from shared preferences, not from a field, so any context can query it while
    * no service is running; with no stored key it returns UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager", 0);
      if(prefs != null && prefs.contains("STATUS")) {
         // valueOf throws IllegalArgumentException for a string that is not a constant name, but
         // saveStatus only writes name() values.
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   public static String getActionPrefix() {
      return "com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Shoutcastradio_1591128710_d7782d5b23_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * Needs a non-null playlist and a non-empty filename. Without them, or if save throws
    * IOException, it ends in ERROR_SAVING plus an ERROR broadcast. Otherwise it ends in SAVED plus
    * PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist p, String filename) {
      boolean success = false;
      if(p != null && filename != null && !"".equals(filename)) {
         success = true;
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(p);
         if(this.loader != null) {
            try {
               this.loader.save(this, filename);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastPlaylistSaved(filename);
            } catch (IOException ioException) {
               ioException.printStackTrace();
               success = false;
            }
         }
      }

      if(!success) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }

   }

   /**
    * The field and the stored copy change together, keeping broadcasts and the static queries in
    * step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent result = new Intent();
      result.setAction("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.broadcast.PLAYLIST_SAVED");
      result.addCategory("android.intent.category.DEFAULT");
      result.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(result);
   }

   private void broadcastError(String filename, String playlistId) {
      Intent result = new Intent();
      result.setAction("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.broadcast.ERROR");
      result.addCategory("android.intent.category.DEFAULT");
      result.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         result.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         result.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(result);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences settings = this.getSharedPreferences("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager", 0);
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the new status is stored before the worker moves to
            // its next step.
            editor.commit();
         }
      }

   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // EXPANDING also counts as loading.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // True for SAVING and also for EXPANDING.
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   public void onCreate() {
      super.onCreate();
      // All broadcast methods use this manager, so they work only after onCreate.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy() {
      // A loader is left alone while the status is SAVING, so a save under way is not marked
      // cancelled. A pending or running load is cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   protected void onHandleIntent(Intent intent) {
      // Unrecognised actions, including CANCEL when it reaches the queue, do nothing here.
      if(intent != null) {
         String action = intent.getAction();
         if("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
            // 86400000 ms is one day, used only when the intent lacks the extra.
            long maxAgeMillisecs = intent.getLongExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
               // Checked after loading ends, so a playlist that loaded fine is still reported as
               // cancelled if CANCEL arrived in the meantime.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     this.broadcastPlaylistLoaded(filename, playlist);
                  } else {
                     this.broadcastPlaylistNotLoaded(filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = this.getCurrentPlaylist();
            if(playlist != null) {
               String playListId = playlist.id;

               // Each of the four resource IDs must name a string array resource for the lookups
               // below; missing extras default to 0.
               int filesId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesId = intent.getIntExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null filename passes this test, so saving can be requested without a name,
               // which savePlaylist then reports as ERROR_SAVING; an empty name turns saving off.
               if(!"".equals(filename)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               Playlist expandedPlaylist = null;
               // Checked before expansion starts; a CANCEL during expand is caught afterwards
               // through expander.isCancelled().
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else if(playlist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     String[] filenames;
                     if(this.expander != null) {
                        filenames = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        this.expander.description = playlist.description;
                        this.expander.imageUrl = playlist.imageUrl;
                        this.expander.author = playlist.author;
                        this.expander.category = playlist.category;
                        expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playListId);
               } else if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  this.broadcastPlaylistExpanded(expandedPlaylist);
                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playListId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
            // ERROR_SAVING.
            this.savePlaylist(Shoutcastradio_1591128710_d7782d5b23_PlaylistManager.currentPlaylist, filename);
         }
      }

   }

   /**
    * Runs on the main thread, so CANCEL takes effect while the worker is busy. The intent still
    * goes to super and is queued, and onHandleIntent later ignores it.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      if(playlist != null) {
         Intent result = new Intent();
         result.setAction("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.broadcast.PLAYLIST_LOADED");
         result.addCategory("android.intent.category.DEFAULT");
         // Set before sending, so a receiver that calls getCurrentPlaylist sees the new playlist;
         // the intent itself carries only filename and id.
         currentPlaylist = playlist;
         result.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
         result.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         this.broadcastManager.sendBroadcast(result);
      }

   }

   /**
    * The status extra holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
    */
   private void broadcastPlaylistNotLoaded(String filename) {
      Intent result = new Intent();
      result.setAction("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      result.addCategory("android.intent.category.DEFAULT");
      result.putExtra("com.TordaVik.PlaylistManager.extra.STATUS", this.status.name());
      result.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(result);
   }

   private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
      if(expandedPlaylist != null) {
         Intent result = new Intent();
         result.setAction("com.TordaVik.Shoutcastradio_1591128710_d7782d5b23.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         result.addCategory("android.intent.category.DEFAULT");
         // As with loading, receivers get only the id and read the playlist from
         // getCurrentPlaylist.
         currentPlaylist = expandedPlaylist;
         result.putExtra("com.TordaVik.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
         this.broadcastManager.sendBroadcast(result);
      }

   }
}
