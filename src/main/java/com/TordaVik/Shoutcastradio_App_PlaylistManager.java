/*
 * Loads, expands and saves playlists on this service's worker thread, one queued intent at a time,
 * and reports each outcome with a local broadcast. Every step goes through setStatus, which keeps
 * the status in a field and also in shared preferences, so other components can query it through
 * readStatus and the is… helpers. The static currentPlaylist is the shared state: load and expand
 * replace it in their broadcast helpers, and expand and save read it. Cancel intents are caught in
 * onStartCommand on the main thread, so they reach a loader or expander that is already running.
 */
package com.TordaVik;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_App_PlaylistManager extends IntentService {

	/**
	 * Volatile because these are set on the worker thread but read and cancelled from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so the last loaded or expanded playlist is shared by every instance of this service
	 * and read by the static getters.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFIX = "com.TordaVik.Shoutcastradio_1579123032_2d95caebec.PlaylistManager.";
	private static final String PREFS_NAME = "com.TordaVik.Shoutcastradio_1579123032_2d95caebec.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.TordaVik.PlaylistManager.extra.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS="com.TordaVik.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID="com.TordaVik.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_SAVED= PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED= PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR=PREFIX+"broadcast.ERROR";
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;
	/**
	 * Key that holds the status enum's name inside the PREFS_NAME preferences.
	 */
	private static final String SAVED_PREF_STATUS="STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	public static String getPrefix()
	{ return Shoutcastradio_App_PlaylistManager.PREFIX; }
	
	/**
     * Create an intent to load a playlist from filename.
     *
     * @see IntentService
     * @param context context of caller
     * @param filename name of playlist
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
         // A max age of 0 makes loadPlaylist skip the age check, so a stored playlist is accepted
         // however old its timestamp is.
         Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_App_PlaylistManager.class);
         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
         return intent;
    }
	
	public Shoutcastradio_App_PlaylistManager() {
		super("Shoutcastradio_1579123032_2d95caebec_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast helper sends through
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Shoutcastradio_App_PlaylistManager.this);
	}
	
	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if ((status != PlaylistStatus.SAVING) 
				&& (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Unlike the loader, the expander is cancelled whatever the status is.
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind the job it is meant to stop.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Cancel intents are still passed on and queued, which is why onHandleIntent has an empty
		// branch for them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// When the extra is absent the default of one day applies; createLoadIntent always
        	// passes 0 instead.
        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        	// A null name is left out of the error broadcast, while an empty one is sent as the
        	// filename extra.
        	if ((filename == null) || "".equals(filename))
        	{
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	}
        	else
        	{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading returns and takes precedence, so a
				// playlist that was read is still reported as a cancelled load.
				if (cancelled || 
					((loader != null) && loader.isCancelled()) || 
					((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and sending
					// that status name lets receivers tell an old file from a missing one.
					Intent i = new Intent();
			        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        i.addCategory(Intent.CATEGORY_DEFAULT);
			        i.putExtra(EXTRA_STATUS, status.name());
			        i.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(i);
			        
				}
        	}
        }
        else if (ACTION_EXPAND.equals(action))
        {
    		setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	// Taken once as a local snapshot, so a later setCurrentPlaylist call cannot change the
        	// playlist partway through the expansion.
        	Playlist audPlaylist = currentPlaylist;
        	String playlistId = null;
        	
        	if (audPlaylist == null)
        	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
        	else
        	{
            	playlistId = audPlaylist.id;
	    		// Callers must supply all four ids; with the default 0, getStringArray throws
	    		// Resources.NotFoundException.
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	boolean saveAfterExpanding = false;
	        	// Saving is only requested when the filename is not empty; savePlaylist then also
	        	// rejects a null filename, which ends in ERROR_SAVING.
	        	if (!"".equals(filename))
	        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	if (cancelled)
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, audPlaylist.id);
	        		return;
	        	}
	        	else
	        	{
		        	if (audPlaylist != null)
		        	{
			        	Resources res = this.getResources();
			            if (res != null)
			            {
				    		expander = new Playlist.PlaylistExpander(
				    				audPlaylist.id, audPlaylist.name);
				    		if (expander != null)
				    		{
				    			String[] files = res.getStringArray(filesResId);
				    			String[] titles = res.getStringArray(titlesResId);
				    			String[] descriptions = res.getStringArray(descriptionsResId);
				    			String[] trackTypes = res.getStringArray(trackTypesResId);
				    			expander.description = audPlaylist.description;
				    			expander.category = audPlaylist.category;
				    			expander.author = audPlaylist.author;
				    			expander.imageUrl =  audPlaylist.imageUrl;
				    			// The four string arrays are passed side by side and built into a
				    			// new playlist that carries over the copied id, name and metadata.
				    			playlist = expander.expand(
				    					files, 
				    					titles, 
				    					descriptions, 
				    					trackTypes).build();

				    		}
			            }
		        	}
	        	}
	        	// A cancelled expander wins over any playlist it produced, just as in the load
	        	// branch.
	        	if ((expander != null) && expander.isCancelled())
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
	        	else if (playlist != null)
	        	{
	        		setStatus(PlaylistStatus.EXPANDED);
	        		// AudioService, the broadcast and any save use the expanded playlist, which
	        		// also replaces currentPlaylist.
	        		AudioService.onPlaylistExpanded(playlist);
	        		broadcastPlaylistExpanded(playlist);
		        	if (saveAfterExpanding)
		        		savePlaylist(playlist, filename);
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
        	}
        }
        else if (ACTION_SAVE.equals(action))
        {
    		// Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING again
    		// only if its inputs are valid.
    		setStatus(PlaylistStatus.SAVING);
        	Playlist p = currentPlaylist;
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(p, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
        	// Handled in onStartCommand.
        }
        
	}
	
	/**
	 * Static so that activities can check the persisted status with their own context; a missing
	 * key gives UNKNOWN, while a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus returnval = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				cw.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null)
		{
			if (settings.contains(SAVED_PREF_STATUS))
			{
				String s = settings.getString(SAVED_PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name());
				returnval = 
						PlaylistStatus.valueOf(s);
			
			}
					
		}
		return returnval;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
        	try {
        		// The time is taken before loading, so age = now − timestamp; for example, with a
        		// one-day maxAge of 86,400,000 ms, a file stamped two hours earlier has age
        		// 7,200,000 and is FRESH, and a negative age counts as STALE.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!(loader.isCancelled() || loader.hasFailed()))
        		{
            		long age = now - loader.timestamp;
            		if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
            		{
            			// The playlist is read only when it is fresh, so a stale file returns
            			// null; a cancelled load that has not failed leaves the status at LOADING.
            			playlist = loader.readPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		AudioService.onPlaylistLoaded(playlist);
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
        		
        	} catch (FileNotFoundException e) {
        		// Caught before IOException, which it extends, so a missing file gets its own
        		// NOT_FOUND status.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
    	    	e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
   
    	}
    	return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any component
	 * without a reference to this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/** Save a playlist to filename. */
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING step
		// below.
		if ((p != null) && (filename != null) && !"".equals(filename))
		{
    		setStatus(PlaylistStatus.SAVING);
    		// Replacing the loader with a saving one, while the status is SAVING, is what makes
    		// onDestroy leave this save running.
    		loader = new Playlist.PlaylistLoader(p);
    		if (loader == null)
    			return;
    		
    		try {
    			loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    			return;

    		} catch (IOException e) {
    			e.printStackTrace();
    		}			
		}

    		// Reached when the inputs are invalid or when save throws IOException.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
	}
	
	/**
	 * The field must be set before broadcastError runs, because that method sends status.name(),
	 * so every error path calls this first.
	 */
	private void setStatus(PlaylistStatus status1)
	{
		status = status1;
		saveStatus(SAVED_PREF_STATUS, status1);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent i = new Intent();
	        i.setAction(BROADCAST_PLAYLIST_LOADED);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        // currentPlaylist is replaced before sending, so a receiver that calls
	        // getCurrentPlaylist sees the new playlist.
	        currentPlaylist = playlist;
	        i.putExtra(EXTRA_FILENAME, filename);
	        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(i);
	        
		}		
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent i = new Intent();
	        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(i);
	        
		}		
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Unlike the error broadcast, this one carries no status extra.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
			Intent i = new Intent();
	        i.setAction(BROADCAST_PLAYLIST_SAVED);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        i.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(i);		
	}

	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences settings = 
				getSharedPreferences(PREFS_NAME, 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, s.name());
				// commit writes synchronously, so the stored status is current before the
				// following broadcast; this is acceptable because it runs off the main thread.
				editor.commit();
			}
					
		}
	}

}
