/*
 * Background IntentService that loads a playlist from a file, expands the shared playlist from
 * string-array resources, and saves playlists to file. Each job runs one at a time on the worker
 * thread in onHandleIntent; a cancel intent is seen earlier, on the main thread in onStartCommand,
 * and flags the running loader or expander. Progress is kept in the status field and also written
 * to private SharedPreferences, so static helpers such as isExpanding can query it from any
 * component. Results go out as local broadcasts, and the static sharedPlaylist carries a playlist
 * from a load to a later expand or save.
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

public class Shoutcastradio_1579122974_019ae76ab7_PlaylistManager extends IntentService {

	/**
	 * Intent actions this service handles in onHandleIntent; the cancel action is also checked in
	 * onStartCommand.
	 */
	private final static String ACTION_LOAD_PLAYLIST =
		"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager.action.LOAD";
	
	private final static String ACTION_SAVE_PLAYLIST =
		"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager.action.SAVE";
	
	private final static String ACTION_EXPAND_PLAYLIST = 
		"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager.action.EXPAND";

	private final static String ACTION_CANCEL_PLAYLIST_OP =
		"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts are sent through LocalBroadcastManager, so receivers must register with
	 * the local manager to get them.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = 
		"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private final static String BROADCAST_PLAYLIST_EXPANDED = 
		"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private final static String BROADCAST_PLAYLIST_SAVED = 
		"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private final static String BROADCAST_ERROR = 
		"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys for both incoming intents and outgoing broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	private final static String EXTRA_FILENAME =
		"com.TordaVik.PlaylistManager.extra.FILENAME";
	
	private final static String EXTRA_MAX_AGE_MILLISECS = 
		"com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private final static String EXTRA_FILES_RES_ID = 
		"com.TordaVik.PlaylistManager.extra.FILES_RES_ID";

	private final static String EXTRA_TITLES_RES_ID = 
		"com.TordaVik.PlaylistManager.extra.TITLES_RES_ID";

	private final static String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private final static String EXTRA_TRACK_TYPES_RES_ID = 
		"com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private final static String EXTRA_STATUS = 
		"com.TordaVik.PlaylistManager.extra.STATUS";
	
	private final static String EXTRA_PLAYLIST_ID = 
		"com.TordaVik.PlaylistManager.extra.PLAYLIST_ID";

	// Playlist status ***********************************************************************
	
	// Shared reference to the last loaded/expanded playlist
	private static Playlist sharedPlaylist = null;
	
    // When this variable is not null, playlist manager is loading or saving a playlist
    private volatile Playlist.PlaylistLoader loader;
    
    // When this variable is not null, playlist manager is expanding a playlist
    private volatile Playlist.PlaylistExpander expander;
    
    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    
    // Current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Cancelled flag 
    private volatile boolean cancelled;

	
	// ***************************************************************************************
	static Playlist getSharedPlaylist() {
		// A static field, so it outlives any one service instance; it is null until a load or
		// expand succeeds or setSharedPlaylist is called.
		return sharedPlaylist;
	}

	// ---------------------------------------------------------------------------------------
    // Initializes intent with parameters for load playlist operation
	static Intent createLoadIntent(Context context, String filename) {
		
		// Explicit intent aimed at this service class, with the load action.
		Intent intent = new Intent(
				ACTION_LOAD_PLAYLIST, 
				null,
				context, 
				Shoutcastradio_1579122974_019ae76ab7_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Load playlist without checking age of the most recent version of the playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	// ---------------------------------------------------------------------------------------
	// Sets shared playlist object
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	// ---------------------------------------------------------------------------------------
	// Gets playlist manager status
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		
		// UNKNOWN is returned when the key has never been written. PlaylistStatus.valueOf throws
		// IllegalArgumentException if the stored string is not a constant name. Mode 0 is
		// Context.MODE_PRIVATE.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(
				"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager", 0);

		if (settings != null && settings.contains("STATUS")) 
			status = PlaylistStatus.valueOf(
					 settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	// ---------------------------------------------------------------------------------------
	// Are we loading or expanding a playlist?
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		
		// Reads the persisted status rather than the service field, so callers need no service
		// instance.
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		
	}
	
	// ---------------------------------------------------------------------------------------
	// Are we saving or expanding a playlist?
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		
	}
	
	// ---------------------------------------------------------------------------------------
	// Are we expanding a playlist?
	static boolean isExpanding(ContextWrapper wrapper) {
		
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
		
	}
	
	// ---------------------------------------------------------------------------------------
	// Writes playlist manager status (statuses are stored in the shared 
	// preferences so that they can be obtained via the static functions
	// readStatus(), isExpanding(), etc)
	private void writeStatus(String key, PlaylistStatus status) {

		// This preferences name must match the one in readStatus, or the static queries would not
		// see what is written here.
		SharedPreferences settings = 
				getSharedPreferences(
						"com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager",
						Context.MODE_PRIVATE);
				
		if (settings != null) {
			
			SharedPreferences.Editor settingsEdit = settings.edit();
			
			if (settingsEdit != null) {

				settingsEdit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// afterwards sees the new value.
				settingsEdit.commit();
				
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		// The in-memory field feeds the EXTRA_STATUS of outgoing broadcasts, and the stored copy
		// feeds the static queries; setting both here keeps them equal.
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	// ---------------------------------------------------------------------------------------    
    public static String getActionPrefix() {
    	// Matches the start of the action and broadcast strings above.
    	return "com.TordaVik.Shoutcastradio_1579122974_019ae76ab7.PlaylistManager.";
    }
	
	
	// ***************************************************************************************
	public Shoutcastradio_1579122974_019ae76ab7_PlaylistManager() {
		// The name IntentService gives its worker thread.
		super("Shoutcastradio_1579122974_019ae76ab7_PlaylistManager");
	}

	// ---------------------------------------------------------------------------------------
	@Override
	public void onCreate() { 

		// broadcastManager must be set here, before any intent reaches onHandleIntent, because
		// every result path broadcasts through it.
		super.onCreate();

		// Get local broadcast manager instance. 
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	// ---------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
	
		// Make sure playlist loading is cancelled
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Make sure expanding playlist is cancelled
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		
      	// Before this point, a pending or running loader is marked CANCELLED unless the status is
      	// SAVING, and a pending or running expander is cancelled.
      	super.onDestroy();
      	
	}
	
	// ---------------------------------------------------------------------------------------
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as soon as the intent arrives, so a cancel can reach a loader or
		// expander while the worker thread is still using it.
		if (intent != null) {
		    
			String action = intent.getAction();
			
			// If the intent is to cancel load/expand operations
			if (ACTION_CANCEL_PLAYLIST_OP.equals(action)) {
				
				// Nothing in this class resets this flag, so later jobs in the same service
				// instance also see it as cancelled.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// stopSelf with no start id stops the service even if other intents are queued,
				// and leads to onDestroy.
				stopSelf();
				
			}
		}
		
		// The superclass queues every intent for onHandleIntent, the cancel intent included; that
		// pass does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// ---------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Called from background thread
		if (intent != null) {
		    
			String action = intent.getAction();
			
			// If the intent is to load a stream playlist
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				
				// Set load status
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is 24 hours (86,400,000 ms); createLoadIntent
				// passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000L);

				Playlist tempPlaylist = null;
				
				// A null or empty filename is reported as ERROR_LOADING without trying to load
				// anything.
				if (filename != null && !"".equals(filename))
					tempPlaylist = loadPlaylist(filename, maxAge);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loading, because a cancel from onStartCommand may arrive while
				// loadPlaylist is running.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander  != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if (tempPlaylist != null) { 
					
					if (tempPlaylist != null) {

						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so a
						// receiver that calls getSharedPlaylist gets the new one.
						setSharedPlaylist(tempPlaylist);
						message.putExtra(EXTRA_FILENAME, filename);
						message.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
						broadcastManager.sendBroadcast(message);
						
					}
				} else {
						
					Intent message = new Intent();
					message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					message.putExtra(EXTRA_STATUS, status.name());
					message.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(message);
					
				}
				
			} else 
			
			// If the intent is to expand a playlist
			if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist left by the last load or expand; with none, it
				// fails at once as ERROR_EXPANDING.
				Playlist tempPlaylist = getSharedPlaylist();
				Playlist newPlaylist = null;
				
				if (tempPlaylist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = tempPlaylist.id;
					
				// With a missing extra the id is 0, which is never a valid resource id, so
				// getStringArray throws Resources.NotFoundException for it.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one passes this test. For
				// example, with a null filename and the flag true, savePlaylist later refuses it
				// and broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before expansion started skips the work and reports
				// CANCELLED_EXPANDING with the playlist id.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tempPlaylist.id);
					return;
					
				} else if (tempPlaylist != null) {

					Resources res = getResources();					
					
					if (res != null) {
						
						// Stored in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
						if (expander != null) {
				
							String[] filesArray = res.getStringArray(filesResourceId);
							String[] titlesArray = res.getStringArray(titlesResourceId);
							String[] descriptionsArray = res.getStringArray(descriptionsResourceId);
							String[] trackTypesArray = res.getStringArray(trackTypesResourceId);
							
							expander.description = tempPlaylist.description;
							
							expander.category = tempPlaylist.category;
							expander.author = tempPlaylist.author;
							expander.imageUrl = tempPlaylist.imageUrl;
							
							// Expand playlist
							newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, 
									   trackTypesArray).build();
							
						}
					}
				}
				
				// A cancel during expand wins over any playlist that build returned.
				if (expander != null && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else if (newPlaylist != null) {
					
					// AudioService gets the new playlist on the worker thread, before receivers of
					// the broadcast below.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about newPlaylist before the shared reference is
					// replaced with it.
					AudioService.onPlaylistExpanded(newPlaylist);
					
				 	if (newPlaylist != null) {
						
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_EXPANDED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						setSharedPlaylist(newPlaylist);
						message.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(message);
						
					}
				 	
				 	// Saving happens after the EXPANDED broadcast, so the status then moves on to
				 	// SAVING and then SAVED or ERROR_SAVING.
				 	if (saveAfterExpanding)
				 		savePlaylist(newPlaylist, filename);
				 	
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				
			} else 
			
			if (ACTION_SAVE_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.SAVING);				
				// Saves whatever playlist is shared at the time; if none exists, savePlaylist
				// reports ERROR_SAVING.
				Playlist tempPlaylist = getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(tempPlaylist, filename);
				
			} else
			
			if (ACTION_CANCEL_PLAYLIST_OP.equals(action)) {
				
				// Cancelling is handled in onStartCommand()
				
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------
	private void savePlaylist(Playlist newPlaylist, String filename) {

		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (newPlaylist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Get a new playlist loader instance to write the playlist to file 
			loader = new Playlist.PlaylistLoader(newPlaylist);

			// Write playlist to file
			if (loader != null) {

				// Success returns early; an IOException falls through to the ERROR_SAVING status
				// and error broadcast below.
				try {
					loader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
			        broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// ---------------------------------------------------------------------------------------
	private void broadcastPlaylistSaved(String filename) {
		
		// Reports only the filename; the saved playlist is whatever the caller passed in.
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(message);
		
	}
	
	// ---------------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {
		
		// EXTRA_STATUS comes from the status field, so every caller sets the failure status before
		// calling this.
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		
		// Filename and playlist id are optional and added only when present.
		if (filename != null)
			message.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(message);
		
	}
	
	// ---------------------------------------------------------------------------------------
    // Loads a saved playlist from file, unless it is older than the given maximum age
    // (a maximum age of 0 or less disables the age check).
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {

    	// Stays null on every path except a fresh, successful read.
    	Playlist newPlaylist = null;

		// Let's try to load the playlist, if we have a valid loader instance
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) try {

			// The time is taken before load runs, so the playlist's age is measured from when
			// loading began.
			long nowMilliSecs = System.currentTimeMillis();
			
			// Check if there is a playlist and load it if it is recent			
			loader.load(this, fileName);
			
			// Returns null, with ERROR_LOADING on failure; the caller broadcasts NOT_LOADED.
			if (loader.isCancelled() || loader.hasFailed()) {
				// A cancelled load that did not fail leaves the status at LOADING; onHandleIntent
				// then sees loader.isCancelled and reports CANCELLED_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// For example, now 1,000,000 and a timestamp of 400,000 give an age of 600,000 ms,
			// well under the 24-hour default.
			long playlistAgeMilliseconds = nowMilliSecs - loader.timestamp;
			
			// A negative age (timestamp later than now) is also treated as stale, but only when
			// the age check is on.
			if (maxAgeMilliseconds > 0 && 
					((playlistAgeMilliseconds < 0) || (playlistAgeMilliseconds > maxAgeMilliseconds))) {
				
				setStatus(PlaylistStatus.STALE);
				return null;
				
			} else { 

				// The file is read only after the age check passes, so a stale file is never
				// parsed.
				newPlaylist = loader.readPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the playlist here, before onHandleIntent makes it the
				// shared playlist and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(newPlaylist);
				
			}
			
		} catch (FileNotFoundException fnf) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

        return newPlaylist;
    }  

	
	// ***************************************************************************************
}
