/*
 * Shows a radio station's track list and drives playback through a bound AudioService. On
 * creation, the playlist is either built at once from resource arrays or requested from the
 * Radio113954_PlaylistManager service. That service's local broadcasts reach
 * PlaylistManagerReceiver, which installs the new list, hands it to the audio service and shows it
 * through refreshList. onStart binds the audio service and registers the receivers, and onStop
 * undoes both, so broadcast updates arrive only between those calls. Control buttons, list taps
 * and context-menu entries become intents to the audio or cache service; ringtone requests pass a
 * write-settings check and a storage permission request before SetRingtoneService starts. Track
 * details are fetched by background tasks behind a progress dialog and shown in a second dialog
 * whose texts survive recreation through the saved instance state.
 */
package com.TordaVik;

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
import android.media.RingtoneManager;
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
 * Serves as click listener for the control buttons registered in onCreate, and as the adapter's
 * item-click and context-menu callback. It passes user actions to the bound AudioService or, when
 * that service holds another list, to the local playlist.
 */
public class Radio113954 extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuCreator {

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // Stream / track state
    private String statusText;
	int stationId = -1; // See LabelUtils.getStationId()
    /**
     * Ringtone request carried across the permission dialogs and their results. Type 1 is
     * ringtone, 2 notification sound and 3 alarm, matching the context-menu groups; -1 in either
     * field means no request is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Both colours start at this default and are replaced in applyToolbarColor; accentColor tints
     * the control icons and texts.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    /**
     * Each flag decides whether onCreateContextMenu offers that entry and whether
     * onContextItemSelected acts on it; the ringtone entry also needs hasPhone().
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queuing another one.
     */
    private Toast toast = null;
	private AdHandle adHandle;

    /**
     * Background colour of the music controls, set by onToolbarSwatchReady when a swatch is
     * available.
     */
    private int swatchColor;

    // UI views
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    // Receivers and services
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until audioConnection connects, and cleared again in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true once onServiceConnected runs. bindRequested is set when
     * bindService is called, so onStart does not bind a second time while a connection is pending.
     * onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    // Dialog/toolbar state
    private boolean shareAction = true;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. onServiceConnected
     * or refreshList consumes and clears it once both the service and a playlist exist, starting
     * track 0 if the service is free.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * Records that a refresh spinner was wanted before the refresh menu item existed, so
     * onCreateOptionsMenu starts it; it is saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu item. It is set for playlists that are expanded through the playlist
     * manager.
     */
    private boolean needRefresh;

    /**
     * True while the track details dialog (id 2) should show; saved and restored so a recreated
     * activity keeps it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog, read from its ScrollView on save and reapplied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the details dialog. setTrackInfo fills them, and onPrepareDialog hides any
     * section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is non-null while the progress dialog (id 3) is
     * pending, and it is saved as a parcelable so a recreated activity starts the fetch again.
     */
    AudioItem infoItem;
    /**
     * Running fetch for infoItem; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the live stream whose last fetch gave no result; onPrepareDialog skips the fetch for
     * that URL.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list must be built by the playlist manager service rather than straight
     * from the resource arrays. It decides whether onRestart reloads the playlist and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;
	/**
	 * Visibility to apply on the next blink tick; it flips after every tick.
	 */
	private boolean blinkOn = false;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh launch, or -1 when none. It takes
     * precedence over autoPlayPending and is reset after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound to the looper of the thread that creates the activity, so runnables posted from task
     * callbacks run there and may touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Playlist shown by the list. After onServiceConnected adopts the service's copy of the same
     * list, this may be the very instance the service holds.
     */
    private Playlist playlist;

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Refresh menu item. It is null before the menu is created or when the item was removed;
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshItem;

    /**
     * On connect, reconciles the activity's playlist with the service's, then handles any pending
     * autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Radio113954.this.audioService = (AudioService) binder.serviceReference.get();
			Radio113954.this.serviceBound = true;
			Radio113954.isTimeDisplayEnabled();
			Radio113954.this.updatePlaybackUi();
			// A service paused on this playlist makes the time display blink, matching the
			// handling of the Paused broadcast.
			if (Radio113954.this.audioService != null && Radio113954.this.isCurrentPlaylistPlaying() && Radio113954.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio113954.this.startBlinking();
				}
			if (Radio113954.this.playlist != null && Radio113954.this.audioService != null) {
				Playlist servicePlaylist = Radio113954.this.audioService.getPlaylist();
				// A non-empty service playlist of the same list is adopted, so activity and
				// service share one instance and its current index. A missing or empty one is
				// replaced by ours. A different non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Radio113954.this.playlist.isSameAs(servicePlaylist)) {
						Radio113954.this.playlist = servicePlaylist;
						Radio113954.this.audioService.playerType = 3;
						Radio113954.this.audioService.setAutoPlay(Radio113954.isAutoPlayEnabled());
						Radio113954.isAutoPlayEnabled();
						AudioListAdapter adapter = (AudioListAdapter) Radio113954.this.recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
					Radio113954.this.audioService.setPlaylist(Radio113954.this.playlist);
					Radio113954.this.audioService.playerType = 3;
					Radio113954.this.audioService.setAutoPlay(Radio113954.isAutoPlayEnabled());
					}
				Radio113954.isAutoPlayEnabled();
				// Autoplay may start only when the service is stopped, or paused on another list.
				// Example: paused on this list gives match true and mayAutoPlay false, so the
				// user's paused track is kept; paused on another list gives mayAutoPlay true.
				boolean match = Radio113954.this.playlist.isSameAs(Radio113954.this.audioService.getPlaylist());
				boolean mayAutoPlay = Radio113954.this.audioService.isStopped() || (Radio113954.this.audioService.isPaused() && !match);
				// An explicit track from the launch intent wins over the pending start of track 0.
				// Both requests are cleared here, so refreshList does not repeat them.
				if (Radio113954.this.autoPlayTrack >= 0) {
					if (mayAutoPlay) Radio113954.this.playTrack(Radio113954.this.autoPlayTrack);
					Radio113954.this.autoPlayTrack = -1;
					Radio113954.this.autoPlayPending = false;
					return;
					}
				if (Radio113954.this.autoPlayPending) {
					if (mayAutoPlay) {
						Radio113954.this.playTrack(0);
						}
					Radio113954.this.autoPlayPending = false;
					}
				}
			}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			Radio113954.this.serviceBound = false;
			}
		};

    /**
     * Connection to the cache service. On connect, it gives the service the index file name and
     * this activity's playlist cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Radio113954.this.cacheService = (AudioCacheService) binder.serviceReference.get();
			Radio113954.this.cacheBound = true;
			Radio113954.this.cacheService.setIndexFile("audio_cache.dat");
			Radio113954.this.cacheService.setPlaylistCacheFileName("Radio113954_cache.dat");
			Radio113954.isAutoPlayEnabled();
			}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Radio113954.this.cacheBound = false;
			// The ad handle is dropped together with the cache service.
			Radio113954.this.adHandle = null;
			Radio113954.isAutoPlayEnabled();
			}
		};

    // Toggles the time display on and off while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (Radio113954.this.timeCurrentView != null) {
				// Tick example: with blinkOn false the time is hidden and the flag flips to true,
				// so the next tick shows it again.
				if (Radio113954.this.blinkOn) {
					Radio113954.this.timeCurrentView.setVisibility(View.VISIBLE);
					} else {
					Radio113954.this.timeCurrentView.setVisibility(View.INVISIBLE);
					}
				Radio113954.this.blinkOn = !Radio113954.this.blinkOn;
				}
			}
		});

    /**
     * Polls the service position once a second while it plays. It reschedules itself through
     * postDelayed only when the service reports playing, so a pause or stop ends the loop until
     * updatePlaybackUi posts it again.
     */
    private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			if (Radio113954.this.audioService != null) {
				if (Radio113954.this.seekBar != null) {
					int position = Radio113954.this.audioService.getPosition();
					// -1 means the service has no position, and the time then reads 0:00.
					if (position != -1) {
						Radio113954.this.seekBar.setProgress(position);
						Radio113954.this.setTimeText(TimeFormatter.format(position));
						} else {
						Radio113954.this.seekBar.setProgress(position);
						Radio113954.this.setTimeText("0:00");
						}
					if (Radio113954.this.audioService.isPlaying()) {
						Radio113954.this.seekBar.postDelayed(Radio113954.this.progressRunner, 1000L);
						}
					return;
					}
				Radio113954.isTimeDisplayEnabled();
				// Without a seek bar, only the time text is updated, and the next run is posted on
				// the time view instead.
				int position = Radio113954.this.audioService.getPosition();
				if (position != -1) {
					Radio113954.this.setTimeText(TimeFormatter.format(position));
					} else {
					Radio113954.this.setTimeText("0:00");
					}
				if (Radio113954.this.audioService.isPlaying()) {
					Radio113954.this.timeCurrentView.postDelayed(Radio113954.this.progressRunner, 1000L);
					}
				}
			}
		};

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113954_activity_title);
    }
    
	@Override
    protected String getActivityTypeForAnalytics() {
	    return "Radio";
	}
    
	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
	@Override
    public String[] getParentClassNamesArray() {
			// Parent activity names come from a resource array.
			String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }
    
    @Override
    protected boolean isParentReachable() {
        // The decision is delegated to the shared helper with the key "material".
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
	@Override protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch. The control bar then keeps its colour, but the title colour is still
		// applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
				}
			}
		applyToolbarColor(titleColor);
		}


    /**
     * Builds the text shared for a track. Title "Song", album "A", year "2001" gives "Song (A,
     * 2001)"; "Song" with artist "B" only gives "Song (B)". A link appends " " and the URL.
     * Without a title, the URL alone is used. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlaying(AudioItem item) {
        String result = "";
        String title;

        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    String details = title + " (";

                    if (haveAlbum) {
                        details += album;
                        if (haveArtist) {
                            details += ", " + artist;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            details += artist;
                            if (haveYear) {
                                details += ", " + year;
                            }
                        } else if (haveYear) {
                            details += year;
                        }
                    }

                    details += ")";
                    result = details;
                } else {
                    result = title;
                }

                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        // The result is empty when the item is null or has neither title nor URI; both share paths
        // then fall back to the station label.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * A colour of -1 takes the primary colour of the theme named by toolbar_theme. When that
     * attribute does not resolve, accentColor keeps its previous value, which is 0xdfffffff at
     * first. dimColor starts equal to accentColor and becomes the theme's secondary colour when
     * the theme resolves.
     */
    private void applyToolbarColor(int color) {
		int themeResId;
		if (color == -1) {
			themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				this.accentColor = color;
				}
			} else
			this.accentColor = color;
		this.dimColor = this.accentColor;
		themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			this.dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
		// Tints the play, pause and stop icons and the title and time texts with the accent
		// colour; views absent from the inflated controls are skipped.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

    /**
     * Treats the device as a phone unless TelephonyManager exists and reports PHONE_TYPE_NONE, so
     * a missing manager counts as a phone. The result gates the ringtone menu entry and refuses
     * ringtones on devices without telephony.
     */
    private boolean hasPhone() {
		boolean result;
		TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			result = true;
		else
			result = false;
		return result;
		}


	/**
	 * Setting a sound needs external storage in the MEDIA_MOUNTED state.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}

    /**
     * From API 23 (M), writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older releases count as granted.
     */
    private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;
		return result;
		}

    /**
     * OK and Cancel share one listener that switches on the button. Dismissing with back or an
     * outside touch goes to onCancel, so callers must reset their state in both.
     */
    private void showAlert(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
		}

    /**
     * Records the request, then offers to open the system write-settings screen for this package
     * with request code 50. onActivityResult resumes the request; Cancel, any other button, or
     * dismissal clears it.
     */
    private void requestWriteSettings(final int type, final int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.TordaVik"));
						Radio113954.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio113954.this.pendingType = -1;
						Radio113954.this.pendingIndex = -1;
					    break;
					}
				}
			};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio113954.this.pendingType = -1;
				Radio113954.this.pendingIndex = -1;
				}
			};
		showAlert(getString(R.string.write_settings_permission_request), onClick, onCancel);
		}

    /**
     * Second step after the write-settings check; it needs WRITE_EXTERNAL_STORAGE. The request
     * code is the type (1 to 3), so onRequestPermissionsResult knows which sound to set. With the
     * permission already held, the sound is set at once and the pending request cleared.
     */
    private void setAudioWithPermission(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the explanation dialog comes first, and its OK
			// button issues the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio113954.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio113954.this.pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio113954.this.pendingType = -1;
								Radio113954.this.pendingIndex = -1;
								break;
							}
						}
					};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio113954.this.pendingType = -1;
						Radio113954.this.pendingIndex = -1;
						}
					};
				showAlert(getString(R.string.file_save_permission_request), onClick, onCancel);
				} else
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			} else {
			// Types map as 1 ringtone, 2 notification and 3 alarm; any other value sets nothing.
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
				}
			this.pendingType = -1;
			this.pendingIndex = -1;
			}
		}

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so only the three RingtoneManager constants may be passed.
     */
    private String ringtoneTypeName(int type) {
		String result;
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		result = getString(resId);
		return result;
		}


	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. onRestart passes 86400000 (one day); onCreate passes that or 0. The result
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver
	 * handles.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.TordaVik.Radio113954.PlaylistManager.action.LOAD", null, this, Radio113954_PlaylistManager.class);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113954_playlist.json");
		intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
		}

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences. NO_POSITION, as for an empty list, is stored as 0.
     * commit writes synchronously.
     */
    private void saveListPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
				}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
						}
					editor.commit();
					}
				}
			}
		}

    /**
     * Only the list index is read back, defaulting to row 0.
     */
    private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
				}
			}
		}


    /**
     * True when the bound service holds the same list as this activity, whatever its playback
     * state; false with no service or no playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
		boolean result;
		if (this.audioService != null && this.playlist != null) {
			result = this.playlist.isSameAs(this.audioService.getPlaylist());
			} else
			result = false;
		return result;
		}

    // Whether a cached file exists on disk for the given cache path
    private boolean isCachedFileAvailable(String path) {
		// False when the cache service is unbound or the path is null or empty; otherwise the
		// cache service turns the cache path into a file path, which is tested.
		return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
		}

	/**
	 * The playlist travels through the manager's static current-playlist slot, which must be set
	 * before the service starts; the service is asked to write it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.TordaVik.Radio113954.PlaylistManager.action.SAVE", null, this, Radio113954_PlaylistManager.class);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113954_playlist.json");
		Radio113954_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
		}


	/**
	 * Builds an empty playlist carrying the name, the shuffle and repeat modes, and this class
	 * name as id. The manager service is then asked to fill it from the track resource arrays and
	 * save it afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.TordaVik.Radio113954.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113954_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio113954/radio_playlist_18";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio113954_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113954_track_files);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113954_track_titles);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113954_track_descriptions);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113954_track_types);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113954_playlist.json");
		intent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
		}

    /**
     * Order of precedence: the stored PLAYLIST_MODE preference, then the playlist's mode, then the
     * service's, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored name
     * that matches no constant.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
		String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
				} else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
				} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		return result;
		}


	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, then restores the scroll
	 * position. It then repeats the autoplay decision of onServiceConnected, for the case where
	 * the playlist arrives after the service.
	 */
	private void refreshList() {
		if (this.recycler != null) {
			if (this.recycler.getAdapter() == null) {
				this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio113954));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
					}
				}
			restoreListPosition();
			if (this.playlist != null && this.audioService != null) {
				boolean match;
				// autoPlayTrack is cleared after one attempt, even when the service is busy and
				// nothing plays.
				if (this.autoPlayTrack >= 0) {
					match = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !match)) {
						playTrack(this.autoPlayTrack);
						}
					this.autoPlayTrack = -1;
					} else if (this.autoPlayPending) {
					match = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !match)) {
						playTrack(0);
						}
					} else {
					// With neither request set, autoPlayPending is already false, so there is
					// nothing to clear.
					return;
					}
				this.autoPlayPending = false;
				}
			}
		}

    /**
     * Shows an indeterminate ProgressBar in place of the refresh item. When the item does not
     * exist yet, progressWhenReady asks onCreateOptionsMenu to start it later.
     */
    private void startRefreshAnimation() {
		boolean startProgress;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
			startProgress = false;
		} else {
			startProgress = true;
		}
		this.progressWhenReady = startProgress;
		}

    /**
     * Restores the refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
			}
		this.progressWhenReady = false;
		}

    /**
     * Gives "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches: the time display and the now-playing text are on, while autoplay and
     * the seek bar are off.
     */
    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Repeat mode given to each playlist loaded or expanded by PlaylistManagerReceiver.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys written here. It is
     * separate from the activity-private preferences that keep the list position.
     */
    private SharedPreferences getAppPreferences() {
		SharedPreferences result;
		result = getSharedPreferences("com.TordaVik.AudioActivity", MODE_PRIVATE);
		return result;
		}

    /**
     * Does nothing unless the service holds this list. The title is set only when trackTitleView
     * is null, which playTrack and onStop arrange so the next update fetches fresh text. The
     * position is shown, and progressRunner is posted one second later while playing.
     */
    private void updatePlaybackUi() {
		if (this.audioService != null && isCurrentPlaylistPlaying()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
					}
				int currentTime = this.audioService.getPosition();
				setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
				if (this.audioService.isPlaying()) {
					if (this.timeCurrentView != null) {
						this.timeCurrentView.postDelayed(this.progressRunner, 1000);
						}
					}
				} else {
				setTimeText("0:00");
				}
			updatePlayButtons(this.audioService.isPlaying());
			}
		}

    private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
			}
		}

    /**
     * Stopping needs the time view so it can be left visible; otherwise a blink caught in its
     * hidden phase would leave the time hidden.
     */
    private void stopBlinking() {
		if (this.blinker != null && this.timeCurrentView != null) {
			this.blinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

    /**
     * Looks the seek bar up again after onStop cleared it, then zeroes it and the time text.
     */
    private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
			}
		setTimeText("0:00");
		}

    // Hands a newly loaded playlist to the service, keeping the current track position when it matches
    private void attachPlaylistToService(Playlist newPlaylist) {
		// With no service playlist, the new list is handed over unchanged. When the service plays
		// a different list, the early return leaves it untouched. When the service's playlist
		// equals the activity's, only the playback state is copied. Otherwise the current track is
		// carried over: the service's index is kept if its item still matches the service's
		// current item; else the item is searched in the new list, first as an item, then by URI.
		// Example: index 4 is stale and the current item is found at 2, so the new list starts at
		// 2.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.equals((Object) this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
						}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
								}
							} else {
							index = -1;
							}
						}
					// An index of -1 or one out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
						}
					}
				newPlaylist.playbackState = this.audioService.getState();
				}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
			}
		}

	/**
	 * Applies the mode to both the activity's and the service's playlist objects. It also stores
	 * the mode as PLAYLIST_MODE, so currentShuffleMode prefers it next time. The toast appears
	 * only for a non-empty message, so menu items pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			}
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
				}
			}
		if (message != null && message.length() > 0) {
			showToast(message);
			}
		}


    /**
     * Same pattern for the repeat mode: the service is told through setRepeatMode, the playlist
     * field is set, and the name is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String str) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
			}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
			}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				}
			}
		if (str != null && str.length() > 0) {
			showToast(str);
			}
		}


    /**
     * Finds the time view on first use; a missing view makes the call a no-op.
     */
    private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
			}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
			}
		}

    private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
				}
			}
		}

    private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
			}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
			}
		}

    /**
     * Checks, in order: mounted storage, a playlist, a valid index, a non-live track, and for the
     * ringtone type a phone. The first failure shows a long toast. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem track;
				if (this.playlist.isValidIndex(trackIndex)) {
					track = this.playlist.getItem(trackIndex);
					} else {
					track = null;
					}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						} else if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", track);
						serviceIntent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						serviceIntent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
						} else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}

    /**
     * The pause button shows only while playing on this activity's list, and the play button shows
     * in every other case, so exactly one is visible when both exist.
     */
    private void updatePlayButtons(boolean playing) {
		int i;
		if (playing && isCurrentPlaylistPlaying()) {
			i = 1;
			} else
			i = 0;
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
			}
		if (this.playButton != null) {
			this.playButton.setVisibility(i != 0 ? View.GONE : View.VISIBLE);
			}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
			}
		if (this.pauseButton != null) {
			if (i != 0)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
			}
		}

    /**
     * The index is a list position, so the track is fetched through the adapter. The service gets
     * this playlist with its own autoplay off, and a play intent with TRACK_INDEX starts playback.
     * Nulling trackTitleView makes updatePlaybackUi load the new title. An unbound service is
     * bound with the same intent, and the UI then updates in onServiceConnected.
     */
    private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
			}
		AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
			startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				} else {
				updatePlaybackUi();
				}
			}
		}

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the track index; onContextItemSelected decodes both. An
     * invalid index adds no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
	/**
	 * Request code 50 returns from the write-settings screen. The result code is not used; the
	 * grant is checked again instead. With the grant, the pending request moves on to the storage
	 * permission step; without it, the request is dropped.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingType != -1) && (this.pendingIndex != -1)) {
                    setAudioWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
	@Override
    public void onClick(View view) {
		int index;
		if (view == null) {
			return;
			}
		switch (view.getId()) {
			case R.id.play:
				if (this.audioService != null) {
					// The service is pointed at this playlist before starting. The current index,
					// or 0 without a playlist, picks the track.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					if (this.playlist != null) {
						index = this.playlist.getCurrentIndex();
						} else {
						index = 0;
						}
					intent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
					intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
                    getActivityTitleForAnalytics();
                }
				break;
			case R.id.pause:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				break;
			case R.id.prev:
				// When the service holds this list, it moves to the previous track itself.
				// Otherwise only the playlist cursor moves and the list is redrawn, without
				// playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
					} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						}
					} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				break;
			case R.id.next:
				// Same split as for previous, using a manual advance.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						}
					} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
				// currentShuffleMode.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
				// counts as OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				break;
			default:
				break;
			}
		}

    /**
     * Item ids carry the track index and group ids the action. -1 means the entry belongs to
     * another menu, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
			}
		int groupId = item.getGroupId();
		// Track info: the item is remembered and the progress dialog shown; preparing that dialog
		// starts the fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					this.infoItem = audioItem;
					showDialog(3);
					}
				}
			return true;
			}
		Intent serviceIntent;
		AudioItem track;
		RecyclerView.Adapter adapter;
		switch (groupId) {
			// Sound entries first need the write-settings grant; setAudioWithPermission then
			// checks the storage permission.
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(1, trackIndex);
						} else {
						requestWriteSettings(1, trackIndex);
						}
					}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(2, trackIndex);
						} else {
						requestWriteSettings(2, trackIndex);
						}
					}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(3, trackIndex);
						} else {
						requestWriteSettings(3, trackIndex);
						}
					}
				break;
			case 4:
				if (this.shareEnabled) {
					Intent sendIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlaying = buildNowPlaying(audioItem);
							// Falls back to the listening_to text with the station label when the
							// track gives no text.
							String extraText = nowPlaying.length() == 0
									? getString(R.string.listening_to, LabelUtils.getLabel(this, this.stationId)) : nowPlaying;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null) {
						startActivity(sendIntent);
						}
					}
				break;
			// Download then play. Builds a play intent for this track and playlist and adds a
			// PendingIntent that reloads the playlist file. Everything is wrapped in a
			// PendingIntent that the cache runs after the download. Fresh request codes from
			// RequestCodes.next keep each PendingIntent apart, because Android reuses one whose
			// request code and intent match (extras excluded).
			case 11:
				if (this.playlist != null) {
					track = this.playlist.getItem(trackIndex);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.TordaVik.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", currentPlaylist.id);
							}
						playIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX", Radio113954_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.TordaVik.extra.TITLE", title);
							}
						Intent loadIntent = Radio113954_PlaylistManager.createLoadIntent(this, "Radio113954_playlist.json");
						playIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carries the same data.
							if (this.cacheService != null) {
								this.cacheService.download(track.uri, false, true, autoplayIntent);
								} else {
								serviceIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.TordaVik.extra.FROM_URI", track.uri);
								serviceIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(serviceIntent);
								}
							eventName();
							getActivityTitleForAnalytics();
							} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				break;
			// Queues a download without autoplay, for cacheable, non-live tracks only.
			case 12:
				if (this.playlist != null) {
					track = this.playlist.getItem(trackIndex);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (this.cacheService == null) {
							serviceIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.TordaVik.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
							startService(serviceIntent);
							} else {
							this.cacheService.queueDownload(track.uri);
							}
						}
					}
				break;
			// Cancelling needs the bound cache service; without it, nothing happens.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					track = this.playlist.getItem(trackIndex);
					if (track != null) {
						this.cacheService.cancelDownload(track.uri);
						}
					}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				eventName();
                getActivityTitleForAnalytics();
                break;
			// Pause and stop act only when the chosen row is the service's current track on this
			// list.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				break;
			// Re-download: a current track is stopped first. The cache entry is reset with state 0
			// whenever the cache service is bound, and the list is redrawn after a stop or reset.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean requeued = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();
						if (this.cacheService != null) {
							this.cacheService.resetItem(this.playlist.getUri(trackIndex), 0);
							}
						requeued = true;
						} else if (this.cacheService != null) {
						this.cacheService.resetItem(this.playlist.getUri(trackIndex), 0);
						requeued = true;
						}
					if (requeued) {
						adapter = this.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							}
						}
					}
				break;
			// Deletes the cached file, directly, or through a DELETE intent when the cache service
			// is unbound.
			case 19:
				if (this.playlist != null) {
					track = this.playlist.getItem(trackIndex);
					if (track != null) {
						if (this.cacheService == null) {
							serviceIntent = new Intent("com.TordaVik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.TordaVik.extra.FROM_URI", track.uri);
							startService(serviceIntent);
							} else {
							this.cacheService.delete(track.uri);
							}
						}
					}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

    /**
     * Share is pinned to the toolbar with its icon when shareAction is set. Refresh is kept only
     * when needRefresh is set, and a spinner deferred by startRefreshAnimation starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			} else
			menu.removeItem(R.id.share);
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				startRefreshAnimation();
				}
			} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
			}
		return super.onCreateOptionsMenu(inflater, menu, false);
		}

    /**
     * Inflates the controls into the music_controls stub, wires the buttons and sets up the list.
     * It then restores saved state, and finally either starts an asynchronous playlist load or
     * builds the playlist at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113954_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = LabelUtils.getStationId(this);
        }
        boolean showingTrackInfo;
        // A saved infoItem means a fetch was running. The local flag then counts as showing track
        // info, which makes loadPlaylist below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.infoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        boolean isNotificationTrigger;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so recreation does not
            // restart playback.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isNotificationTrigger = intent.getBooleanExtra("fromNotification", false);
        } else {
            isNotificationTrigger = false;
        }
        // A fresh launch that did not come from a notification asks for track 0 once the service
        // and the playlist are ready.
        this.autoPlayPending = savedInstanceState == null && !isNotificationTrigger;
        // If the manager is still busy loading, no new load starts; only the flags and, during an
        // expansion, the spinner are restored. Otherwise an expandable playlist is loaded
        // asynchronously, and a fixed one is built from the resource arrays at once.
        if (!Radio113954_PlaylistManager.isBusyLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113954_track_types, R.array.Radio113954_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Maximum age is 86400000 ms (one day) normally, and 0 when a details dialog or
                // fetch is being restored.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio113954/radio_playlist_18";
                expander = expander.withResources(this, R.array.Radio113954_track_files, R.array.Radio113954_track_titles, R.array.Radio113954_track_descriptions, R.array.Radio113954_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
				this.playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio113954_track_types, R.array.Radio113954_track_files);
            }
            if (Radio113954_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
		// -1 makes applyToolbarColor take the toolbar theme's primary colour.
		applyToolbarColor(-1);
    	}


    /**
     * Dialog 2 shows track details from trackInfoView, and both OK and cancel clear
     * showingTrackInfo. Dialog 3 is the indeterminate progress shown while a fetch runs.
     * Cancelling it cancels the task, clears infoItem and removes the dialog, so a later request
     * builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		ProgressDialog pd;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Radio113954.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio113954.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Radio113954.this.infoTask != null) {
							Radio113954.this.infoTask.cancel(true);
							Radio113954.this.infoTask = null;
							Radio113954.this.infoItem = null;
							Radio113954.this.removeDialog(3);
							}
						}
					});
				return pd;
		    default:
		    	return super.onCreateDialog(id);
		    }
    	}


    // True when the URL is not the one that last failed to give stream info
    private boolean isNewHtml(String htmlUrl) {
        // A null URL counts as not new, so a live stream without a URI shows empty info.
        return (htmlUrl != null) && !htmlUrl.equals(this.lastBadHtml);
    }

    /**
     * A null result, or the shared empty result compared by identity, gives the track title only.
     * Otherwise a non-empty song title follows the track title after two line separators:
     * "Station" and "Tune" give "Station\n\nTune" on Android. A five-line stream summary is also
     * built: online when serverStatus is non-zero, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are emptied, so their dialog rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackResult result) {
		String shoutcast;
		if (result != null && result != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
			} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
			}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
		}

    /**
     * Clears the task fields at once, then posts the dialog switch to the handler so it runs on
     * the handler's thread, whatever thread calls the listener. A live stream with no result
     * records its URL in lastBadHtml, so the next request skips the fetch.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
		this.infoTask = null;
		this.infoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio113954.this.removeDialog(3);
						Radio113954.this.setTrackInfo(item, result);
						Radio113954.this.trackInfoScrollY = 0;
						Radio113954.this.showingTrackInfo = true;
						Radio113954.this.showDialog(2);
						if (item.type.isLiveStream() && (result == null || result == TrackResult.empty())) {
							Radio113954.this.lastBadHtml = item.uri;
							}
						}
				});
			}
		}


	/**
	 * Fills the details dialog. The title falls back to track_has_no_title. Each of the artist,
	 * album, year, stream and description sections shows its heading, line and text only when its
	 * text is non-empty.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View v;
		switch (id) {
			case 2:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView v2 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (v2 != null) {
						if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0)
							v2.setText(getString(R.string.track_has_no_title));
						else
							v2.setText(this.trackInfoTitle);
						}
					
					v = this.trackInfoView.findViewById(R.id.artist_heading);
					View v3 = this.trackInfoView.findViewById(R.id.artist_line);
					TextView v4 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
						if (v != null)
							v.setVisibility(View.GONE);
						if (v3 != null)
							v3.setVisibility(View.GONE);
						if (v4 != null)
							v4.setVisibility(View.GONE);
						} else {
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (v3 != null)
							v3.setVisibility(View.VISIBLE);
						if (v4 != null) {
							v4.setText(this.trackInfoArtist);
							v4.setVisibility(View.VISIBLE);
							}
						}
					
					v = this.trackInfoView.findViewById(R.id.album_heading);
					v3 = this.trackInfoView.findViewById(R.id.album_line);
					v4 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
						if (v != null)
							v.setVisibility(View.GONE);
						if (v3 != null)
							v3.setVisibility(View.GONE);
						if (v4 != null)
							v4.setVisibility(View.GONE);
						} else {
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (v3 != null)
							v3.setVisibility(View.VISIBLE);
						if (v4 != null) {
							v4.setText(this.trackInfoAlbum);
							v4.setVisibility(View.VISIBLE);
							}
						}
					
					v = this.trackInfoView.findViewById(R.id.year_heading);
					v3 = this.trackInfoView.findViewById(R.id.year_line);
					v4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
						if (v != null)
							v.setVisibility(View.GONE);
						if (v3 != null)
							v3.setVisibility(View.GONE);
						if (v4 != null)
							v4.setVisibility(View.GONE);
						} else {
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (v3 != null)
							v3.setVisibility(View.VISIBLE);
						if (v4 != null) {
							v4.setText(this.trackInfoYear);
							v4.setVisibility(View.VISIBLE);
							}
						}
					
					v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					v3 = this.trackInfoView.findViewById(R.id.shoutcast_line);
					v4 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
						if (v != null)
							v.setVisibility(View.GONE);
						if (v3 != null)
							v3.setVisibility(View.GONE);
						if (v4 != null)
							v4.setVisibility(View.GONE);
						} else {
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (v3 != null)
							v3.setVisibility(View.VISIBLE);
						if (v4 != null) {
							v4.setText(this.trackInfoShoutcast);
							v4.setVisibility(View.VISIBLE);
							}
						}
					
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
						} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the dialog's layout pass.
							final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, Radio113954.this.trackInfoScrollY);
										}
									});
								}
							}
					}
				}
				break;
			
			// The fetch starts when the progress dialog is prepared. onCreate restores infoItem so
			// a recreated activity can start it again. Streams go to HtmlFetchTask unless the URL
			// last failed, local assets to AssetInfoTask, and all other items to UrlInfoTask.
			case 3:
				final AudioItem track = this.infoItem;
				if (track != null) {
					if (track.type.isLiveStream()) {
						if (isNewHtml(track.uri)) {
							this.infoItem = track;
							TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackResult result) {
									Radio113954.this.showTrackInfo(track, result);
								}
							};
							// The task is kept in infoTask, so cancelling the progress dialog or
							// destroying the activity can cancel it.
							HtmlFetchTask task = new HtmlFetchTask(streamListener);
							this.infoTask = task;
							task.execute(new String[]{track.uri});
							} else {
							// A URL that failed before gets the empty result straight away, which
							// still shows the details dialog.
							showTrackInfo(track, TrackResult.empty());
							}
						break;
						}
					this.infoItem = track;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackResult result) {
							Radio113954.this.showTrackInfo(track, result);
						}
					};
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						this.infoTask = task;
						try {
							String url = track.uri;
							String folderPath = this.playlist != null ? this.playlist.folder : null;
							// Asset path: folder "radio" and URI "a.mp3" give "radio/a.mp3"; a
							// null or empty folder uses the URI alone.
							String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.infoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
										@Override
										public final void run() {
											Radio113954.this.removeDialog(3);
											}
									});
								}
							}
						} else {
						UrlInfoTask task = new UrlInfoTask(listener);
						this.infoTask = task;
						task.execute(new String[]{track.uri});
						}
				} else if (this.handler != null) {
					this.handler.post(new Runnable() {
							@Override
							public final void run() {
								Radio113954.this.removeDialog(3);
								}
						});
					}
				break;
			default:
				break;
		}
	}

    /**
     * Handled items return true. false lets the superclass handle the item too, which includes the
     * two shuffle items even after their mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position, then re-expands the playlist from the
				// resources.
				saveListPosition();
				expandPlaylist();
				eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					} else
					result = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					} else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					} else
					result = false;
				break;
			case R.id.share:
				String trackTitle = "";
				// Share text uses the service's now-playing text, unless it is the no_track
				// string, plus a shareable URI. Failing that, it uses text built from the
				// playlist's current item; failing both, the station label.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String serviceTitle = this.audioService.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, serviceTitle);
						}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (trackTitle.length() > 0) {
							trackTitle = trackTitle + " ";
							}
						trackTitle = trackTitle + currentItem.uri;
						}
					} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					trackTitle = buildNowPlaying(this.playlist.getCurrentItem());
					}
				String extraText = trackTitle.length() == 0
						? getString(R.string.listening_to, LabelUtils.getLabel(this, this.stationId)) : trackTitle;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
				startActivity(sendIntent);
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				result = true;
				break;
			default:
				result = false;
				break;
			}
		return result || super.onOptionsItemSelected(item);
		}

    /**
     * Request codes are the sound types 1 to 3 set in setAudioWithPermission, and the track comes
     * from pendingIndex. The pending request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
					}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
					}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		this.pendingType = -1;
		this.pendingIndex = -1;
		}

    /**
     * Only playlists built by the manager are refreshed: status EXPANDED re-expands, and SAVED
     * reloads with a maximum age of one day. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio113954_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
				}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
				}
			}
		}

	// Save/Restore support
	@Override public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate. The scroll offset is saved only while the
		// details dialog shows; otherwise onCreate restores 0.
		super.onSaveInstanceState(outState);
		if (this.infoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.infoItem);
			}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View sv = this.trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
    
	/**
	 * Saves the list position on each pause, so restoreListPosition has it.
	 */
	@Override public void onPause() {
		super.onPause();
        saveListPosition();
        this.retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds with the START action unless a bind is already connected or pending. The three local
     * receivers are registered only when not already registered, so repeated starts do not
     * double-register. The UI then reflects whatever the service already knows.
     */
    @Override public void onStart() {
    	super.onStart();
    	this.playerType = PodcastPreferences.getPlayerType(this);
    	if (!this.serviceBound && !this.bindRequested) {
    		this.bindRequested = true;
    		Intent serviceIntent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
    		serviceIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
    		bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    		}
    	if (this.audioReceiver == null) {
    		// Audio receiver: state, now-playing text, position, track and error broadcasts.
    		IntentFilter localFilter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
    		localFilter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		localFilter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
    		localFilter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
    		localFilter.addAction("com.TordaVik.broadcast.ERROR");
    		localFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.audioReceiver = new AudioServiceReceiver();
    		if (this.audioReceiver != null) {
    			this.broadcastManager.registerReceiver(this.audioReceiver, localFilter);
    			}
    		}
    	if (this.ringtoneReceiver == null) {
    		IntentFilter localFilter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
    		localFilter.addAction("com.TordaVik.SetRingtoneService.ERROR");
    		localFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.ringtoneReceiver = new SetRingtoneReceiver();
    		if (this.ringtoneReceiver != null) {
    			this.broadcastManager.registerReceiver(this.ringtoneReceiver, localFilter);
    			}
    		}
    	// Playlist receiver: results of the manager's load, save and expand requests.
    	if (this.playlistReceiver == null) {
    		IntentFilter localFilter = new IntentFilter("com.TordaVik.Radio113954.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		localFilter.addAction("com.TordaVik.Radio113954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		localFilter.addAction("com.TordaVik.Radio113954.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		localFilter.addAction("com.TordaVik.Radio113954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		localFilter.addAction("com.TordaVik.Radio113954.PlaylistManager.broadcast.ERROR");
    		localFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		this.playlistReceiver = new PlaylistManagerReceiver();
    		if (this.playlistReceiver != null) {
    			this.broadcastManager.registerReceiver(this.playlistReceiver, localFilter);
    			}
    		}
    	updatePlaybackUi();
    	}


	/**
	 * Reverses onStart: stops blinking, saves a manager-built playlist unless a save is running,
	 * cancels the sync task, then unbinds and unregisters. Cached views are dropped so they are
	 * looked up again, and the spinner is stopped.
	 */
	@Override public void onStop() {
		super.onStop();
		this.stopBlinking();
    	if (this.playlistExpandable && !Radio113954_PlaylistManager.isBusySaving(this)) {
    		savePlaylist();
    		}
    	if (this.syncTask != null) {
    		this.syncTask.cancel(true);
    		this.syncTask = null;
    		}
    	// A bind that is still pending is released as well.
    	if (this.serviceBound || this.bindRequested) {
    		unbindService(this.audioConnection);
    		this.serviceBound = false;
    		this.bindRequested = false;
    		}
    	if (this.audioReceiver != null) {
    		this.broadcastManager.unregisterReceiver(this.audioReceiver);
    		this.audioReceiver = null;
    		}
    	if (this.ringtoneReceiver != null) {
    		this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
    		this.ringtoneReceiver = null;
    		}
    	if (this.playlistReceiver != null) {
    		this.broadcastManager.unregisterReceiver(this.playlistReceiver);
    		this.playlistReceiver = null;
    		}
    	this.trackTitleView = null;
    	this.seekBar = null;
    	stopRefreshAnimation();
    	}


	/**
	 * Cancels any running details fetch and drops the references before the superclass tears down.
	 */
	@Override public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
			}
		this.infoItem = null;
		this.audioService = null;
		super.onDestroy();
		}

	/**
	 * Layout used by the base activity.
	 */
	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR; onReceive only compares the action and
	 * changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.TordaVik.SetRingtoneService.ERROR".equals(action);
				}
			}
		}

	/**
	 * Handles results from the playlist manager. LOADED and EXPANDED install the new playlist with
	 * the default repeat mode and the current shuffle mode; LOADED also saves it again and
	 * refreshes the playback UI. NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR
	 * whose status is ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			Playlist loaded;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean attachToService = true;
			if ("com.TordaVik.Radio113954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced. The list is handed to the service only
				// when a service exists and it has no list or holds the same list as the old one.
				if (Radio113954.this.audioService == null
						|| Radio113954.this.audioService.getPlaylist() != null && !Radio113954.this.audioService.getPlaylist().isSameAs(Radio113954.this.playlist)) {
					attachToService = false;
					}
				repeatMode = Radio113954.defaultRepeatMode();
				shuffleMode = Radio113954.this.currentShuffleMode();
				loaded = Radio113954_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Radio113954.this.playlist = loaded;
					Radio113954.this.playlist.repeatMode = repeatMode;
					Radio113954.this.playlist.shuffleMode = shuffleMode;
					Radio113954.this.attachPlaylistToService(Radio113954.this.playlist);
					Radio113954.this.refreshList();
					Radio113954.this.savePlaylist();
					if (attachToService) {
						Radio113954.this.audioService.setPlaylist(Radio113954.this.playlist);
						Radio113954.this.audioService.playerType = 3;
						}
					Radio113954.isSeekBarEnabled();
					Radio113954.isTimeDisplayEnabled();
					Radio113954.this.updatePlaybackUi();
					if (Radio113954.this.audioService != null && Radio113954.this.isCurrentPlaylistPlaying()
							&& Radio113954.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio113954.this.startBlinking();
						}
					Radio113954.isAutoPlayEnabled();
					}
				} else if ("com.TordaVik.Radio113954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio113954.this.expandPlaylist();
				} else if ("com.TordaVik.Radio113954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Radio113954.this.audioService == null
						|| Radio113954.this.audioService.getPlaylist() != null && !Radio113954.this.audioService.getPlaylist().isSameAs(Radio113954.this.playlist)) {
					attachToService = false;
					}
				repeatMode = Radio113954.defaultRepeatMode();
				shuffleMode = Radio113954.this.currentShuffleMode();
				loaded = Radio113954_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Radio113954.this.playlist = loaded;
					Radio113954.this.playlist.repeatMode = repeatMode;
					Radio113954.this.playlist.shuffleMode = shuffleMode;
					Radio113954.this.attachPlaylistToService(Radio113954.this.playlist);
					Radio113954.this.refreshList();
					if (attachToService) {
						Radio113954.this.audioService.setPlaylist(Radio113954.this.playlist);
						Radio113954.this.audioService.playerType = 3;
						}
					Radio113954.isAutoPlayEnabled();
					}
				Radio113954.this.stopRefreshAnimation();
				} else if (!"com.TordaVik.Radio113954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
						&& "com.TordaVik.Radio113954.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for an unknown status
				// name.
				String statusText = i.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							Radio113954.this.stopRefreshAnimation();
							break;
						default:
							break;
						}
					}
				}
			}
		}

	/**
	 * Its onReceive changes no state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Radio113954.isAutoPlayEnabled();
			}
		}

	/**
	 * Ignores every broadcast while the service holds another list. STATE_CHANGED maps the service
	 * state onto the controls and redraws the rows, and POSITION_CHANGED moves the seek bar and
	 * time. NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio113954.this.isCurrentPlaylistPlaying()) {
				return;
				}
			String text;
			if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.TordaVik.extra.STATE");
				intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws when the state extra is null or names no constant.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button at once and resets the time to 0:00.
					// Stopped resets progress and clears the title unless it reads no_track.
					// Playing restarts the once-a-second updates. Paused makes the time blink.
					case Preparing:
						if (Radio113954.this.audioService != null) {
							Radio113954.this.setTrackTitle(Radio113954.this.audioService.getNowPlayingText());
							}
						Radio113954.this.updatePlayButtons(true);
						Radio113954.this.stopBlinking();
						if (Radio113954.this.seekBar != null) {
							Radio113954.this.seekBar.setProgress(0);
							}
						Radio113954.this.setTimeText("0:00");
						break;
					case Stopped:
						Radio113954.this.resetProgress();
						Radio113954.this.updatePlayButtons(false);
						Radio113954.this.stopBlinking();
						if (Radio113954.this.statusText != null && !Radio113954.this.statusText.equals(Radio113954.this.getString(R.string.no_track))) {
							Radio113954.this.setTrackTitle("");
							}
						break;
					case Playing:
						Radio113954.isSeekBarEnabled();
						Radio113954.isTimeDisplayEnabled();
						Radio113954.this.updatePlaybackUi();
						Radio113954.this.updatePlayButtons(true);
						Radio113954.this.stopBlinking();
						break;
					case Paused:
						Radio113954.this.updatePlayButtons(false);
						Radio113954.this.startBlinking();
						break;
					default:
						break;
					}
				// Rows are redrawn after any state change.
				RecyclerView.Adapter adapter = Radio113954.this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					}
				} else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio113954.this.seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
					Radio113954.this.seekBar.setProgress(position);
					Radio113954.this.setTimeText(TimeFormatter.format(position));
					} else {
					Radio113954.isTimeDisplayEnabled();
					int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
					Radio113954.this.setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio113954.isNowPlayingTextEnabled();
				text = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Other text is blanked while the service
				// is stopped and the title does not read no_track. Example: stopped, title "Song"
				// and new text "Song" give an empty title.
				if (text == null || text.length() == 0) {
					text = Radio113954.this.getString(R.string.no_track);
					} else if (Radio113954.this.audioService != null && Radio113954.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio113954.this.statusText != null && !Radio113954.this.statusText.equals(Radio113954.this.getString(R.string.no_track))) {
					text = "";
					}
				Radio113954.this.setTrackTitle(text);
				} else if (!"com.TordaVik.broadcast.TRACK_CHANGED".equals(action) && "com.TordaVik.broadcast.ERROR".equals(action)) {
				text = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
				if (text != null) {
					Radio113954.this.setTrackTitle(text);
					}
				}
			}
		}

	/**
	 * Reconciles the cache service's entries with the playlist on a background thread and returns
	 * whether any entry changed; onPostExecute then redraws the list. The activity field must be
	 * set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio113954 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist p = this.activity.playlist;
			boolean changed = false;
			if (p != null && this.activity.cacheService != null) {
				// keep decides whether downloaded files stay pinned, and download whether queued
				// entries go back to the download queue.
				boolean keep = NetworkPolicy.isCacheEnabled();
				boolean download = NetworkPolicy.isDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylistActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// With another list active, the comparison item is AudioItem.empty(), and the
					// isCurrentPlaylistActive tests below keep such tracks out of the
					// current-track branches.
					AudioItem current = isCurrentPlaylistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = this.activity.playlist.size();
					// The loop checks isCancelled on each step, so onStop can end it early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String itemUrl = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (this.activity.cacheService.contains(itemUrl)) {
								CacheItem ci = this.activity.cacheService.getItem(itemUrl);
								// Pinned entries stay pinned only while keeping is on and the file
								// exists. An unpinned DOWNLOADED entry is pinned under the same
								// test, or else reset to NONE.
								if (ci.pinned) {
									if (!(keep && this.activity.isCachedFileAvailable(ci.fileName))) {
										this.activity.cacheService.setPinned(itemUrl, false);
										changed = true;
										}
									} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (keep && this.activity.isCachedFileAvailable(ci.fileName)) {
										this.activity.cacheService.setPinned(itemUrl, true);
										} else {
										this.activity.cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
										}
									changed = true;
									}
								CacheItem.CacheState cacheState = ci.state;
								// QUEUED entries go back to the download queue when downloads are
								// allowed. A PLAYING or STREAMING entry that is not the service's
								// current track on this list is marked STOPPED.
								if (download && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										this.activity.cacheService.queueDownload(track.uri);
										}
									} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylistActive || !isCurrent)) {
									this.activity.cacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
									}
								}
							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. Any other service state leaves the
							// entry as it is.
							if (isCurrentPlaylistActive && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										service = this.activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
										} else {
										service = this.activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
										}
									} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
										}
									service = this.activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
									}
								service.setState(itemUrl, newState);
								changed = true;
								}
							}
						}
					} else {
					// Without an audio service, only the pin reconciliation runs.
					int n = this.activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String itemUrl = track.uri;
							if (this.activity.cacheService.contains(itemUrl)) {
								CacheItem ci = this.activity.cacheService.getItem(itemUrl);
								if (ci.pinned) {
									if (keep && this.activity.isCachedFileAvailable(ci.fileName)) {
										continue;
										}
									this.activity.cacheService.setPinned(itemUrl, false);
									} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
										}
									if (keep && this.activity.isCachedFileAvailable(ci.fileName)) {
										this.activity.cacheService.setPinned(itemUrl, true);
										} else {
										this.activity.cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
										}
									}
								changed = true;
								}
							}
						}
					}
				} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
				}
			return changed;
		}

		@Override
		protected final void onCancelled() {
			}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only when the task was not cancelled and some entry changed.
			Boolean b = (Boolean) result;
			if (!isCancelled() && b && this.activity.recycler != null) {
				RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					}
				}
			}
		}

}
