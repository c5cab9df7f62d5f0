/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, which receives play, pause, stop, previous and next requests as startService
 * intents. Playlists that are not expandable are built straight from resource arrays. Expandable
 * ones are loaded or expanded by Radio113753_PlaylistManager, and the result comes back as local
 * broadcasts that PlaylistManagerReceiver adopts and passes on to the service. onStart binds the
 * service and registers three LocalBroadcastManager receivers, and onStop unbinds and unregisters
 * them; audioService itself is cleared only in onDestroy. Track-info lookups run background tasks
 * between progress dialog 3 and result dialog 2, and ringtone requests pass write-settings and
 * storage permission checks before SetRingtoneService is started.
 */
package com.TordaVik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles row taps and row context menus from AudioListAdapter, and clicks on the transport
 * buttons, all in the activity itself.
 */
public class Radio113753 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator, View.OnClickListener {

	/**
	 * A value of -1 means the station id has not been read yet. onCreate fills it from
	 * LabelUtils.getStationId, and share text uses it as the fallback label when no track text is
	 * available.
	 */
	int themeIndex = -1;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Holds 1 for ringtone, 2 for notification or 3 for alarm, the same codes as the context-menu
	 * group ids, or -1 when nothing is pending. It survives the permission dialogs and the system
	 * settings screen, and the rationale dialog also uses it as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * The playlist position that pendingRingtoneType applies to, or -1; it is cleared together
	 * with the type in every completion or cancel path.
	 */
	private int pendingItemIndex = -1;

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	static private boolean isFirstRun = true;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

    // Broadcast receiver for receiving status updates from the AudioService.
    private AudioServiceReceiver audioReceiver;

	/**
	 * Created lazily and reused by showToast, so a new message replaces the text of the existing
	 * toast instead of creating another one.
	 */
	private Toast toast = null;

	/**
	 * The last text put in the track title view; it is saved in instance state and written back
	 * into the title in onCreate.
	 */
	private String statusText;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Both colors are overwritten by applyThemeColors when the toolbar_theme attribute resolves or
	 * a swatch colour arrives.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccent = -536870913;
	private int swatchColor;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop still unbinds a connection
	 * that has not yet been made.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

    // Connection to the audio service.
    private AudioService audioService;
	/**
	 * Set only when cacheConnection connects. Download, download-and-play and delete fall back to
	 * starting AudioCacheService with an intent while this is null; cancel and reset need it
	 * bound.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private View trackInfoView;
	/**
	 * Dialog 2 content and scroll offset, kept in fields so the dialog can be refilled by
	 * onPrepareDialog and restored after the activity is recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info dialog 3 is fetching. It is saved as a Parcelable under
	 * "GettingTrackInfo" so that a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask pendingTask;
	private AdHandle pendingCacheRequest;
	/**
	 * Uri of the last live stream whose lookup gave no metadata. differsFromLastBad compares
	 * against it so the same stream skips the network fetch and shows its basic info at once.
	 */
	volatile String lastBadHtml;

	// Potential ringtone-able types:
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate both the context-menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * Saved and restored through instance state. onRestart and onStop use it to decide whether the
	 * playlist manager must load, expand or save.
	 */
	private boolean playlistExpandable; // Whether the playlist is expandable (vs. fixed)

	/**
	 * autoPlayPending is true only on a fresh launch that did not come from the notification, and
	 * it is used up once by refreshPlaylistView or onServiceConnected. retainingConfig is set when
	 * a configuration instance is retained and cleared again in onPause.
	 */
	private boolean autoPlayPending, retainingConfig;

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    protected boolean isDetailActivity() {
	    return false;
	}

	/**
	 * Inflates audio_main, which must hold the recycler, the music_controls stub and the
	 * contentAdLayout that onCreate looks up.
	 */
	protected void setContentView() {
		setContentView(com.TordaVik.R.layout.audio_main);
	}

	/**
	 * Shared by every instance of this activity because the field is static.
	 */
	static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.TordaVik.R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.TordaVik.R.string.Radio113753_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Yields "radio_event" ("Radio" lower-cased plus the suffix).
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share or "listening to" text for one item. For example, title "Song", artist "A"
	 * and year "1999" give "Song (A, 1999)". Album only gives "Song (B)". A shareable uri is
	 * appended after a space. With no title, the bare uri is used with no metadata and no
	 * shareable check. A null item or an empty title and uri give "", which callers replace with
	 * the station label.
	 */
	private String getListeningText(AudioItem item) {
    	String itemName = "";
    	if (item != null) {
    		String title = item.title;
			if (title != null && title.length() > 0) {
				String author = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Metadata goes in parentheses separated by ", ", in the order artist, album,
				// year, and only the parts that are present are included.
				if (hasAuthor || hasAlbum || hasYear) {
					title += " (";
					if (hasAuthor) {
						title += author;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					title += (title.length() > 0 ? " " : "") + item.uri;
				}
				itemName = title;
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					itemName = item.uri;
				}
			}
		}
		// The empty string is returned unwrapped so callers can test its length and choose their
		// own fallback.
		return (itemName.length() > 0) ? getString(com.TordaVik.R.string.listening_to, itemName) : "";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
        	return;

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }


    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the playlist position, which onContextItemSelected reads back. The
     * track-info entry is only added when the item exists, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
    	if (playlist != null  &&  playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
    			menu.add(6, position, 0, com.TordaVik.R.string.audio_context_menu_track_info);
			} else {
    			menu.setHeaderTitle(com.TordaVik.R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				if (hasTelephony())
    				menu.add(1, position, 0, com.TordaVik.R.string.audio_context_menu_ringtone);
			}
    		if (notificationAllowed) {
    			menu.add(2, position, 0, com.TordaVik.R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmAllowed) {
    			menu.add(3, position, 0, com.TordaVik.R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareAllowed) {
    			menu.add(4, position, 0, com.TordaVik.R.string.audio_context_menu_share);
    		}
    	}
    }


    /**
     * An item id of -1 carries no playlist position and goes straight to the superclass. Any group
     * not listed below also goes there.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
			return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent intent = null;

        switch (groupId) {

        // If system settings are already writable, this goes straight to the storage-permission
        // step. Otherwise an explanation dialog opens the settings screen, and onActivityResult
        // with request 50 resumes the same request.
        case 1: // Set ringtone
            if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
            }
        	break;

        case 2: // Set notification sound
            if (notificationAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
            }
        	break;

        case 3: // Set alarm sound
            if (alarmAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
            break;

        // Share text comes from getListeningText. When that is empty, the station label is wrapped
        // in the listening_to string instead.
        case 4: // Share
            if (shareAllowed) {
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(position);
                    if (pi != null) {
                    	String itemName = getListeningText(pi);
                    	if (itemName.length() == 0)
                    		itemName = getString(com.TordaVik.R.string.listening_to, LabelUtils.getLabel(this, themeIndex));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, itemName);
                    } else {
                        Toast.makeText(this, com.TordaVik.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.TordaVik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        	break;

        // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to decide
        // which lookup task to start.
        case 6: // Get/show track info
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(position);
        		if (audioItem != null) {
            		pendingItem = audioItem;
        			showDialog(3);
        		}
        	}
        	break;

        // Builds a PendingIntent that tells AudioService to play this position with player type 3
        // once the cache service finishes the download. It carries the playlist id, the manager's
        // action prefix, the title and a second PendingIntent that reloads the saved playlist
        // JSON. With that, the service can rebuild the list even if this activity is gone.
        case 11: // Download, then play once cached
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(position);
        		// Live streams have no finite file to download, so only cacheable, non-live items
        		// are handled.
        		if (audioItem != null  &&  audioItem.isCacheable()  &&  !audioItem.type.isLiveStream()) {
	        		// Each PendingIntent gets its own request code from RequestCodes.next(). With
	        		// flags 0, an existing matching PendingIntent would otherwise be returned with
	        		// its old extras.
	        		int requestCode = RequestCodes.next();
	        		Playlist currentPlaylist = playlist;
	        		String title = audioItem.title;
	        		Intent action = new Intent("com.TordaVik.audio.action.PLAY", null, this, AudioService.class);
	        		action.putExtra("com.TordaVik.extra.TRACK_INDEX", position);
	        		action.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
	        		if (currentPlaylist != null)
	        			action.putExtra("com.TordaVik.extra.PLAYLIST_ID", currentPlaylist.id);
	        		action.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX", Radio113753_PlaylistManager.getActionPrefix());
	        		if (title != null  &&  !title.isEmpty())
	        			action.putExtra("com.TordaVik.extra.TITLE", title);
	        		Intent loadIntent = Radio113753_PlaylistManager.createLoadIntent(this, "Radio113753_playlist.json");
	        		action.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
	        				PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
       				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, action, 0);
       				if (pendingIntent != null) {
                   		// A bound cache service is called directly. Otherwise a DOWNLOAD intent
                   		// carries the autoplay flag and the PendingIntent to the service.
                   		if (cacheService != null) {
                       		cacheService.download(audioItem.uri, false, true, pendingIntent);
                   		} else {
                       		Intent cacheIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD",
                       				null, getApplicationContext(), AudioCacheService.class);
                       		cacheIntent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
                       		cacheIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                       		cacheIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                   		}
                   		getEventPrefix();
                   		getActivityTitleForAnalytics();
                    } else {
                   		Toast.makeText(this, com.TordaVik.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               		}
        		}
        	}
        	break;

        // Same eligibility as case 11 but without autoplay. A bound service queues the download,
        // and an unbound one is started with a DOWNLOAD intent.
        case 12: // Download
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(position);
        		if (audioItem != null  &&  audioItem.isCacheable()  &&  !audioItem.type.isLiveStream()) {
        			Intent cacheIntent = null;
            		if (cacheService == null) {
                		cacheIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD",
                				null, getApplicationContext(), AudioCacheService.class);
                		cacheIntent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
                		cacheIntent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
            		} else {
            			cacheService.queueDownload(audioItem.uri);
        			}
                    if (cacheIntent != null) {
                        startService(cacheIntent);
                    }
        		}
        	}
        	break;

        // Cancelling needs the bound cache service; without it this does nothing.
        case 13:
        	if (playlist != null  &&  cacheService != null) {
        		AudioItem audioItem = playlist.getItem(position);
        		if (audioItem != null) {
        			cacheService.cancelDownload(audioItem.uri);
        		}
        	}
        	break;

        case 14:
        case 15:
        	playTrack(position);
        	getEventPrefix();
        	getActivityTitleForAnalytics();
        	break;

		// Acts only when the service holds this playlist and the position is its current track.
		// playerType and autoplay are set on the service before the pause action is sent.
		case 16: // Pause playback
			if (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())
				&&  playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
  	    		Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
  	    		startService(serviceIntent);
        	}
			break;

		case 17: // Stop playback
        	if (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())
				&&  playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
  	    		Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
  	    		startService(serviceIntent);
        	}
			break;

		// For the track that is playing now, playback is stopped and its cache entry reset. For
		// any other track only the cache entry is reset. The list is redrawn only if something
		// changed, so row indicators show the new state.
		case 18: // Clear playback
        	if (audioService != null  &&  playlist != null) {
        		boolean changed = false;
        		if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
        			audioService.playerType = 3;
        			audioService.setAutoPlay(false);
        			audioService.stopPlayback();
	    			if (cacheService != null) {
	    				cacheService.resetItem(playlist.getUri(position), 0);
	    			}
        			changed = true;
        		} else if (cacheService != null) {
    				cacheService.resetItem(playlist.getUri(position), 0);
					changed = true;
        		}
				if (changed) {
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
				}
        	}
			break;

		case 19: // Delete cached files
			if (playlist != null) {
	    		AudioItem audioItem = playlist.getItem(position);
	    		if (audioItem != null) {
                	if (cacheService == null) {
	            		Intent cacheIntent = new Intent("com.TordaVik.AudioCache.action.DELETE",
	            				null, getApplicationContext(), AudioCacheService.class);
	            		cacheIntent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
	                    startService(cacheIntent);
                	} else {
                		cacheService.delete(audioItem.uri);
            		}
	    		}
			}
        	break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its guards let nothing happen.
        return true;
    }

	// Track to play as soon as the service is bound.
	private int autoPlayTrack = -1;

	/**
	 * Order matters: the controls stub must be inflated before the buttons are looked up, and
	 * savedInstanceState must be read before the playlist branch, which depends on the restored
	 * track-info state.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		Intent intent;

		setToolbarTitle(com.TordaVik.R.string.Radio113753_activity_title);

		// The music_controls stub is filled with radio_controls. setInflatedId(View.NO_ID) lets
		// the inflated root keep the id from its own layout, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(com.TordaVik.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.TordaVik.R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The transport buttons live inside the inflated controls, so they can only be found after
		// the stub is inflated.
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.TordaVik.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.TordaVik.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(com.TordaVik.R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(com.TordaVik.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
		    themeIndex = LabelUtils.getStationId(this);

		// showTrack becomes true if the info dialog was open or an info fetch was still pending
		// when the state was saved.
		boolean showTrack = false;
		if (savedInstanceState != null) {
			showTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrack;
			// The keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showTrack = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// Restoring this flag lets a refresh spinner requested before recreation start once
			// onCreateOptionsMenu finds the refresh item.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean playAfterServiceBound = true;
		if ((intent = getIntent()) != null) {
			// The extra is honoured only when savedInstanceState is null, so a rotation does not
			// restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Launches from the playback notification must not start playback again.
            playAfterServiceBound = !intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch from the launcher gives true; a recreation, or a launch from the
		// notification, gives false.
		autoPlayPending = savedInstanceState == null && playAfterServiceBound;

		// When the manager is idle, the playlist source is decided here. When the manager is
		// already loading or expanding, no second request is sent and the result arrives through
		// PlaylistManagerReceiver.
		if (!Radio113753_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.TordaVik.R.array.Radio113753_track_types, com.TordaVik.R.array.Radio113753_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
		        // 1000*60*60*24 = 86,400,000 ms. A max age of 0 is passed instead when the info
		        // dialog was open or was fetching.
		        long maxAge = 1000*60*60*24; // 24 hours in milliseconds
		        boolean hasCacheItem = showingTrackInfo || showTrack;
				loadPlaylist(hasCacheItem ? 0 : maxAge);
			} else {
				// A fixed playlist is built right away from the resource arrays and shown without
				// the manager. Its name, modes and id match the ones expandPlaylist seeds, so the
				// two paths give lists with the same id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio113753/radio_playlist_6";
				Playlist.PlaylistExpander builder = expander.withResources(this, com.TordaVik.R.array.Radio113753_track_files, com.TordaVik.R.array.Radio113753_track_titles,
						com.TordaVik.R.array.Radio113753_track_descriptions, com.TordaVik.R.array.Radio113753_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes expandability here; after recreation the restored
				// values are kept.
				playlistExpandable = Playlist.isExpandable(this, com.TordaVik.R.array.Radio113753_track_types, com.TordaVik.R.array.Radio113753_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Show the refresh progress while the playlist manager is expanding.
			if (Radio113753_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

        // Specify that the audio stream should use the volume up/down buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(com.TordaVik.R.id.contentAdLayout));

		// The display rotation at creation time is kept in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyThemeColors to take the primary color from the toolbar theme.
		applyThemeColors(-1);
    }

	private int lastRotation = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(com.TordaVik.R.id.contentAdLayout));
	}

	/**
	 * A vibrant value of -1 means no swatch colour, so the controls background is left as is.
	 * primaryDark goes to applyThemeColors, where -1 again means the theme colour is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int primaryDark) {
		if (vibrant != -1) {
			swatchColor = vibrant;
			LinearLayout controlsLayout = (LinearLayout) findViewById(com.TordaVik.R.id.music_controls);
			if (controlsLayout != null)
			    controlsLayout.setBackgroundColor(swatchColor);
		}
		applyThemeColors(primaryDark);
	}

	/**
	 * The parameter is the color to use; -1 means read it from the toolbar_theme attribute, and if
	 * that attribute does not resolve, toolbarColor keeps its previous value. The play, pause and
	 * stop icons are tinted with SRC_IN, and the title and time text take the same color.
	 */
	private void applyThemeColors(int vibrant) {
		if (vibrant == -1) {
			int themeColorAttributeId = ThemeUtils.resolveThemeAttr(this, com.TordaVik.R.attr.toolbar_theme);
			if (themeColorAttributeId != 0) {
				Context themeResourceId = ThemeUtils.getThemedContext(this, themeColorAttributeId);
				vibrant = ThemeUtils.getPrimaryColor(themeResourceId);
				toolbarColor = vibrant;
			}
		} else {
			toolbarColor = vibrant;
		}
		// The accent starts out as the toolbar color and is replaced only when the theme attribute
		// resolves.
		toolbarAccent = toolbarColor;
		int themeColorAttributeId = ThemeUtils.resolveThemeAttr(this, com.TordaVik.R.attr.toolbar_theme);
		if (themeColorAttributeId != 0) {
			Context vibrantDark = ThemeUtils.getThemedContext(this, themeColorAttributeId);
			toolbarAccent = ThemeUtils.getSecondaryColor(vibrantDark, toolbarColor);
		}

		ImageView play = (ImageView) findViewById(com.TordaVik.R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(com.TordaVik.R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(com.TordaVik.R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}

		TextView trackCurrentTime = (TextView) findViewById(com.TordaVik.R.id.time_current);
		if (trackCurrentTime != null) {
			trackCurrentTime.setTextColor(toolbarColor);
		}

		ImageView stop = (ImageView) findViewById(com.TordaVik.R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Exists only while the options menu includes the refresh action; null otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was asked for before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; decides whether the refresh action stays in the menu.
	 */
	private boolean needRefreshAction;

    /**
     * The share action is pinned to the toolbar with its icon, or removed when shareMenuVisible is
     * false. The refresh action is removed unless needRefreshAction is set, and a spinner that was
     * waiting for this menu is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.TordaVik.R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(com.TordaVik.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.TordaVik.R.drawable.ic_share_black_24dp);
                }
            }
		} else {
        	menu.removeItem(com.TordaVik.R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.TordaVik.R.id.refresh);
            if (startProgressWhenReady)
        		startRefreshProgress();
		} else {
			refreshMenuItem = null;
        	menu.removeItem(com.TordaVik.R.id.refresh);
		}

  		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	private boolean shareMenuVisible = true;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;
    	switch (item.getItemId()) {
    	// No current-track lookup happens here; the item only shows a message.
    	case com.TordaVik.R.id.goto_current_track:
    		Toast.makeText(this, com.TordaVik.R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    		break;

    	// The scroll position is saved first so that refreshPlaylistView's restoreListPosition
    	// returns to it after the expansion.
    	case com.TordaVik.R.id.refresh:
    		saveListPosition();
    		expandPlaylist();
    		getEventPrefix();
    		getActivityTitleForAnalytics();
    		handled = true;
    		break;

    	// The repeat items count as handled only when a playlist exists; otherwise the superclass
    	// gets them.
    	case com.TordaVik.R.id.repeat_mode_all:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			handled = true;
    			break;
    		}
    		handled = false;
    		break;

    	case com.TordaVik.R.id.repeat_mode_off:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			handled = true;
    			break;
    		}
    		handled = false;
    		break;

    	case com.TordaVik.R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			handled = true;
    			break;
    		}
    		handled = false;
    		break;

    	// Prefers the service's now-playing text unless it equals the no_track placeholder, and
    	// appends the current item's uri when it is shareable. Without a loaded track it uses the
    	// playlist's current item. If both give nothing, the station label is shared.
    	case com.TordaVik.R.id.share: {
    		String text = "";
    		if (audioService != null  &&  audioService.hasTrack()) {
    			String nowPlaying = audioService.getNowPlayingText();
    			if (nowPlaying != null  &&  nowPlaying.length() > 0
    					&&  !nowPlaying.equals(getString(com.TordaVik.R.string.no_track))) {
    				text = getString(com.TordaVik.R.string.listening_to, nowPlaying);
    			}
    			AudioItem current = audioService.getCurrentItem();
    			if (current != null  &&  current.hasShareableUri()) {
    				if (text.length() > 0)
    					text = text + " ";
    				text = text + current.uri;
    			}
    		} else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
    			text = getListeningText(playlist.getCurrentItem());
    		}
    		String shareText = text.length() == 0
    				? getString(com.TordaVik.R.string.listening_to, LabelUtils.getLabel(this, themeIndex))
    				: text;
    		Intent intent = new Intent(Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		intent.putExtra(Intent.EXTRA_TEXT, shareText);
    		startActivity(intent);
    		handled = true;
    		break;
    	}

    	// The shuffle items change the mode but report false, so the superclass also receives
    	// them.
    	case com.TordaVik.R.id.shuffle_mode_off:
    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		handled = false;
    		break;

    	case com.TordaVik.R.id.shuffle_mode_on:
    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    		handled = false;
    		break;

    	case com.TordaVik.R.id.stop:
    		if (audioService != null) {
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
    		handled = true;
    		break;

    	default:
    		handled = false;
    		break;
    	}
    	// Unhandled items, and items that report false, are passed to the superclass.
    	return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless the service holds this activity's playlist. The title is taken from the
     * service only while trackTitleView is null, which playTrack and onStop arrange. A position of
     * -1 is shown as 0:00, and progressRunnable is started while the service plays.
     */
    private void updatePlaybackUi() {
        // Restore the UI based on the playlist state.
  	    if (audioService != null  &&  isPlayingCurrentPlaylist()) {
	    	if (audioService.hasTrack()) {
    			if (trackTitleView == null) {
    				setTrackTitle(audioService.getNowPlayingText());
    			}
	    		int position = audioService.getPosition();
	    		if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
	    		// A one-second delay, after which progressRunnable keeps rescheduling itself as
	    		// long as playback continues.
	    		if (audioService.isPlaying()) { // Playing, so show progress
	                if (timeCurrentView != null)
		    			timeCurrentView.postDelayed(progressRunnable, 1000); // Update once per second
	    		}
	    	} else {
				setTimeText("0:00");
	    	}
    	    updatePlaybackButtons(audioService.isPlaying());
    	}
    }

	/**
	 * Only checks that the service holds the same playlist, not that anything is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
    	return audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist());
    }

	/**
	 * Swaps play and pause. Pause shows only when playing is true and the service holds this
	 * playlist; in every other case play shows.
	 */
	private void updatePlaybackButtons(boolean playing) {
    	boolean useSkipButtons = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.TordaVik.R.id.play);
    	if (playButton != null) {
    		if (useSkipButtons)
    			playButton.setVisibility(View.GONE);
			else
    			playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.TordaVik.R.id.pause);
    	if (pauseButton != null) {
    		if (useSkipButtons)
    			pauseButton.setVisibility(View.VISIBLE);
			else
    			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the playlist index first, then gets the item through the adapter and returns early if
	 * there is none. With a service, it hands over the playlist, sends the play action with the
	 * index and clears trackTitleView so the next UI update reads the new now-playing text.
	 * Without a service only the index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

	    	Intent serviceIntent = new Intent(audioService.getPlayAction(),
	    			null, this, audioService.getClass());
	    	serviceIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
	    	startService(serviceIntent);

			// The call that started the service has already run, so binding now connects to the
			// running instance; a later onServiceConnected refreshes the UI.
			trackTitleView = null;
	    	// If the Service was already started, bindService will simply get a reference to it.
	    	if (!serviceBound) {
	    		bindRequested = true;
	    		bindService(serviceIntent, audioConnection,	Context.BIND_AUTO_CREATE);
	    	} else {
		        updatePlaybackUi();
	    	}
    	}
	}

	/**
	 * Returns false for a null uri or for the uri of the last stream that gave no metadata; any
	 * other uri returns true.
	 */
	private boolean differsFromLastBad(String html) {
		if (html == null  ||  html.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null  &&  text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still survives a
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(com.TordaVik.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String value) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(com.TordaVik.R.id.time_current);
    	if (timeCurrentView != null)
	        timeCurrentView.setText(value);
	}

	/**
	 * Puts the seek bar at 0 and the time text at 0:00 after playback stops.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(com.TordaVik.R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Sets the time view visible again, since the blink may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if (blinker != null  &&  timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The stored preference comes first, then the activity's playlist, then the service, and
	 * SEQUENTIAL last. The stored string is parsed with valueOf, which throws
	 * IllegalArgumentException for a name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.TordaVik.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's own list, then stores the
	 * constant's name under PLAYLIST_MODE. commit writes synchronously, so getPlaylistMode sees it
	 * at once.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null  &&  message.length() > 0)
			showToast(message);
	}

	/**
	 * Updates the service and the activity's playlist and stores the name under REPEAT_MODE.
	 * Loaded and expanded playlists are reset to OFF by PlaylistManagerReceiver.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null  &&  message.length() > 0)
			showToast(message);
	}

	/**
	 * Creates the adapter on first use and after that only swaps in the playlist. It then restores
	 * the scroll position and, once both playlist and service exist, runs the pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.TordaVik.R.layout.audio_list_row_radio113753));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null  &&  audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist. A service paused on this same list is left
				// alone.
				if (audioService.isStopped()  ||  audioService.isPaused()  &&  !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Without a pending autoplay this returns here, before autoPlayPending is touched.
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()  ||  audioService.isPaused()  &&  !samePlaylist)
					playTrack(0);
			}
			// Reached only when both playlist and service exist, so the autoplay is used up only
			// once the attempt was really possible.
			autoPlayPending = false;
		}
	}

	// Hands the loaded playlist to the service, keeping the current track where possible.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Hands the new list to the service and keeps the service's current track where it can. If
		// the service holds a different playlist (isSameAs fails), this returns early and
		// the service keeps its own list. The index is carried over by position first. If that
		// position no longer holds the service's current item, the item is looked up by equality
		// and then by uri. The index is applied only when it is valid in the new list.
		if (audioService != null  &&  newPlaylist != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				// Playlist.ensureLoaded runs before the comparisons below.
				Playlist.ensureLoaded();
				// When the service already holds this activity's own playlist object, the
				// index-matching step is skipped.
				if (!oldList.equals(playlist)) {
					if (!oldList.isSameAs(newPlaylist))
						return;
					int oldWhichOne = oldList.getCurrentIndex();
					if (oldWhichOne == -1  ||  !AudioItem.areSame(oldList.getItem(oldWhichOne), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							oldWhichOne = newPlaylist.indexOf(oldItem);
							if (oldWhichOne == -1)
								oldWhichOne = newPlaylist.indexOfUri(oldItem.uri);
						} else
							oldWhichOne = -1;
					}
					if (newPlaylist.isValidIndex(oldWhichOne))
						newPlaylist.setCurrentIndex(oldWhichOne);
				}
				// Reached whenever the service held a list and no early return happened, so the
				// new list takes the service's playback state even when the index step was
				// skipped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The dialogs are changed inside a posted Runnable on the handler, which belongs to the thread
	 * that built the activity. A live stream that gave no or empty metadata is remembered in
	 * lastBadHtml, so the next request for that uri skips the fetch.
	 */
	private void onTrackInfoReady(final AudioItem item, final TrackResult metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackResult.empty()) && differsFromLastBad(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * With metadata, the title becomes the item title, two line separators and the current song
	 * title, for example "Station", a blank line, then "Song". The server status, listener counts
	 * and bitrate go into the shoutcast text. Without metadata only the item title and description
	 * remain. Artist, album and year are cleared, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, TrackResult metadata) {
		String shoutcastText;
		if (metadata != null  &&  metadata != TrackResult.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.serverStatus != 0 ? com.TordaVik.R.string.metadata_status_online
							: com.TordaVik.R.string.metadata_status_offline)).append(newline)
					.append(getString(com.TordaVik.R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
					.append(getString(com.TordaVik.R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(newline)
					.append(getString(com.TordaVik.R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(newline)
					.append(getString(com.TordaVik.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Cleared here so that values saved for an earlier item do not show in this item's dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Every playback button sends an intent to the running service rather than calling its methods
	 * directly. Prev and next fall back to moving the local playlist index when the service is not
	 * holding this list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		switch (v.getId()) {
		case com.TordaVik.R.id.play:
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
		    	audioService.playerType = 3;

		    	Intent serviceIntent = new Intent(audioService.getPlayAction(),
		    			null, this, audioService.getClass());
				// The track index stays 0 only when there is no playlist; otherwise the playlist's
				// current index is sent.
				int track = 0;
				if (playlist != null)
					track = playlist.getCurrentIndex();
		    	serviceIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", track);
		    	serviceIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
		    	startService(serviceIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
            }
    		break;

		case com.TordaVik.R.id.pause:
            if (audioService != null) {
	    		Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    		startService(serviceIntent);
    		}
			break;

		case com.TordaVik.R.id.stop:
            if (audioService != null) {
	    		Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    		startService(serviceIntent);
    		}
			break;

		// If the service holds this playlist, the previous action goes to the service. Otherwise
		// only the local index moves and the list is redrawn to show the new selection.
		case com.TordaVik.R.id.prev:
			if (isPlayingCurrentPlaylist()) {
	    		Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    		startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, com.TordaVik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case com.TordaVik.R.id.next:
			if (isPlayingCurrentPlaylist()) {
	    		Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	    		startService(serviceIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, com.TordaVik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and confirms the new
		// state with a toast.
		case com.TordaVik.R.id.indicator_shuffle:
  	    	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
  	    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.TordaVik.R.string.audio_shuffle_is_on));
  	    	} else {
  	    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.TordaVik.R.string.audio_shuffle_is_off));
  	    	}
			break;

		// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist or
		// repeat mode is treated as OFF.
		case com.TordaVik.R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = (playlist != null  &&  playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
  	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.TordaVik.R.string.repeating_current_song));
	    		break;

			case ONE_TRACK:
  	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.TordaVik.R.string.repeating_all_songs));
	    		break;

			case ALL_TRACKS:
  	    		setRepeatMode(Playlist.RepeatMode.OFF, getString(com.TordaVik.R.string.repeat_is_off));
	    		break;

			default:
				break;
			}
			break;
		}
	}


	private LocalBroadcastManager broadcastManager;
	/**
	 * Shows the service position and reposts itself every 1000 ms while the service is playing, so
	 * it stops by itself once playback ends. A position of -1 shows 0:00. Without a seek bar only
	 * the time text is updated.
	 */
	private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {
        		if (seekBar != null) {
		    		int position = audioService.getPosition();
		    		if (position != -1) {
			    		seekBar.setProgress(position);
				        setTimeText(TimeFormatter.format(position));
		    		} else {
		    			// The seek bar is passed -1 here, which ProgressBar clamps to its minimum.
		    			seekBar.setProgress(position);
		    			setTimeText("0:00");
		    		}
			    	// If the service is playing, schedule another update in a second.
			    	if (audioService.isPlaying())
	        			seekBar.postDelayed(progressRunnable, 1000);
        		} else {
		    		int position = audioService.getPosition();
		    		if (position != -1) {
				        setTimeText(TimeFormatter.format(position));
		    		} else {
		    			setTimeText("0:00");
		    		}
			    	if (audioService.isPlaying())
	        			timeCurrentView.postDelayed(progressRunnable, 1000);
        		}
		    }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
	}

    /**
     * Turns service broadcasts into title, time, button and blink updates. Every broadcast
     * arriving while another playlist is loaded in the service is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only react while this activity's playlist is the one the service is playing.
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			    return;

    		if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
    			String stateString = intent.getStringExtra("com.TordaVik.extra.STATE");
                intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
    			// The state extra is parsed with valueOf, which throws for a missing or unknown
    			// state name.
    			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
    			switch (state) {
    			// A new track is being prepared: the now-playing title is shown, the pause button
    			// appears, and the progress starts again from zero.
    			case Preparing:
    				if (audioService != null) {
    	    			setTrackTitle(audioService.getNowPlayingText());
    	    		}
    		        updatePlaybackButtons(true);
    		        stopBlinking();
    				if (seekBar != null)
    					seekBar.setProgress(0);
    		        setTimeText("0:00");
    				break;

    			case Stopped:
    				resetProgress();
    		        updatePlaybackButtons(false);
    		        stopBlinking();
    				// The title is cleared after a stop unless it already shows the no_track
    				// placeholder.
    				if (statusText != null  &&  !statusText.equals(getString(com.TordaVik.R.string.no_track)))
    					setTrackTitle("");
    				break;

    			case Playing:
		    		updatePlaybackUi();
    		        updatePlaybackButtons(true);
    		        stopBlinking();
    		    	break;

    			// Pausing shows the play button and makes the time text blink.
    			case Paused:
    		        updatePlaybackButtons(false);
    		        startBlinking();
    		    	break;

    			default:
    				break;
                }

	    		// Redrawn after every state change so the rows show the new playback state.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
    		}

    		else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
    			// The seek position extra falls back to 0 when absent.
    			if (seekBar != null) {
	    			int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
			        setTimeText(TimeFormatter.format(position));
    			} else {
	    			int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
			        setTimeText(TimeFormatter.format(position));
				}
    		}

    		else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// Empty text becomes the no_track placeholder. Real text is dropped while the
    			// service is stopped, unless the title already shows the placeholder.
    			String text = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
    			if (text == null  ||  text.length() == 0) {
					text = getString(com.TordaVik.R.string.no_track);
    			} else {
					if (audioService != null) {
						boolean isStopped = audioService.getState() == AudioService.PlaybackState.Stopped;
						if (isStopped  &&  statusText != null  &&  !statusText.equals(getString(com.TordaVik.R.string.no_track)))
							text = "";
					}
				}
    			setTrackTitle(text);
    		}

    		else if ("com.TordaVik.broadcast.ERROR".equals(action)) {
    			// Error text replaces the track title; a missing message leaves the title
    			// unchanged.
    			String errorMessage = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
    			if (errorMessage != null) {
    				setTrackTitle(errorMessage);
    			}
    		}
    	}
    }

    /**
     * Adopts playlists that the manager has loaded or expanded and turns its errors into UI
     * changes. NOT_LOADED starts an expansion from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();

    		if ("com.TordaVik.Radio113753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Must be computed before playlist is replaced below, because it compares the
    			// service's list with the old playlist. A service with no playlist counts as same.
    			boolean expandedListIsSame = audioService != null  &&
					(audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist));
				// Every adopted playlist starts with repeat OFF and the stored shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    			Playlist thePlaylist = Radio113753_PlaylistManager.getCurrentPlaylist();
    			if (thePlaylist != null) {
    			    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated before the view refreshes, so the autoplay check in
                    // refreshPlaylistView sees the new list in the service.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
    				// Only loaded lists are saved back here; expanded lists are saved by the
    				// manager because expandPlaylist passes SAVE_AFTER_EXPANDING.
    				savePlaylist();
					if (expandedListIsSame) {
	    				audioService.setPlaylist(playlist);
		    	    	audioService.playerType = 3;
					}
    				updatePlaybackUi();
    				if (audioService != null  &&  isPlayingCurrentPlaylist()
    						&&  audioService.getState() == AudioService.PlaybackState.Paused) {
    					startBlinking();
    				}
    			}
			}

    		else if ("com.TordaVik.Radio113753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// No usable saved playlist, so it is rebuilt from the resource arrays.
    			expandPlaylist();
			}

    		else if ("com.TordaVik.Radio113753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean expandedListIsSame = audioService != null  &&
					(audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist));

    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    			Playlist thePlaylist = Radio113753_PlaylistManager.getCurrentPlaylist();
    			if (thePlaylist != null) {
    			    playlist = thePlaylist;
    				playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
					if (expandedListIsSame) {
						audioService.setPlaylist(playlist);
		    	    	audioService.playerType = 3;
					}
    			}
    			// The spinner stops even when the manager returned no playlist.
    			stopRefreshProgress();
			}

    		else if ("com.TordaVik.Radio113753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

    		else if ("com.TordaVik.Radio113753.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusName = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
    			if (statusName != null) {
    				// valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
    				// spinner; other statuses change nothing.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
    				switch (status) {
    				case ERROR_EXPANDING:
        				stopRefreshProgress();
	   					break;
    				default:
    					break;
    				}
	    		}
			}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TordaVik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist, not through the
	 * intent, so it has to be set before startService.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.TordaVik.Radio113753.PlaylistManager.action.SAVE",
    			null, this, Radio113753_PlaylistManager.class);
    	intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME",
    			"Radio113753_playlist.json");
    	Radio113753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.TordaVik.Radio113753.PlaylistManager.action.LOAD",
			null, this, Radio113753_PlaylistManager.class);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113753_playlist.json");
		intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Seeds the manager with a fresh playlist carrying the same name, modes and id as the direct
	 * build in onCreate. It then sends the resource-array ids and the save file name, and starts
	 * the refresh spinner. The spinner stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING or in
	 * onStop.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.TordaVik.Radio113753.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio113753_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio113753/radio_playlist_6";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio113753_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID",
			com.TordaVik.R.array.Radio113753_track_files);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID",
			com.TordaVik.R.array.Radio113753_track_titles);
    	intent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.TordaVik.R.array.Radio113753_track_descriptions);
    	intent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.TordaVik.R.array.Radio113753_track_types);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME",
			"Radio113753_playlist.json");
		// Tells the manager to write the expanded list itself, which is why the EXPANDED branch
		// does not call savePlaylist.
		intent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types. Without
	 * storage permission the same code becomes the permission request code, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int position) {
        // Store the request information
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;

        boolean hasWriteStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (hasWriteStorage) {
            switch(ringtoneType) {
                case 1:
                    setRingtoneForItem(position, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(position, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished straight away, so the pending fields are cleared here.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        } else {
            // With a rationale to show, a confirm dialog explains the request first. OK asks for
            // the permission, and Cancel or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show rationale dialog
                showConfirmDialog(
                        getString(com.TordaVik.R.string.file_save_permission_request),
                        // Set button listener
                        (dialog, which) -> {
                            // The same listener serves both buttons, so the button id tells them
                            // apart.
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request permission
                                    ActivityCompat.requestPermissions(Radio113753.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Clear pending operation
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                default:
                                    // Clear pending operation
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        },
                        // Cancel listener
                        (dialog) -> {
                            // Clear pending operation
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                );
            } else {
                // Request permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    /**
     * Request codes 1 to 3 are the sound type codes used in setRingtoneWithPermission, and a grant
     * uses the stored pendingItemIndex. The pending fields are cleared afterwards in every case,
     * including a denial or a code passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending operation
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 50 is the request code startActivityForResult uses for the write-settings screen. The
    	// result code is not used; canWriteSettings is checked again instead. When writable, the
    	// stored request goes on to the storage permission step; otherwise it is dropped.
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
    			if (pendingRingtoneType != -1  &&  pendingItemIndex != -1)
    				setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
    		} else {
    			pendingRingtoneType = -1;
    			pendingItemIndex = -1;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Reads the "listIndex" saved by saveListPosition from the activity's own preferences; with
	 * nothing saved it scrolls to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist
	 * also its playback state name and current index. commit writes synchronously before the
	 * caller continues.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
				firstItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstItem);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

    /**
     * Dialog 2 shows the track info and dialog 3 is the indeterminate "getting info" progress.
     * Closing dialog 2 with OK or by cancelling clears showingTrackInfo, so it is not restored
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    	case 2:
    		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
    		// onSaveInstanceState can read its scroll offset.
    		trackInfoView = LayoutInflater.from(this).inflate(com.TordaVik.R.layout.audio_track_info, null);
    		dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialogInterface, int which) {
    				showingTrackInfo = false;
    			}
    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialogInterface) {
    				showingTrackInfo = false;
    			}
    		}).create();
    		break;

    	case 3: {
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		dialog = progressDialog;
    		progressDialog.setMessage(getString(com.TordaVik.R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		// Cancelling the progress dialog cancels the running task and removes dialog 3, so the
    		// next showDialog(3) creates it again.
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialogInterface) {
    				if (pendingTask != null) {
    					pendingTask.cancel(true);
    					pendingTask = null;
    					pendingItem = null;
    					removeDialog(3);
    				}
    			}
    		});
    		break;
    	}

    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	return dialog;
    }

    /**
     * For dialog 2, fills the title and shows the artist, album, year, shoutcast and description
     * sections only when their text is non-empty. For dialog 3, starts the lookup for pendingItem:
     * an HTML fetch for live streams, an asset task for bundled files, or a URL task otherwise.
     * Without a pending item, dialog 3 is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == 2) {
    		if (showingTrackInfo  &&  trackInfoView != null) {
    			TextView titleText = (TextView) trackInfoView.findViewById(com.TordaVik.R.id.title_text);
    			if (titleText != null) {
    				// An empty title falls back to the track_has_no_title string.
    				titleText.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0 ? trackInfoTitle
    						: getString(com.TordaVik.R.string.track_has_no_title));
    			}

    			View artistHeading = trackInfoView.findViewById(com.TordaVik.R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(com.TordaVik.R.id.artist_line);
    			TextView artistText = (TextView) trackInfoView.findViewById(com.TordaVik.R.id.artist_text);
    			if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
    				if (artistHeading != null)
    					artistHeading.setVisibility(View.VISIBLE);
    				if (artistLine != null)
    					artistLine.setVisibility(View.VISIBLE);
    				if (artistText != null) {
    					artistText.setText(trackInfoArtist);
    					artistText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeading != null)
    					artistHeading.setVisibility(View.GONE);
    				if (artistLine != null)
    					artistLine.setVisibility(View.GONE);
    				if (artistText != null)
    					artistText.setVisibility(View.GONE);
    			}

    			View albumHeading = trackInfoView.findViewById(com.TordaVik.R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(com.TordaVik.R.id.album_line);
    			TextView albumText = (TextView) trackInfoView.findViewById(com.TordaVik.R.id.album_text);
    			if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
    				if (albumHeading != null)
    					albumHeading.setVisibility(View.VISIBLE);
    				if (albumLine != null)
    					albumLine.setVisibility(View.VISIBLE);
    				if (albumText != null) {
    					albumText.setText(trackInfoAlbum);
    					albumText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (albumHeading != null)
    					albumHeading.setVisibility(View.GONE);
    				if (albumLine != null)
    					albumLine.setVisibility(View.GONE);
    				if (albumText != null)
    					albumText.setVisibility(View.GONE);
    			}

    			View yearHeading = trackInfoView.findViewById(com.TordaVik.R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(com.TordaVik.R.id.year_line);
    			TextView yearText = (TextView) trackInfoView.findViewById(com.TordaVik.R.id.year_text);
    			if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
    				if (yearHeading != null)
    					yearHeading.setVisibility(View.VISIBLE);
    				if (yearLine != null)
    					yearLine.setVisibility(View.VISIBLE);
    				if (yearText != null) {
    					yearText.setText(trackInfoYear);
    					yearText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (yearHeading != null)
    					yearHeading.setVisibility(View.GONE);
    				if (yearLine != null)
    					yearLine.setVisibility(View.GONE);
    				if (yearText != null)
    					yearText.setVisibility(View.GONE);
    			}

    			View shoutcastHeading = trackInfoView.findViewById(com.TordaVik.R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(com.TordaVik.R.id.shoutcast_line);
    			TextView shoutcastText = (TextView) trackInfoView.findViewById(com.TordaVik.R.id.shoutcast_text);
    			if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeading != null)
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				if (shoutcastLine != null)
    					shoutcastLine.setVisibility(View.VISIBLE);
    				if (shoutcastText != null) {
    					shoutcastText.setText(trackInfoShoutcast);
    					shoutcastText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (shoutcastHeading != null)
    					shoutcastHeading.setVisibility(View.GONE);
    				if (shoutcastLine != null)
    					shoutcastLine.setVisibility(View.GONE);
    				if (shoutcastText != null)
    					shoutcastText.setVisibility(View.GONE);
    			}

    			View descriptionHeading = trackInfoView.findViewById(com.TordaVik.R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(com.TordaVik.R.id.description_line);
    			TextView descriptionText = (TextView) trackInfoView.findViewById(com.TordaVik.R.id.description_text);
    			if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null)
    					descriptionHeading.setVisibility(View.VISIBLE);
    				if (descriptionLine != null)
    					descriptionLine.setVisibility(View.VISIBLE);
    				if (descriptionText != null) {
    					descriptionText.setText(trackInfoDescription);
    					descriptionText.setVisibility(View.VISIBLE);
    					// Restore the saved scroll position once the dialog is laid out.
    					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.TordaVik.R.id.scrollview);
    					if (scrollView != null) {
    						// Scrolling is posted so it runs after the dialog has laid out its
    						// content; an earlier scrollTo would be undone by layout.
    						scrollView.post(new Runnable() {
    							@Override
    							public void run() {
    								scrollView.scrollTo(0, trackInfoScrollY);
    							}
    						});
    					}
    					return;
    				}
    			} else {
    				if (descriptionHeading != null)
    					descriptionHeading.setVisibility(View.GONE);
    				if (descriptionLine != null)
    					descriptionLine.setVisibility(View.GONE);
    				if (descriptionText != null)
    					descriptionText.setVisibility(View.GONE);
    			}
    			return;
    		}
    	} else if (id == 3) {
    		final AudioItem item = pendingItem;
    		if (item != null) {
    			if (item.type.isLiveStream()) {
    				// A live stream is fetched unless it is the same uri that last returned no
    				// metadata; in that case the result dialog opens at once with empty metadata.
    				if (differsFromLastBad(item.uri)) {
    					pendingItem = item;
    					HtmlFetchTask task = new HtmlFetchTask(new TrackInfoTask.Listener() {
    						@Override
    						public void onTrackInfo(TrackResult metadata) {
    							onTrackInfoReady(item, metadata);
    						}
    					});
    					pendingTask = task;
    					task.execute(new String[]{item.uri});
    					return;
    				}
    				onTrackInfoReady(item, TrackResult.empty());
    				return;
    			}
    			pendingItem = item;
    			TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
    				@Override
    				public void onTrackInfo(TrackResult metadata) {
    					onTrackInfoReady(item, metadata);
    				}
    			};
    			// Asset items are opened from the app's assets, relative to the playlist folder
    			// when one is set.
    			if (item.isAsset()) {
    				AssetInfoTask task = new AssetInfoTask(listener);
    				pendingTask = task;
    				try {
    					String uri = item.uri;
    					String folder = playlist != null ? playlist.folder : null;
    					// Example: folder "music" with uri "a.mp3" opens "music/a.mp3"; a null or
    					// empty folder opens "a.mp3".
    					String path = folder != null  &&  !"".equals(folder) ? folder + "/" + uri : uri;
    					task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
    					return;
    				} catch (IOException e) {
    					// If the asset cannot be opened, the fetch state is cleared and the result
    					// dialog shows only the item's own title and description.
    					e.printStackTrace();
    					pendingTask = null;
    					pendingItem = null;
    					if (handler != null) {
    						handler.post(new Runnable() {
    							@Override
    							public void run() {
    								removeDialog(3);
    								setTrackInfo(item, null);
    								trackInfoScrollY = 0;
    								showingTrackInfo = true;
    								showDialog(2);
    							}
    						});
    					}
    					return;
    				}
    			}
    			UrlInfoTask task = new UrlInfoTask(listener);
    			pendingTask = task;
    			task.execute(new String[]{item.uri});
    			return;
    		}
    		// No pending item means nothing to look up, so the progress dialog is just removed.
    		if (handler != null) {
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
    					removeDialog(3);
    				}
    			});
    		}
    	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves all the keys that onCreate reads back. The dialog scroll offset is read from the live
     * view only while the info dialog is showing; otherwise trackInfoScrollY is not stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (pendingItem != null)
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo  &&  trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(com.TordaVik.R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

    /**
     * Only expandable playlists are refreshed on restart: EXPANDED status expands again, and SAVED
     * reloads with a 24-hour max age. Any other status leaves the playlist as is.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
		if (playlistExpandable) {
            AdManager.refresh();
			PlaylistStatus status = Radio113753_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
		        // 1000*60*60*24 = 86,400,000 ms.
		        long maxAge = 1000*60*60*24; // 24 hours in milliseconds
				loadPlaylist(maxAge);
			}
		}
    }

    /**
     * Binds the service with a START action and player type 3 unless a bind is already made or
     * pending, then registers the three receivers that onStop unregisters.
     */
    @Override
	public void onStart() {
    	super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

    	// Bind to the service, or, if the service isn't running, attempt to start it so we can bind.
        if (!serviceBound  &&  !bindRequested) {
        	bindRequested = true;
	        Intent serviceIntent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
	        serviceIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
	        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

		// Each receiver is registered only when its field is null, and onStop resets the fields,
		// so each start registers it exactly once.
		if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
        	filter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
        	filter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
        	filter.addAction("com.TordaVik.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null) {
	        	broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.TordaVik.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.TordaVik.Radio113753.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.TordaVik.Radio113753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.TordaVik.Radio113753.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.TordaVik.Radio113753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
           	filter.addAction("com.TordaVik.Radio113753.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null)
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
		}

        // Updates the UI right away if the service reference kept from an earlier start is still
        // set; otherwise onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// Saved on every pause, so restoreListPosition finds the latest scroll position.
    	saveListPosition();
		retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
  		retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and unregisters. Cached views are dropped so they are looked up again
     * after the next start.
     */
    @Override
	public void onStop() {
		super.onStop();
		stopBlinking();

    	if (playlistExpandable) {
	    	if (!Radio113753_PlaylistManager.isSavingOrExpanding(this))
	    		savePlaylist();
		}
	    if ((cacheTask != null)) {
	    	cacheTask.cancel(true);
	        cacheTask = null;
	    }
        // bindRequested covers a bind that has not connected yet, so unbindService is called for
        // it too.
        if (serviceBound  ||  bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
			bindRequested = false;
        }
	    if (audioReceiver != null) {
	       	broadcastManager.unregisterReceiver(audioReceiver);
	       	audioReceiver = null;
    	}
	    if (ringtoneReceiver != null) {
	       	broadcastManager.unregisterReceiver(ringtoneReceiver);
	       	ringtoneReceiver = null;
    	}
	    if (playlistReceiver != null) {
	       	broadcastManager.unregisterReceiver(playlistReceiver);
	       	playlistReceiver = null;
    	}
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

	/**
	 * When the refresh item exists, a ProgressBar replaces its action view. When it does not exist
	 * yet, startProgressWhenReady is set so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null)
   			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        startProgressWhenReady = refreshMenuItem == null;
	}

	/**
	 * Clearing the flag stops a later menu creation from starting a spinner again.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
   			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

    @Override
	public void onDestroy() {
    	// The task is cancelled so its listener does not post dialog changes after the activity is
    	// gone.
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }


	/**
	 * On connect, the service is taken from the binder's serviceReference and the UI is updated at
	 * once. If the service holds a non-empty list that is the same as ours, the activity adopts
	 * the service's copy with its current index and state; an empty or missing service list gets
	 * this activity's playlist instead. After that, pending autoplay runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

	    	if (audioService != null  &&  isPlayingCurrentPlaylist()
	    			&&  audioService.getState() == AudioService.PlaybackState.Paused) {
	    		startBlinking();
	    	}

			if (playlist != null  &&  audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl != null  &&  pl.size() != 0) {
					// If this is the active playlist, use the service's copy.
					if (playlist.isSameAs(pl)) {
						playlist = pl;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Example: a stopped service, or one paused on another playlist, may autoplay; one
				// playing, or paused on this list, is left alone.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track from the launch intent takes priority, and both autoplay flags
				// are cleared so refreshPlaylistView does not start playback a second time.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (mayAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, tells the cache service which index and playlist cache files to use before any
	 * cache call is made.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setIndexFile("audio_cache.dat");
			cacheService.setPlaylistCacheFileName("Radio113753_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	/**
	 * Toggles the time view between visible and invisible on each run; BlinkController decides
	 * when it runs.
	 */
	private boolean titleBlinkOn = false;
	private BlinkController blinker = new BlinkController(
		new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Created while the activity is constructed, so its Runnables run on that thread, the main
	 * thread.
	 */
	private final Handler handler = new Handler();

	private CacheSyncTask cacheTask;

	/**
	 * Before Android 6.0, WRITE_SETTINGS is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager == null) {
			return true;
		}
		int type = manager.getPhoneType();
		return type != TelephonyManager.PHONE_TYPE_NONE;
	}

	static private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Brings cache records in line with the files on disk and with the service's playback state,
	 * then redraws the list if anything changed. The radio field must be set before execute. The
	 * loops stop early when the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio113753 radio;
		@Override
		protected final Object doInBackground(Object[] parms) {
			boolean needsUpdate = false;
			Playlist playlist = radio.playlist;
			if (playlist != null  &&  radio.cacheService != null) {
				// When caching is disabled, isFileCached stays false, so pinned entries are
				// unpinned and DOWNLOADED entries go back to NONE.
				boolean wantFiles = NetworkPolicy.isCacheEnabled();
				boolean wantWifiOnly = NetworkPolicy.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean isCurrentTrackPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentItem = isCurrentTrackPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = radio.playlist.size(); i < n  &&  !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (radio.cacheService.contains(uri)) {
							CacheItem cacheItem = radio.cacheService.getItem(uri);
							// A pinned entry whose file is missing is unpinned.
							if (cacheItem.pinned) {
								boolean isFileCached = false;
								if (wantFiles && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(radio.cacheService.getFilePath(cacheItem.fileName));
									if (file.exists())
										isFileCached = true;
								}
								if (!isFileCached) {
									radio.cacheService.setPinned(uri, false);
									needsUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED entry is pinned if its file exists, and reset to
								// NONE otherwise.
								boolean isFileCached = false;
								if (wantFiles && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(radio.cacheService.getFilePath(cacheItem.fileName));
									if (file.exists())
										isFileCached = true;
								}
								if (isFileCached) {
									radio.cacheService.setPinned(uri, true);
								} else {
									radio.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are queued again only when
							// NetworkPolicy.isDownloadAllowed() is true and the item is cacheable
							// and not live.
							if (wantWifiOnly  &&  state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()  &&  !item.type.isLiveStream())
									radio.cacheService.queueDownload(item.uri);
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on any track that is not the
								// service's current track becomes STOPPED.
								if (!isCurrentTrackPlaylist  || !isCurrentTrack) {
									radio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}
						}
						// The service's current track is then marked STREAMING or PLAYING while
						// playing, or PAUSED while paused.
						if (isCurrentTrackPlaylist  &&  isCurrentTrack) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming())
									radio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								else
									radio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								needsUpdate = true;
							}
							else if (radio.audioService.isPaused()) {
								radio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
		    					needsUpdate = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only reconcile the cached files.
					for (int i = 0, n = radio.playlist.size(); i < n  &&  !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (radio.cacheService.contains(uri)) {
							CacheItem cacheItem = radio.cacheService.getItem(uri);
							if (cacheItem.pinned) {
								boolean isFileCached = false;
								if (wantFiles && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(radio.cacheService.getFilePath(cacheItem.fileName));
									if (file.exists())
										isFileCached = true;
								}
								if (!isFileCached) {
									radio.cacheService.setPinned(uri, false);
									needsUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isFileCached = false;
								if (wantFiles && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(radio.cacheService.getFilePath(cacheItem.fileName));
									if (file.exists())
										isFileCached = true;
								}
								if (isFileCached) {
									radio.cacheService.setPinned(uri, true);
								} else {
									radio.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}
			return Boolean.valueOf(needsUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and reported changes.
			if (!isCancelled()  &&  b  &&  radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
    				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a phone radio for ringtones. Each failure shows its own toast. On success,
	 * SetRingtoneService receives the item, playlist folder and RingtoneManager type.
	 */
	private void setRingtoneForItem(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				else
					item = null;

			    if (item != null) {
			    	if (item.type.isLiveStream()) {
			    		Toast.makeText(this, getString(com.TordaVik.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			    		return;
		        	}
		            if (!hasTelephony() && type == android.media.RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.TordaVik.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
		            }

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", item);
			    	intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    	intent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
		            return;
		        }

		        Toast.makeText(this, com.TordaVik.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        return;
			}
			Toast.makeText(this, com.TordaVik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(com.TordaVik.R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		if (type != android.media.RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case android.media.RingtoneManager.TYPE_RINGTONE:
				nameId = com.TordaVik.R.string.ringtone;
				break;
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				nameId = com.TordaVik.R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameId = com.TordaVik.R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both OK and Cancel and tells them apart by the button id; back or
		// outside taps go to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request, then an explanation dialog opens the system write-settings screen for
	 * this package with request code 50. onActivityResult picks the request up from there. Cancel
	 * or dismissal drops it.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		// Store the request information
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = position;

		// Show dialog explaining why we need the permission
		showConfirmDialog(
			getString(com.TordaVik.R.string.write_settings_permission_request),
			// Set button listener
			(dialog, which) -> {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Launch settings screen to grant permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.TordaVik"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Clear pending operation
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					default:
						// Clear pending operation
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}
			},
			// Cancel listener
			(dialog) -> {
				// Clear pending operation
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		);
	}

}
