/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a playlist
 * file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its status both in the volatile status field and
 * in SharedPreferences, so the static readStatus and isBusy helpers can query it from any context
 * without a service instance. The static currentPlaylist links the requests: LOAD and EXPAND
 * replace it, while EXPAND and SAVE read it, so a LOAD must succeed first. Results go out as local
 * broadcasts, and CANCEL is handled in onStartCommand on the main thread by flagging the running
 * loader or expander.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio113954_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = 
		"com.TordaVik.Radio113954.PlaylistManager.";

	private static final String EXTRA_PREFIX = 
		"com.TordaVik.PlaylistManager.extra.";

	/**
	 * SharedPreferences file that holds the status under the key "STATUS"; storeStatus writes it
	 * and readStatus reads it.
	 */
	private static final String PREFS_NAME = 
		"com.TordaVik.Radio113954.PlaylistManager";

	/**
	 * Request extras are EXTRA_FILENAME and, optionally, EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	
	public static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Expands currentPlaylist using the four *_RES_ID extras, and can save the result to
	 * EXTRA_FILENAME.
	 */
	public static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";

	/**
	 * Assigned in onCreate, so every broadcast stays inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
    public static final String BROADCAST_PREFIX = 
		ACTION_PREFIX + "broadcast.";

	/**
	 * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	// Should only be broadcast if loading a playlist from a file failed
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS, holding the in-memory status name at send time, plus a filename or
	 * playlist id when either is non-null.
	 */
	public static final String BROADCAST_ERROR = 
		BROADCAST_PREFIX + "ERROR";
	
	// Extras used in both ACTIONS_ and BROADCAST_ intents
	
	// LOAD and SAVE ACTIONS and broadcasts
    public static final String EXTRA_FILENAME = 
    		EXTRA_PREFIX + "FILENAME";

	// For broadcasts containing a playlist id
    public static final String EXTRA_PLAYLIST_ID = 
    		EXTRA_PREFIX + "PLAYLIST_ID";
    
	// Extras in request intents
    
    // LOAD ACTION request only
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
    // EXPAND ACTION request only
	public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * Each *_RES_ID extra is read with a default of 0 when it is absent.
	 */
	public static final String EXTRA_TITLES_RES_ID = 
    		EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Extras in broadcast intents
    public static final String EXTRA_STATUS = 
    		EXTRA_PREFIX + "STATUS";
    
	// Intent Service data
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the persisted status; broadcasts read this field rather than
	 * SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy may mark it CANCELLED from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	// Could be loaded or expanded
	private static Playlist currentPlaylist;
	
    public Radio113954_PlaylistManager() {
        super("Radio113954_PlaylistManager");
    }

    // Builds an intent that loads a playlist from the given file.
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent giveLoadIntent = new Intent(
				ACTION_LOAD, null, ctx, 
				Radio113954_PlaylistManager.class);
	
		giveLoadIntent.putExtra(
				EXTRA_FILENAME, filename
		);
		
		giveLoadIntent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, 0L
		);
		
		return giveLoadIntent;
	}
	
	// Returns null for a stale playlist and leaves the status as STALE.
	private Playlist loadPlaylist(
		String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// Captured before load() so that the time spent reading does not add to loadAge.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
			
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadAge = now - loader.timestamp;
					boolean playlistIsStale = (
						maxAgeMillis > 0 &&
						(loadAge < 0 || loadAge > maxAgeMillis)
					);
					if (playlistIsStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist body is read only once the timestamp has passed the age
						// check.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			
						// AudioService is notified here; the LOADED broadcast is sent later by
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				       PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					sharedPref.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()
					)
				);
			}
		}
		return status;
	}

    public static String getActionPrefix() {
      return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips writing and ends as ERROR_SAVING with an
     * error broadcast; an IOException from save() ends the same way. Only a completed save sets
     * SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean playlistSaved = false;
		if (playlist != null 
		&& filename != null
		&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					playlistSaved = true;
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}		
		}
		if (!playlistSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Error broadcasts read this.status, so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		// Keep the status in memory and in shared preferences
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent giveSavedIntent = new Intent();
        
		giveSavedIntent.setAction(
			BROADCAST_PLAYLIST_SAVED
		);
		
		giveSavedIntent.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		
		giveSavedIntent.putExtra(
			EXTRA_FILENAME, filename
		);
		
		broadcastManager.sendBroadcast(
				giveSavedIntent
		);
	}

	/**
	 * commit() writes synchronously on the calling worker thread, so the static readers see the
	 * new value once setStatus returns.
	 */
	private void storeStatus(String statusKey, PlaylistStatus newStatus) {
		SharedPreferences sharedPref = this.getSharedPreferences(
		       PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(
					statusKey, newStatus.name()
				);	
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
        Intent giveErrorIntent = new Intent();
        
		giveErrorIntent.setAction(
			BROADCAST_ERROR
		);
		
		giveErrorIntent.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		
		giveErrorIntent.putExtra(
			EXTRA_STATUS,
			this.status.name()
		);
		
		if (filename != null) {
			giveErrorIntent.putExtra(
				EXTRA_FILENAME, filename
			);
		}
			
		if (playlistId != null) {
			giveErrorIntent.putExtra(
				EXTRA_PLAYLIST_ID, playlistId
			);
		}
		
		broadcastManager.sendBroadcast(
				giveErrorIntent
		);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(
			ContextWrapper contextWrapper) {
		// Reads the persisted status, so this works even when no service instance is running.
		return readStatus(contextWrapper) 
				== PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = 
				readStatus(contextWrapper);

		// EXPANDING counts as busy for both loading and saving, because an expand can save the
		// result afterwards.
		return 
				(status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = 
				readStatus(contextWrapper);

		return 
				(status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
      super.onCreate();
      // Must be set before any handler runs; IntentService calls onCreate before delivering
      // intents to onHandleIntent.
      broadcastManager = 
    		  LocalBroadcastManager.getInstance(
    		this
    	);
    }
	
	@Override
	public void onDestroy() {
		// Stop any loader or expander that might still be running.

		// Once we are saving a file, we won't cancel
		// because we will have started writing to a file.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Requests run one at a time in arrival order, so a later EXPAND or SAVE sees the
			// currentPlaylist left by an earlier LOAD.
			if (ACTION_LOAD.equals(action)) {	
				// LOADING is set before the filename is checked, so a missing filename moves the
				// status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
								
				final String filename = intent.getStringExtra(
					EXTRA_FILENAME
				);
				// Without the extra, a playlist is stale once it is older than 86400000 ms (24
				// hours).
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L
				);
				if (filename != null && !"".equals(filename)) {				
					Playlist playlist = loadPlaylist(
						filename, maxAgeMillis
					);
					
					// Any of the three flags counts as a cancel, including an expander left over
					// from an earlier EXPAND on this instance.
					if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
	                            Intent givePlaylistLoadedIntent = new Intent();

	    						givePlaylistLoadedIntent.setAction(
	    							BROADCAST_PLAYLIST_LOADED
	    						);
	    						
	    						givePlaylistLoadedIntent.addCategory(
	    							Intent.CATEGORY_DEFAULT
	    						);
	    						
	    						// The playlist is stored before the broadcast, so receivers that
	    						// call getCurrentPlaylist get the new one.
	    						setCurrentPlaylist(playlist);

	    						givePlaylistLoadedIntent.putExtra(
	    							EXTRA_FILENAME, filename
	    						);
	    						
	    						givePlaylistLoadedIntent.putExtra(
	    							EXTRA_PLAYLIST_ID, playlist.id
	    						);
	    						
	    						broadcastManager.sendBroadcast(
	    								givePlaylistLoadedIntent
	    						);
							}
						} else {
                            // Reached for a stale, missing or failed load; EXTRA_STATUS lets
                            // receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                            Intent givePlaylistNotLoadedIntent = new Intent();
    						
                            givePlaylistNotLoadedIntent.setAction(
    							BROADCAST_PLAYLIST_NOT_LOADED
    						);
    						
    						givePlaylistNotLoadedIntent.addCategory(
    							Intent.CATEGORY_DEFAULT
    						);
    						
    						givePlaylistNotLoadedIntent.putExtra(
    							EXTRA_STATUS,
    							this.status.name()
    						);
    						
    						givePlaylistNotLoadedIntent.putExtra(
    							EXTRA_FILENAME, filename
    						);
    						
    						broadcastManager.sendBroadcast(
    								givePlaylistNotLoadedIntent
    						);
						}
					}
				} else {
					// A null or empty filename: the error broadcast carries no filename extra when
					// it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {					
				setStatus(PlaylistStatus.EXPANDING);
				
				// The playlist is read once, so any replacement during the expansion does not
				// affect this request.
				Playlist playlistToExpand = currentPlaylist;
				
				Playlist expandedPlaylist = null;
				
				String playlistId = null;
				
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0
						);

					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0
						);

					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0
						);

					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0
						);
					
					String filename = intent.getStringExtra(
							EXTRA_FILENAME
						);
					
					boolean savePlaylist = false;
					
					// Only the empty string disables the save; a null filename can still request
					// one, which savePlaylist then rejects as ERROR_SAVING.
					if ("".equals(filename)) {
						savePlaylist = false;
					} else {
						savePlaylist = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false
						);
					}
					
					// A CANCEL already received stops the request before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources resources = getResources();

							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
									playlistToExpand.id,
									playlistToExpand.name
								);

								if (expander != null) {
									String[] expandedTrackFilenames = 
											resources.getStringArray(
										filesResId
									);
										
									String[] expandedTrackTitles = 
											resources.getStringArray(
										titlesResId
									);
										
									String[] expandedTrackDescriptions = 
											resources.getStringArray(
										descriptionsResId
									);
										
									String[] expandedTrackTypes = 
											resources.getStringArray(
										trackTypesResId
									);

									// The metadata is copied so that the built playlist keeps the
									// source playlist's description, author, category and imageUrl.
									expander.description = playlistToExpand.description;
									expander.author = playlistToExpand.author;
									expander.category = playlistToExpand.category;
									expander.imageUrl = playlistToExpand.imageUrl;
									
									expandedPlaylist = expander.expand(
										expandedTrackFilenames,
										expandedTrackTitles,
										expandedTrackDescriptions,
										expandedTrackTypes
									).build();
								}
							}
						}
					}
						
					// Checked after expand(), so a cancel that arrives during the expansion
					// discards its result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is notified before currentPlaylist is replaced and the
							// broadcast is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
	
							if (expandedPlaylist != null) {
	                            Intent givePlaylistExpandedIntent = new Intent();

	    						givePlaylistExpandedIntent.setAction(
	    							BROADCAST_PLAYLIST_EXPANDED
	    						);
	    						
	    						givePlaylistExpandedIntent.addCategory(
	    							Intent.CATEGORY_DEFAULT
	    						);
	    						
	    						setCurrentPlaylist(expandedPlaylist);
	    						
	    						givePlaylistExpandedIntent.putExtra(
	    							EXTRA_PLAYLIST_ID, expandedPlaylist.id
	    						);
	    						
	    						broadcastManager.sendBroadcast(
	    								givePlaylistExpandedIntent
	    						);
							}
							// The save runs after the EXPANDED broadcast, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (savePlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There was no current playlist to expand, so the error broadcast has neither
					// a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				
				String filenameToSave = intent.getStringExtra(
					EXTRA_FILENAME
				);
				savePlaylist(playlistToSave, filenameToSave);			
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	// Handles CANCEL right away, before the queued requests run.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can set the flags while onHandleIntent is busy with
        // an earlier request on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
            	cancelled = true;
            	
            	if (loader != null) {
					loader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
	
}
