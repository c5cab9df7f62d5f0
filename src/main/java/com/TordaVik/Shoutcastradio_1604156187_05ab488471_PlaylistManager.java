/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through LocalBroadcastManager. Every step records a
 * PlaylistStatus twice: in the volatile status field and in shared preferences under STATUS_KEY,
 * which is where the static getStatus and is...-checks read progress from any ContextWrapper. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which ACTION_EXPAND and
 * ACTION_SAVE then work on, so a load or setCurrentPlaylist must come first. ACTION_CANCEL is
 * acted on in onStartCommand on the main thread, by setting flags that the load and expand
 * branches check.
 */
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

public class Shoutcastradio_1604156187_05ab488471_PlaylistManager extends IntentService {
    
    /**
     * Shared by the four request actions and, through BROADCAST_ACTION_PREFIX, by every broadcast
     * action; getActionPrefix returns it.
     */
    private final static String ACTION_PREFIX = "com.TordaVik.Shoutcastradio_1604156187_05ab488471" + ".PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.TordaVik.PlaylistManager.extra.";
    
    // intent actions handled by this intent service:
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // extras (message parameters):
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A long; zero or less accepts a file of any age, and onHandleIntent uses 86400000 ms (24
     * hours) when the extra is absent.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * The four *_RES_ID extras name string-array resources read by ACTION_EXPAND; each falls back
     * to 0 when missing.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name(), sent with error and not-loaded broadcasts.
     */
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * When true and EXTRA_FILENAME is not empty, ACTION_EXPAND saves the expanded playlist to that
     * file.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    // broadcast actions:
    public final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
    /**
     * Static, so it outlives each service instance, since an IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private final static String PREFS_NAME = "com.TordaVik.Shoutcastradio_1604156187_05ab488471.PlaylistManager";
    
    /**
     * These three are touched by onStartCommand and onDestroy on the main thread while the worker
     * uses them, hence volatile.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    private final static String STATUS_KEY = "STATUS";

    // create a PLAYLIST_LOAD intent for the specified file
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent for this service; a max age of 0 makes loadPlaylist accept the file
		// however old it is.
		Intent intent = new Intent(ACTION_LOAD,null,context,Shoutcastradio_1604156187_05ab488471_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,(long)0);
		return intent;
	}


	public Shoutcastradio_1604156187_05ab488471_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Shoutcastradio_1604156187_05ab488471_PlaylistManager");
    }

	/**
	 * Returns null when the file is stale, missing, unreadable, or its open was cancelled or
	 * failed. A cancelled open leaves the status as it was; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist playlist = null;
        playlistFile = new PlaylistLoader();
        if (playlistFile != null) {
        	try {
	        	// Taken before load(), so time spent opening does not count toward the file's age.
	        	long now = System.currentTimeMillis();
	    		playlistFile.load(this,playlistFileName);
	    	    if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
	    	    	// successfully opened playlist file
	        		long age = now - playlistFile.timestamp;
	        		// Example: maxAge 86400000 and a file stamped 2 hours ago gives age 7200000,
	        		// which is FRESH; a timestamp later than now gives a negative age and STALE.
	        		if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
	        			// still fresh, load it:
		    	    	playlist = playlistFile.readPlaylist(this);
		    	    	setStatus(PlaylistStatus.FRESH);
					    // hand the loaded playlist to the audio service right away
				        AudioService.onPlaylistLoaded(playlist);
	        		}
	        		else {
	        			setStatus(PlaylistStatus.STALE);
	        		}
	    	    }
	    	    else if (playlistFile.hasFailed()) {
	    	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    	    }
        	}
        	catch (FileNotFoundException fnfe) {
        		// Caught before IOException because FileNotFoundException is a subclass; reversing
        		// the two catches would report every missing file as ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
		return playlist;
    }
    
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,0);
    	if (settings != null && settings.contains(STATUS_KEY)) {
    		// Only names written by putStatus are expected here; any other string would make
    		// valueOf throw IllegalArgumentException.
    		status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE will operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
        	// On the expand-then-save path this is where SAVING is first set; onDestroy leaves the
        	// loader running while the status is SAVING.
        	setStatus(PlaylistStatus.SAVING);
            // Replaces any loader kept from an earlier load.
            playlistFile = new PlaylistLoader(playlist);
            if (playlistFile == null) {
            	return;
            }
            try {
                playlistFile.save(this,playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on invalid arguments or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName,null);
    }
	
    /**
     * The field feeds the EXTRA_STATUS of broadcasts from this instance, and the stored copy
     * serves the static status checks.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(STATUS_KEY,status);
    }

	private void broadcastPlaylistSaved( String playlistFileName ) {
	    Intent localIntent = new Intent();
	    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    // Receivers filter on the action BROADCAST_PLAYLIST_SAVED, with the file name as the only
	    // extra.
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

	    // Add the data
	    localIntent.putExtra(EXTRA_FILENAME, playlistFileName);

	    // Broadcasts the Intent to receivers in this application
	    broadcaster.sendBroadcast(localIntent);
	  }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,0);
        if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	// commit() writes synchronously, so the status is stored before the broadcast that
	        	// usually follows setStatus.
	        	editor.putString(key,status.name());
		        editor.commit();
	        }
        }
    }

	/**
	 * Always carries the current status; file name and playlist id are added only when non-null,
	 * e.g. a cancelled expand sends CANCELLED_EXPANDING plus the playlist id and no file name.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
	    Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add extras to intent:
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts the Intent to receivers in this application
		broadcaster.sendBroadcast(localIntent);
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	// These checks read the stored status, so they show the last setStatus even from a
    	// component that did not start the request.
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast has
     * a manager to send through.
     */
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
    	// A loader is not cancelled while SAVING, so a save in progress finishes; a pending or
    	// running load is marked CANCELLED by writing its state directly.
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
    		playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before reading so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	Playlist playlist = null;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// createLoadIntent always supplies 0, so the 24-hour default applies only to
            	// intents built elsewhere.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L); // default: 24 hours
            	if (filename != null && !"".equals(filename)) {
            		playlist = loadPlaylist(filename,maxAge);
            	}
            	else {
            		// A missing or empty file name ends the request here with ERROR_LOADING and an
            		// error broadcast.
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename,null);
            		return;
            	}
            	
            	// Any of three cancel signals (the service flag, the loader or the expander) turns
            	// the outcome into CANCELLED_LOADING, replacing the loaded or not-loaded
            	// broadcast.
            	if (! (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
	            	if (playlist != null) {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Stored before the broadcast is sent, so receivers that call
	            		// getCurrentPlaylist see the new playlist.
	            		currentPlaylist = playlist;
	            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            		broadcaster.sendBroadcast(broadcastIntent);
	            	}
	            	else {
	            		Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
	        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        		    broadcaster.sendBroadcast(broadcastIntent);
	            	}
            	}
            	else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename,null);
            	}
            }
            
            else if (ACTION_EXPAND.equals(action)) {
            	// EXPANDING is stored first so isExpanding and the combined checks report it
            	// during the whole expansion.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Copied to a local so a concurrent setCurrentPlaylist cannot switch playlists
            	// partway through.
            	Playlist playlistToBeExpanded = currentPlaylist;
            	if (playlistToBeExpanded != null) {
	            	Playlist expandedPlaylist = null;
	            	
	            	String playlistId = playlistToBeExpanded.id;
	            	
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving needs both the flag and a non-empty file name.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	// Taken once, so the reporting branch below does not report a cancel a second
	            	// time.
	            	boolean cancelledBeforeExpanding = cancelled;
	            	if (cancelledBeforeExpanding) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,playlistToBeExpanded.id);
	            	}
	            	else {
	            		Resources res = getResources();
	            		if (res != null) {
	            			// Id and name go in through the constructor; description, image URL,
	            			// category and author are copied on the following lines.
	            			playlistExpander = new PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
	            			if (playlistExpander != null) {
		            			String[] fileNames = res.getStringArray(filesResId);
		            			String[] titles = res.getStringArray(titlesResId);
		            			String[] descriptions = res.getStringArray(descriptionsResId);
		            			String[] trackTypes = res.getStringArray(trackTypesResId);
		            			playlistExpander.description = playlistToBeExpanded.description;
		            			playlistExpander.imageUrl = playlistToBeExpanded.imageUrl;
		            			playlistExpander.category = playlistToBeExpanded.category;
		            			playlistExpander.author = playlistToBeExpanded.author;
		                		expandedPlaylist = playlistExpander.expand(
		                				fileNames, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	}
            		
            		// Checked in order: cancel before expanding, cancel during expansion, success,
            		// and otherwise an error such as null resources or a null build result.
            		if (cancelledBeforeExpanding) {
            			// already reported as cancelled above
            		}
            		else if (playlistExpander != null && playlistExpander.isCancelled()) {
            			// cancelled
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null,playlistId);
            		}
            		else if (expandedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// Called with the expanded playlist, before currentPlaylist is switched
            			// to it.
            			AudioService.onPlaylistExpanded(expandedPlaylist);
        				Intent broadcastIntent = new Intent();
        			    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			    // Switched before the broadcast so receivers reading getCurrentPlaylist
        			    // get the expanded playlist.
        			    currentPlaylist = expandedPlaylist;
        			    // Add extras to intent:
        			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        			    // Broadcasts the Intent to receivers in this application
        			    broadcaster.sendBroadcast(broadcastIntent);
            			// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
            			// before PLAYLIST_SAVED or ERROR, and the status then moves to SAVING.
            			if (saveAfterExpanding) {
            				savePlaylist(expandedPlaylist,filename);
            			}
            		}
            		else {
            			// error
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null,playlistId);
            		}
            	}
            	else {
            		// No current playlist to expand, so the error broadcast has neither a file
            		// name nor a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null,null);
            	}
            }
            
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Works on currentPlaylist, so it needs an earlier load, expand or
            	// setCurrentPlaylist; savePlaylist sets SAVING again and handles a null playlist.
            	savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            }
            
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        String action = intent.getAction();
	    	// onStartCommand runs on the main thread when the intent arrives, ahead of the queued
	    	// work, so a cancel takes effect while a worker step is running.
	    	if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistFile != null) {
	            		playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	// Stopping the service also triggers onDestroy, which checks the loader and
            	// expander again.
            	stopSelf();
            }
    	}
		// super queues every intent, a cancel included, for onHandleIntent, where the cancel
		// branch does nothing.
		return (super.onStartCommand(intent, flags, startId));
    }
}
