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
 * An {@link IntentService} subclass for handling asynchronous playlist-related
 * tasks (load, save, expand, etc.) in a background thread.
 */
public class Radio113953_PlaylistManager extends IntentService {
	
	// Shared preferences
    private static final String PREFS_NAME = "com.TordaVik.Radio113953.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(). Renaming an enum constant makes readStatus throw for a value
     * stored under the old name.
     */
    private static final String KEY_STATUS = "STATUS";
	
    // Broadcasts
    private static final String ACTION_PREFIX = "com.TordaVik.Radio113953.PlaylistManager.";
    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with it in the
     * same process.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * onHandleIntent dispatches on these. CANCEL is also acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.TordaVik.PlaylistManager.extra.FILENAME";
	/**
	 * Extra keys use a different prefix from actions and broadcasts, so getActionPrefix does not
	 * match them.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.TordaVik.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.TordaVik.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * 0 means no age limit. When the extra is absent, onHandleIntent applies one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.TordaVik.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.TordaVik.PlaylistManager.extra.PLAYLIST_ID";
	
    // Local broadcast manager for sending broadcasts to other components.
	private LocalBroadcastManager broadcastManager;

    // The playlist loader currently in use (if any).
    private volatile Playlist.PlaylistLoader loader;
    
    // The playlist expander currently in use (if any).
    private volatile Playlist.PlaylistExpander expander;

	// Status flag.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Cancellation flag.
    private volatile boolean cancelled;
    
    // The loaded playlist.
    private static Playlist loadedPlaylist;
    
	
	/**
	 * Creates the service with a named worker thread.
	 */
	public Radio113953_PlaylistManager() {
		// The name labels the single worker thread. Intents are handled one at a time, in arrival
		// order.
		super("Radio113953_PlaylistManager");
	}

	
    /**
     * Creates an {@link Intent} for loading a playlist.
     * @param context
     * @param playlistFileName 
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113953_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // 0 turns off the age check, so a file of any age loads. The one-day default applies only
        // to intents without this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
	 * @param playlistFileName The name of the playlist file to load.
	 * @param maxAgeMillisec The maximum age of the file to be loaded, in milliseconds, or 0 if no age limit.
     * @return The playlist loaded from the file, or null.
     */
    private Playlist loadPlaylistFile(String playlistFileName, long maxAgeMillisec) {
    	// Kept in a field so onStartCommand and onDestroy, on the main thread, can cancel it while
    	// this runs on the worker thread.
    	this.loader = new Playlist.PlaylistLoader();
    	
		Playlist result = null;
		if (this.loader != null) {
			PlaylistStatus status;
	    	try {
				// The time is taken before loading, so how long the load takes does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
	    		this.loader.load(this, playlistFileName);
	    		// On cancel this returns null and leaves the status as the caller set it. On loader
	    		// error it returns null with status ERROR_LOADING.
	    		if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
	    			long age = now - this.loader.timestamp;
	    			// A timestamp later than now (negative age) also counts as stale. Example:
	    			// with a limit of 86,400,000 ms, a file written 90,000,000 ms ago gives STALE
	    			// and null.
	    			if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
	    				setStatus(PlaylistStatus.STALE);
	    				return result;
	    			}
	    	    	result = this.loader.readPlaylist(this);    		
	    	    	setStatus(PlaylistStatus.FRESH);
	    	    	// Hand the loaded playlist to the audio service.
	    	    	AudioService.onPlaylistLoaded(result);
	    		} else if (!this.loader.isCancelled()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    		// Every path through the try returns here, so the setStatus below runs only after
	    		// an exception.
	    		return result;
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first
	    		// to get NOT_FOUND rather than ERROR_LOADING.
	    		status = PlaylistStatus.NOT_FOUND;
	    	} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			} 
			setStatus(status);
		}
		return result;
    }

    /**
     * Saves a playlist to a file.
     * @param playlist The Playlist to save.
     * @param playlistFileName The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
    	// With no playlist, or a null or empty name, nothing is written. A null name is left out
    	// of the error broadcast.
    	if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFileName, null);
    	} else {
			setStatus(PlaylistStatus.SAVING);
    		this.loader = new Playlist.PlaylistLoader(playlist);
	    	if (this.loader != null) {
		    	try {
					// The loader also does the writing. onDestroy sees status SAVING and leaves it
					// uncancelled.
					this.loader.save(this, playlistFileName);
					// The status is set before the broadcast, so a receiver calling readStatus
					// sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
	    	}
    	}
    }

    /**
     * Retrieves the current status of the playlist manager.
     * @param context The Context for accessing shared storage
     * @return The status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The status lives in shared preferences so other components can read it without the
    	// service. With nothing stored, the result is UNKNOWN.
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(KEY_STATUS)) {
    			// valueOf throws IllegalArgumentException if the stored text is not a current
    			// constant name.
    			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

    /**
     * Checks to see if the playlist manager is currently expanding a playlist in memory.
     * @param context The Context for accessing shared storage
     * @return True if the playlist manager is currently expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks to see if the playlist manager is currently loading or expanding a playlist.
     * @param context The Context for accessing shared storage
     * @return True if the playlist manager is currently loading or expanding a playlist, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks to see if the playlist manager is currently saving a playlist or 
     * expanding a playlist in memory.
     * @param context The Context for accessing shared storage
     * @return True if the playlist manager is currently saving a playlist or 
     * expanding a playlist in memory, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * All action and broadcast names begin with this prefix.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Stores the loaded playlist in memory.
     * @param playlist The loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	// The field is static, so it outlives each service instance. EXPAND uses it as the source
    	// and SAVE writes it.
    	loadedPlaylist = playlist;
    }
    
    /**
     * Sets the current status of the playlist manager.
     * @param status A PlaylistStatus indicating the new status.
     */
    private void setStatus(PlaylistStatus status) {
    	// The field and the stored copy change together. broadcastError and the NOT_LOADED
    	// broadcast read the field, so set the status before sending them.
    	this.status = status;
    	saveStatus(KEY_STATUS, status);
    }
    
    /**
     * Broadcasts a message on successful save of a playlist.
     * @param playlistFileName The name of the playlist file that was saved.
     */
    private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a message on error loading, saving or expanding a playlist.
     * @param playlistFileName The name of the playlist file, or null if there was an error expanding a playlist.
	 * @param playlistId The unique ID of the playlist that was expanded, or null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Retrieves the in-memory copy of the latest loaded playlist.
     * @return The latest loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
	}
    
    /**
     * Saves the status of the playlist manager in shared storage.
     * @param key The key name of the status value.
     * @param value The status value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(key, value.name());
	        	// commit() writes synchronously, so readStatus right after setStatus sees the new
	        	// value.
	        	editor.commit();
	        }
    	}
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
        // Created here, before any intent reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread. Queued on the worker thread, it would
			// only run after the current task finished.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
		    	if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
				stopSelf();
	        }
		}
		// The cancel intent still goes to super, so it is queued and later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader also performs saves. While SAVING it is left running so the file write is not
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isRunning() || this.loader.isPending()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {	
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist file.
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 = 86,400,000 ms, which fits in an int. It is used only when the
				// extra is missing.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // 1 day
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist playlist = loadPlaylistFile(playlistFileName, maxAgeMillisec);
					// Cancellation is checked before the result, so a returned playlist is
					// discarded once a cancel has arrived.
					if (this.cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the fact that a playlist has been loaded successfully.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so a receiver calling
								// getLoadedPlaylist gets this playlist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        this.broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Broadcast the fact that a playlist was not loaded successfully.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylistFile left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
					        this.broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand a playlist in memory.
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static loadedPlaylist. With none, it fails as
				// ERROR_EXPANDING with no ID.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Get resource IDs.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Save after expanding?
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean
						doSave = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Do the expansion.
					Playlist playlist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so the main thread can cancel it during expand.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								// Get resources.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes =  resources.getStringArray(trackTypesResId);
								// Set unexpanded attributes of loaded playlist.
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								// Expand playlist and collate results.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion discards the
					// result.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// Hand the expanded playlist to the audio service.
							AudioService.onPlaylistExpanded(playlist);
							// Broadcast the fact that a playlist has been expanded successfully.
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces loadedPlaylist before the
								// broadcast, so a later SAVE writes it.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        this.broadcastManager.sendBroadcast(broadcast);
							}
							// Save playlist?
							if (doSave) {
								// Runs after the EXPANDED broadcast, so SAVED or an error follows
								// as a separate broadcast.
								savePlaylist(playlist, playlistFileName);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist to a file.
				final String playlistFileName;
				// Writes whatever loadedPlaylist holds at this moment: the last playlist loaded,
				// expanded or set from outside.
				setStatus(PlaylistStatus.SAVING);
				playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

}
