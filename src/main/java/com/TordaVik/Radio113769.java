/*
 * Shows a radio station's playlist in a list and drives playback through a bound AudioService,
 * keeping the screen in step with the service through local broadcasts. The playlist is built
 * directly from resource arrays, or, when it can be expanded, loaded or expanded by the
 * Radio113769_PlaylistManager service, whose results arrive as broadcasts that replace the
 * playlist field. Between onStart and onStop the activity binds to AudioService and registers
 * three receivers, and onStop undoes all of it; when the service already holds a playlist that
 * isSameAs ours, the activity adopts the service's object so both share one current index. Context
 * menu items, keyed by group id with the track position as item id, lead to cache downloads,
 * ringtone setting after permission prompts, sharing, or a track-info fetch that runs from
 * progress dialog 3 and ends in info dialog 2.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is handed to the adapter as click listener, item click listener and context menu
 * creator in populateTrackList, so row taps and long presses come back to onItemClick and
 * onCreateContextMenu here.
 */
public class Radio113769 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
	/**
	 * A null playlist means none has been built or loaded yet; most handlers then do nothing or
	 * show error_no_playlist. The field is swapped for the service's object in the connection
	 * callback and for the manager's object in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * replays the spinner once refreshItem is found. refreshNeeded decides whether the refresh
	 * item stays in the menu at all.
	 */
	private boolean progressRunning;
	private boolean refreshNeeded;

	private static boolean startupFlag = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it about the parent screen.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private boolean playlistExpandable;
	private String statusText;
	private int controlsColor;

	// Services
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by audioConnection once bound and cleared in onDestroy; every use checks it for null
	 * first because playback requests can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection; when it is null the context menu actions fall back to starting
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * The item whose info dialog is being fetched. It is saved as a parcelable with the instance
	 * state, and onCreate treats a restored value as a pending fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares against this, so a live stream's info page is fetched only while its
	 * uri differs from it. It is saved with the instance state.
	 */
	volatile String lastBadHtml;
	private AdHandle cacheStatus;

	// Controls and views:
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Together with pendingTrackIndex this remembers a set-sound request across the permission
	 * prompt and the settings screen; -1 in both means nothing is pending, and every outcome
	 * resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private PlayerType playerType;
	private Toast toast = null;
	private int iconColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * audioBound is true only after onServiceConnected; bindPending is set when bindService is
	 * called, so onStart does not bind twice while a connection is still on its way, and onStop
	 * unbinds if either is set.
	 */
	private boolean audioBound;
	private boolean bindPending;
	private boolean cacheBound;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean configChanging;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareActionShown;
	/**
	 * Drives blinking of the time display while playback is paused; started on the Paused state
	 * and stopped, with the view forced visible, on every other state and in onStop.
	 */
	private BlinkController blinkController;
	private boolean blinkVisible;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread; task
	 * callbacks use it to change dialogs and fields from there.
	 */
	private final Handler handler = new Handler();
	/**
	 * A self-rescheduling runnable that updates the seek bar and time text once per second while
	 * the service is playing.
	 */
	private Runnable progressUpdater;
	private int lastRotation = -1;
	/**
	 * Both autoplay requests are consumed by whichever of the service connection or
	 * populateTrackList first has both a playlist and a service; autoPlayTrack names a track, -1
	 * meaning none, and takes priority over playing track 0.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Stays -1 until onCreate looks it up; the share actions pass it to LabelUtils for the
	 * fallback label.
	 */
	int stationId = -1;
	int trackInfoScrollY;
	/**
	 * Contents of info dialog 2, filled by showTrackInfo, read by onPrepareDialog and carried
	 * across recreation by the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	View trackInfoView;
	boolean trackInfoShowing;

	public Radio113769() {
		// All callbacks are built here rather than in onCreate so they exist before any bind or
		// post; they read fields at run time, so they see whatever values are current when they
		// fire.
		super();

		audioBound = false;
		bindPending = false;
		playerType = PlayerType.STREAM;
		blinkVisible = false;
		blinkController = new BlinkController(new Runnable() {
			@Override
			public void run() {
				// The view is looked up lazily by setTimeText, so until the first time update
				// nothing blinks. Each run shows or hides the view and flips blinkVisible, so
				// successive runs alternate.
				if (currentTimeView != null) {
					int visibility;

					if (blinkVisible) {
						// Show it
						visibility = View.VISIBLE;
					} else {
						// Hide it
						visibility = View.INVISIBLE;
					}

					currentTimeView.setVisibility(visibility);
					blinkVisible = !blinkVisible;
				}
			}
		});

		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;

		shareAllowed = true;
		shareActionShown = true;

		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				// The binder must be the app's ServiceBinder; the service object is pulled from
				// its reference, and audioService is still null-checked below before use.
				ServiceBinder serviceBinder = (ServiceBinder) binder;

				audioService = (AudioService) serviceBinder.serviceReference.get();
				audioBound = true;

				// Called right after audioService is set, because refreshPlaybackUi does nothing
				// while the service is null.
				refreshPlaybackUi();

				// If the service is paused on this playlist, blink the time display:
				if (audioService != null && isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}

				// If the playlist is not built yet, for example while the manager is still loading
				// it, nothing is exchanged here and populateTrackList later handles autoplay
				// instead.
				if (playlist != null && audioService != null) {
					Playlist otherPlaylist = audioService.getPlaylist();

					// A service with no playlist, or an empty one, is given ours; a service
					// holding a different non-empty playlist is left playing it, and the activity
					// keeps its own list.
					if (otherPlaylist != null && otherPlaylist.size() != 0) {
						if (playlist.isSameAs(otherPlaylist)) {
							// The service already holds this playlist, so take over its copy:
							playlist = otherPlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(otherPlaylist);
							}
						}
					} else {
						// Give the AudioService the same playlist we have:
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					// Autoplay may only take over a stopped service, or one paused on another
					// playlist. Example: service paused on this same playlist gives false, so the
					// user's paused position is kept.
					boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
					// The caller may have asked for a track to be played on startup:
					if (autoPlayTrack >= 0) {
						if (mayAutoPlay) playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
						return;
					}
					if (autoPlayPending) {
						// Play the first song unless the service is busy:
						if (mayAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; audioService still refers to the last service object
				// until onDestroy.
				audioBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				ServiceBinder serviceBinder = (ServiceBinder) binder;

				cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
				cacheBound = true;

				// Set up our data file and master index:
				cacheService.setIndexFile("audio_cache.dat");
				cacheService.setPlaylistCacheFileName("Radio113769_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// cacheStatus is dropped with the connection so no stale status is kept for a
				// later bind.
				cacheStatus = null;
			}
		};

		progressUpdater = new Runnable() {
			@Override
			public void run() {
				// Each run reads the position once; -1 is shown as 0:00. The runnable reposts
				// itself after 1000 ms only while isPlaying is true, so the loop ends by itself
				// after a pause or stop.
				if (audioService != null) {
					if (seekBar != null) {
						int currentTime = audioService.getPosition();

						if (currentTime != -1) {
							seekBar.setProgress(currentTime);
							setTimeText(TimeFormatter.format(currentTime));
						} else {
							seekBar.setProgress(currentTime);
							setTimeText("0:00");
						}

						// And now check to see if we're (still) playing; if so, do some more updating!
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						// Without a seek bar the repost goes through currentTimeView, which the
						// setTimeText call just before has looked up if the layout has it.
						int currentTime = audioService.getPosition();

						if (currentTime != -1) {
							setTimeText(TimeFormatter.format(currentTime));
						} else {
							setTimeText("0:00");
						}

						// And now check to see if we're (still) playing; if so, do some more updating!
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for one item. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)". Remote items get a space and their uri appended. With no
	 * title, the uri alone is used. A non-empty result goes through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				// Build a nice now-playing text
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parts always keep the order artist, album, year, joined by commas. Example:
				// no artist, album "B" and year "2000" give "Song (B, 2000)".
				if (hasArtist || hasAlbum || hasYear) {
					String artistAlbum = itemTitle + " (";

					if (hasArtist) {
						artistAlbum += artist;

						if (hasAlbum) {
							artistAlbum += ", " + album;
						}

						if (hasYear) {
							artistAlbum += ", " + year;
						}
					} else if (hasAlbum) {
						artistAlbum += album;

						if (hasYear) {
							artistAlbum += ", " + year;
						}
					} else if (hasYear) {
						artistAlbum += year;
					}

					itemTitle = artistAlbum + ")";
				}

				title = itemTitle;

				// Append the link for remote items:
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				// An untitled item falls back to its uri alone; the shareable-uri suffix is only
				// added in the titled branch, so the uri never appears twice.
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		// An empty return tells the callers to fall back on the station label.
		return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Before API 23 the write-settings permission needs no runtime grant, so the check is only
	 * made from 23 on.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist objects, which may be the
	 * same object, then stores the name under PLAYLIST_MODE so getShuffleMode prefers it for later
	 * playlists.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// Update any playing AudioService's playlist, too:
		Playlist otherPlaylist;
		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		} else {
			otherPlaylist = null;
		}
		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = shuffleMode;
		}

		// Update our prefs so the next listening session will keep the same setting:
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through its setter and the activity's playlist through its field;
	 * the name is stored under REPEAT_MODE with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update our prefs so the next listening session will keep the same setting:
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113769_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio"
				.toLowerCase() + "_event";
	}

	/**
	 * Shared by name, so the shuffle and repeat keys written here are read by any code that opens
	 * the same preferences file.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.TordaVik.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Resolution order is stored preference, then the activity's playlist, then the service, then
	 * SEQUENTIAL. Example: a stored "SHUFFLE" wins even if the playlist says SEQUENTIAL. A stored
	 * name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Maps only the three RingtoneManager types used here to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resourceId;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resourceId);
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
	 * returns false, which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The playlist descriptor is registered with the manager through setLoadedPlaylist before the
	 * EXPAND service starts, and the resource array ids travel in the intent; the result comes
	 * back as PLAYLIST_EXPANDED, and the spinner is shown until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.TordaVik.Radio113769.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113769_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		// Unlike the direct build in onCreate, this builder gets no withResources call; the
		// manager receives the track arrays through the intent extras instead.
		playlistBuilder.name = "Radio113769/radio_playlist_14";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio113769_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113769_track_files);
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113769_track_titles);
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113769_track_descriptions);
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113769_track_types);
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113769_playlist.json");
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * A null uri counts as not new. Example: with lastBadHtml equal to the stream uri this returns
	 * false, and onPrepareDialog shows an empty info dialog without fetching.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist. A max age of 0 is passed from onCreate while track info is shown or being
	 * fetched.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.TordaVik.Radio113769.PlaylistManager.action.LOAD", null, this, Radio113769_PlaylistManager.class);
		loadIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113769_playlist.json");
		loadIntent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The first call creates the adapter; later calls only swap in the current playlist. The saved
	 * scroll position is restored either way.
	 */
	private void populateTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				AudioListAdapter trackListAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113769);

				trackList.setAdapter(trackListAdapter);
			} else {
				AudioListAdapter trackListAdapter = (AudioListAdapter) trackList.getAdapter();

				if (trackListAdapter != null) {
					trackListAdapter.setPlaylist(playlist);
				}
			}
			restoreScrollPosition();

			// Applies the same autoplay rules as the service connection: play only if the service
			// is stopped, or paused on another playlist. With neither request pending it returns
			// early; with no service yet the flags stay for the connection callback.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					// Play the requested track unless this playlist is already paused in the service:
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else if (audioService.isPaused() && !playingThisPlaylist) {
						playTrack(autoPlayTrack);
					}

					// The explicit track request is cleared and then falls through to clear
					// autoPlayPending too, so the first track is not played afterwards.
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused() && !playingThisPlaylist) {
						playTrack(0);
					}
				} else {
					return;
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * The item id carries the track position and the group id picks the action;
	 * onCreateContextMenu adds groups 1 to 4 and 6.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int action = item.getItemId();
		if (action == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 only records the item and shows dialog 3; the fetch itself is started in
		// onPrepareDialog for that dialog.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(action);
				if (audioItem != null) {
					// Pop up a notice letting user know we're getting the track info
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		AudioItem audioItem;
		Intent intent;
		boolean trackEvent = false;

		switch (groupId) {
			// Groups 1, 2 and 3 pass the same numbers as request codes, which requestSetSound and
			// onRequestPermissionsResult map to ringtone, notification and alarm. The
			// write-settings grant is checked first, then the storage permission.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetSound(1, action);
					} else {
						requestWriteSettings(1, action);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetSound(2, action);
					} else {
						requestWriteSettings(2, action);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetSound(3, action);
					} else {
						requestWriteSettings(3, action);
					}
				}
				break;
			case 4:
				// The share text comes from buildNowPlayingText; an empty result falls back on the
				// station label.
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(action);
						if (audioItem != null) {
							String s = buildNowPlayingText(audioItem);
							if (s.length() == 0) {
								// Fall back on the app label
								s = getString(R.string.listening_to, LabelUtils.getLabel(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Plays a track after downloading it. The PLAY request is wrapped in a PendingIntent
			// and handed to the cache, either directly to the bound service or through the
			// DOWNLOAD intent's AUTOPLAY extras. The playlist load intent gets its own request
			// code from RequestCodes.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(action);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Taken before the load intent's code, so the play PendingIntent and the
						// load PendingIntent use different request codes.
						int playRequestCode = RequestCodes.next();

						Intent audioIntent = new Intent("com.TordaVik.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", action);
						audioIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							audioIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", playlist.id);
						}

						// Hook up Playlist Manager prefix:
						audioIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX",
								Radio113769_PlaylistManager.getActionPrefix());

						String title = audioItem.title;

						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("com.TordaVik.extra.TITLE", title);
						}

						// Hook up loadIntent for Playlist Manager in case we need it:
						Intent loadIntent = Radio113769_PlaylistManager.createLoadIntent(this, "Radio113769_playlist.json");
						audioIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent audioPlayPendingIntent = PendingIntent.getService(this, playRequestCode, audioIntent, 0);

						if (audioPlayPendingIntent != null) {
							// Download the file first, then play it:
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, audioPlayPendingIntent);
							} else {
								Intent cacheDownloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheDownloadIntent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
								cacheDownloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
								cacheDownloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", audioPlayPendingIntent);
								startService(cacheDownloadIntent);
							}
							trackEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(action);
					// Live streams can't be downloaded for offline use.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// A queued download goes through the bound cache service; without one, a
						// DOWNLOAD intent with AUTOPLAY false starts the service instead.
						if (cacheService == null) {
							intent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without one the request is dropped.
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(action);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(action);
				trackEvent = true;
				break;
			// Pause and stop act only when this row is the current item of the playlist the
			// service holds; on any other row nothing is sent.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(action)) {
					// It's the playing file, so pause playback.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());

					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(action)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				// The playing item is stopped before its cache entry is reset; for any other item
				// the reset needs the bound cache service, and the list is redrawn only when a
				// reset happened.
				if (audioService != null && playlist != null) {
					boolean removed = false;

					// The playing item is stopped before it is removed, so the service is not left
					// playing an entry that has gone from the list. The value returned by
					// playlist.getUri is what the cache is asked to reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(action)) {
						// It's the playing file---need to stop playback first!
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.resetItem(playlist.getUri(action), 0);
						}
						removed = true;
					} else if (cacheService != null) {
						cacheService.resetItem(playlist.getUri(action), 0);
						removed = true;
					}

					if (removed) {
						RecyclerView.Adapter trackListAdapter = trackList.getAdapter();
						if (trackListAdapter != null) {
							trackListAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(action);
					if (audioItem != null) {
						// Without a bound cache service the delete is sent as a DELETE intent
						// carrying the item's uri.
						if (cacheService == null) {
							intent = new Intent("com.TordaVik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.delete(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Request code 50 is the one requestWriteSettings uses for the system settings screen. On
	 * return the grant is checked again and the stored sound request continues; without the grant
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestSetSound(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// The service is given our playlist first, so the track index in the intent refers to
			// it; with no playlist, index 0 is sent.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Initiate playback by sending a play message to AudioService
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds our list it moves the track itself; otherwise only the
				// highlighted row moves in our playlist and no playback starts.
				if (isPlayingPlaylist()) {
					// Send a PREV message to the audioService to cause it to skip to the prev track:
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						// Move the highlight in the tracklist itself:
						playlist.previous();

						RecyclerView.Adapter trackListAdapter = trackList.getAdapter();
						if (trackListAdapter != null) {
							trackListAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					// Send a NEXT message to the audioService to cause it to skip to the next track:
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						// Advance the highlight in the tracklist itself:
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter trackListAdapter = trackList.getAdapter();
						if (trackListAdapter != null) {
							trackListAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle the repeat mode
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	/**
	 * The controls stub is inflated before the buttons are looked up, and the saved state is read
	 * before the playlist decision, because the restored flags change how the playlist is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create a broadcast manager to register for events:
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113769_activity_title);

		// Set up MusicControls element to hold common controls:
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls layout keeps its own view id.
			stub.setInflatedId(ViewStub.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set up list and adapter:
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = LabelUtils.getStationId(this);
		}

		boolean configurationChanging;

		// configurationChanging becomes true when the info dialog was showing or a fetch was
		// pending; onCreate then passes a max age of 0 to loadPlaylist.
		if (savedInstanceState != null) {
			configurationChanging = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = configurationChanging;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				configurationChanging = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the last status text:
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			configurationChanging = false;
		}

		// Caller might be a notification requesting auto-playback
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The track extra is only honoured on a fresh start, so recreating the activity after
			// rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// On a fresh start (not from a notification), play the first song:
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// If the manager is already loading or expanding, no new request is started; the result
		// arrives through PlaylistManagerReceiver once it is registered in onStart.
		if (!Radio113769_PlaylistManager.isLoading(this)) {
			// Check to see if the playlist needs to be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113769_track_types, R.array.Radio113769_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// Skip the saved playlist file when track info is being shown or fetched:
				loadPlaylist(!trackInfoShowing && !configurationChanging ? 86400000L : 0L);
			} else {
				// A playlist that cannot be expanded is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.name = "Radio113769/radio_playlist_14";
				playlistBuilder = playlistBuilder.withResources(this,
						R.array.Radio113769_track_files,
						R.array.Radio113769_track_titles,
						R.array.Radio113769_track_descriptions,
						R.array.Radio113769_track_types);

				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.id = getClass().getName();
				playlist = playlistBuilder.build();
				populateTrackList();
			}
		} else {
			// The playlist manager is already working on this playlist:
			if (savedInstanceState == null) {
				// The chained assignment sets refreshNeeded and playlistExpandable to the same
				// result; on recreation both come from the saved state instead.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio113769_track_types,
						R.array.Radio113769_track_files);
			}

			if (Radio113769_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Get current rotation so we'll know if we rotate later:
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			// Stored as the starting rotation value.
			lastRotation = display.getRotation();
		}

		// -1 means no swatch colour yet, so the icon colour is taken from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track info, and its view is kept in trackInfoView so onPrepareDialog can fill
	 * it; dialog 3 is the progress dialog for the fetch. Both ways of closing dialog 2 clear
	 * trackInfoShowing so it is not saved as showing.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						trackInfoShowing = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancel fetching the track info:
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When the share action is shown it is pinned to the toolbar with its own icon; otherwise
		// it is removed from the menu.
		if (shareActionShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is applied here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The ad is loaded again into the same content layout used in onCreate.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadInto(this, layout);
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled so its callback does not post dialog work after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// This action always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so populateTrackList can restore
				// it when PLAYLIST_EXPANDED arrives.
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				String nowPlaying = "";

				// The service's now-playing text is preferred, skipping the no_track placeholder,
				// with a shareable uri appended; otherwise the playlist's current item is used;
				// the station label is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					// Fall back on the app label
					nowPlaying = getString(R.string.listening_to, LabelUtils.getLabel(this, stationId));
				}

				// Share this message
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;

			// Both shuffle cases leave handled false, so the superclass also receives these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause, so the list returns to the same row when the playlist is shown
		// again.
		saveScrollPosition();

		configChanging = false;
	}

	/**
	 * Runs each time a dialog is shown, so dialog 2 is refilled from the trackInfo fields on every
	 * showing; an empty field hides its heading, divider line and text.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (trackInfoTextView != null) {
					// An empty or null title shows the track_has_no_title string instead of a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfoTextView.setText(trackInfoTitle);
					} else {
						trackInfoTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Show or hide each section based on whether there's info available:
				int visibility;
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);

				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					visibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setText(trackInfoArtist);
						trackInfoTextView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setVisibility(visibility);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					visibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setText(trackInfoAlbum);
						trackInfoTextView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setVisibility(visibility);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					visibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setText(trackInfoYear);
						trackInfoTextView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setVisibility(visibility);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					visibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setText(trackInfoShoutcast);
						trackInfoTextView.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setVisibility(visibility);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					visibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setText(trackInfoDescription);
						trackInfoTextView.setVisibility(visibility);

						// Restore pending vertical scroll if we have one
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling at once would act on an unmeasured view.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					visibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setVisibility(visibility);
					}
				}
			}
		} else if (dialogId == 3) {
			// The fetch task is chosen by item kind. Live streams use HtmlFetchTask, assets use
			// AssetInfoTask, and anything else uses UrlInfoTask. Every path ends in showTrackInfo,
			// or in the progress dialog being removed.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Live streams: only try to fetch the stream info once
					if (isNewHtml(audioItem.uri)) {
						// Reassigned so the item is still saved with the instance state while the
						// fetch runs.
						pendingTrackItem = audioItem;
						HtmlFetchTask htmlTask = new HtmlFetchTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackResult result) {
								showTrackInfo(audioItem, result);
							}
						});
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackResult.empty());
					}
				} else {
					pendingTrackItem = audioItem;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackResult result) {
							showTrackInfo(audioItem, result);
						}
					};
					// Asset items are opened from the app's assets, under the playlist folder when
					// one is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetFilename = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								assetFilename = folder + "/" + assetFilename;
							}

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						UrlInfoTask cacheInfoTask = new UrlInfoTask(listener);
						trackInfoTask = cacheInfoTask;
						cacheInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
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
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		// Codes 1 to 3 match the ones requestSetSound passes to requestPermissions; the sound is
		// set only when the first result is granted.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the activity an expanded playlist is expanded again and a saved one is
		// reloaded if under one day old; other statuses leave the playlist as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio113769_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L /*1 day*/);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save any pending track info request:
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// The key must match the one onCreate reads back.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save the track info content:
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is written.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the state of the progress icon:
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Refresh to get player type, which might have changed on a preferences screen:
		playerType = PodcastPreferences.getPlayerType(this);

		// Start up our service, but only if we're not already bound to it:
		if (!audioBound && !bindPending) {
			// Set before binding so a second onStart, or playTrack, does not bind again while this
			// connection is pending.
			bindPending = true;

			Intent startService = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
			startService.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);

			// Start the service and connect to it
			bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Attach receivers, but only if we're not already attached:
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.TordaVik.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.TordaVik.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TordaVik.Radio113769.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TordaVik.Radio113769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TordaVik.Radio113769.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TordaVik.Radio113769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TordaVik.Radio113769.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update state to reflect current playlist and current track and position:
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The blink is stopped and the time view forced visible so it is not left hidden when the
		// activity returns.
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The playlist is saved only when the manager is not saving or expanding already.
		if (playlistExpandable && !Radio113769_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still pending; both flags are cleared so the next onStart
		// binds again.
		if (audioBound || bindPending) {
			// Disconnect:
			unbindService(audioConnection);
			audioBound = false;
			bindPending = false;
		}

		// Detach receivers, but only if we're not already detached:
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again when needed:
		trackTitleView = null;
		seekBar = null;

		// Put the refresh icon back in hiding:
		hideRefreshAction();
	}

	/**
	 * The current index is set on our playlist first so the row highlight and the service agree;
	 * the item is then read from the adapter, and without an adapter or item nothing is sent.
	 */
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}

		AudioListAdapter trackListAdapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem audioItem;
		if (trackListAdapter != null) {
			audioItem = (AudioItem) trackListAdapter.getItem(trackNumber);
		} else {
			audioItem = null;
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Send a play intent to the AudioService
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", trackNumber);
			startService(playIntent);

			// Force the title view to be looked up again:
			trackTitleView = null;

			// When not bound, the play intent also binds the service; the UI update then waits for
			// onServiceConnected, which calls refreshPlaybackUi itself.
			if (!audioBound) {
				bindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Can be called from a task callback, so the fields it shares with the fetch are cleared at
	 * once and all dialog and text work is posted to the main thread.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// The result is compared by reference with TrackResult.empty(). Example: title
					// "Station" and song "Tune" give "Station", a blank line, then "Tune".
					if (result != null && result != TrackResult.empty()) {
						String cr = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + cr + cr + result.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}

						int formatId;
						// A serverStatus of 0 picks the offline string; the listener counts and
						// bitrate follow, one per line.
						if (result.serverStatus != 0) {
							formatId = R.string.metadata_status_online;
						} else {
							formatId = R.string.metadata_status_offline;
						}
						String status = getString(formatId);
						trackInfoShoutcast = status + cr +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + cr +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + cr +
								getString(R.string.metadata_max_listeners, result.maxListeners) + cr +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared, so those sections stay hidden for
					// this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;

					trackInfoScrollY = 0;

					trackInfoShowing = true;
					showDialog(2);

					// A live stream whose fetch gave nothing has its uri recorded, so later info
					// requests for it skip the fetch.
					if (trackItem.type.isLiveStream() && (result == null || result == TrackResult.empty()) && isNewHtml(trackItem.uri))
						lastBadHtml = trackItem.uri;
				}
			});
		}
	}

	/**
	 * Does nothing unless the service holds our playlist. The title is only fetched when the title
	 * view is not cached, which onStop and playTrack force by nulling it; the progress loop starts
	 * only while playing.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update current time---or "0:00", whichever:
				int currentTime = audioService.getPosition();
				setTimeText((currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00");

				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				// It's an idle AudioService, so reset UI:
				setTimeText("0:00");
			}

			// Update play/pause button visibility:
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reads the row saved by saveScrollPosition from this activity's own preferences, with 0 when
	 * none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);

		if (listPrefs != null) {
			int firstIndex = listPrefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is completely visible and is stored as 0.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstIndex == -1) {
				// None completely visible
				firstIndex = 0;
			}

			SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);

			if (listPrefs != null) {
				SharedPreferences.Editor listPrefsEditor = listPrefs.edit();

				if (listPrefsEditor != null) {
					listPrefsEditor.putInt("listIndex", firstIndex);

					if (playlist != null) {
						// The playback state and current index are stored next to the scroll row.
						listPrefsEditor.putString("playerState", playlist.playbackState.name());
						listPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					listPrefsEditor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		// Save the playlist to file:
		Intent saveIntent = new Intent("com.TordaVik.Radio113769.PlaylistManager.action.SAVE", null, this, Radio113769_PlaylistManager.class);
		saveIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113769_playlist.json");
		// The manager is given our playlist object before the SAVE intent starts, and writes it to
		// the same JSON file loadPlaylist reads.
		Radio113769_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands a newly loaded playlist to the AudioService, keeping its current selection where possible.
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// If the service holds a different object that isSameAs the new playlist, its
				// current track is carried over; a service on an unrelated playlist makes this
				// return without handing anything over.
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int currentSelection = servicePlaylist.getCurrentIndex();

					// Example: service index 3 still matching the playing item keeps 3; otherwise
					// the playing item is searched in the new list by item, then by uri, and -1
					// means not found.
					if (currentSelection == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentSelection), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							// Look the track up, then fall back to its uri:
							currentSelection = newPlaylist.indexOf(audioItem);

							if (currentSelection == -1) {
								currentSelection = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentSelection = -1;
						}
					}

					// An index not valid in the new list is not applied, so its own current index
					// stays.
					if (newPlaylist.isValidIndex(currentSelection)) {
						newPlaylist.setCurrentIndex(currentSelection);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int trackNumber) {
		// Negative positions, such as a row no longer bound to a position, are ignored.
		if (trackNumber < 0) {
			return;
		}

		playTrack(trackNumber);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;

		// An invalid position leaves the menu empty. Each entry uses the position as item id,
		// which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, since a device without it cannot set one
			// here.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The request is stored first so the permission dialogs and onRequestPermissionsResult can
	 * continue it. With storage permission already granted the service starts at once and the
	 * pending fields are cleared.
	 */
	private void requestSetSound(final int requestCode,
	                             final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionState = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			// Is this a permission re-ask?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier refusal a confirm dialog explains the request; OK asks again
				// with the stored code, and cancel or dismissal drops the request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Try to (re)ask for permission
										ActivityCompat.requestPermissions(Radio113769.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;

										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// No permission yet
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for the package named in the uri with request code
	 * 50; onActivityResult continues from there. Declining clears the pending request.
	 */
	private void requestWriteSettings(final int requestCode,
	                                  final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Send the user to the system settings screen
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.TordaVik"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// No permission yet
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The view is looked up once and reused; without one in the layout the call does nothing.
	 */
	private void setTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Set the title of the track
	private void setTrackTitle(final String statusText) {
		// Stored even when no title view exists, so the saved state still carries the text.
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * With the menu built, the refresh item shows a progress bar; otherwise progressRunning is
	 * raised and onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			progressRunning = false;
		} else {
			// We'll come back here after the menu icon is ready:
			progressRunning = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressRunning = false;
	}

	/**
	 * A single Toast object is reused, with its text updated on each call.
	 */
	private void showToast(final String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int toolbarRgb) {
		// A swatch of -1 means none, and the controls background is left as it is.
		if (swatchRgb != -1) {
			controlsColor = swatchRgb;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyToolbarColor(toolbarRgb);
	}

	/**
	 * With toolbarRgb of -1 the icon colour comes from the toolbar theme's primary colour, or
	 * keeps its current value if the theme attribute is missing. Views are found again here, so
	 * the cached button fields are not touched.
	 */
	private void applyToolbarColor(int toolbarRgb) {
		if (toolbarRgb == -1) {
			// Take the text color from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
				iconColor = ThemeUtils.getPrimaryColor(context);
			}
		} else {
			iconColor = toolbarRgb;
		}

		accentColor = iconColor;

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
			accentColor = ThemeUtils.getSecondaryColor(context, iconColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(iconColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(iconColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream,
	 * telephony for ringtones; each failure shows a toast and only a passing item starts
	 * SetRingtoneService.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			} else {
				audioItem = null;
			}

			if (audioItem != null) {
				// Disallow live streaming items:
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing our playlist and play otherwise, so exactly one of the
		// two is visible when both exist.
		boolean audioServicePlayingPlaylist = (isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (audioServicePlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audioServicePlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.TordaVik.Radio113769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update the service too if it holds no playlist or ours:
				boolean audioServicePlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// A loaded playlist always gets repeat OFF and the shuffle mode from
				// getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio113769_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					populateTrackList();
					// A freshly loaded playlist is saved again at once; the expanded case below
					// does not save it.
					savePlaylist();

					if (audioServicePlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// If the service is paused on this playlist, blink the time display:
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				return;
			}

			if ("com.TordaVik.Radio113769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.TordaVik.Radio113769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioServicePlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio113769_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					populateTrackList();

					if (audioServicePlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when the manager had no playlist to hand over.
				hideRefreshAction();
				return;
			}

			// Only an ERROR broadcast reaches this block; its status name goes through valueOf,
			// and ERROR_EXPANDING hides the spinner.
			if (!"com.TordaVik.Radio113769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.TordaVik.Radio113769.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped unless the service holds our playlist, so another playlist's
			// playback does not change this screen.
			if (!isPlayingPlaylist()) {
				// Not our playlist---ignore whatever it's up to.
				return;
			}

			if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
				String currentState = intent.getStringExtra("com.TordaVik.extra.STATE");
				intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);

				// Each state sets the buttons and the blink: Preparing and Playing stop the blink,
				// Paused starts it, and Stopped also resets the seek bar and time. The list is
				// redrawn afterwards so the highlighted row follows the service.
				switch (AudioService.PlaybackState.valueOf(currentState)) {
					case Preparing:
						// Pick up the track title from the service.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							// The service will broadcast the real position shortly
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared when playback stops, unless it already shows the
						// no_track placeholder.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;

					default:
						break;
				}

				// Update the list highlight:
				RecyclerView.Adapter trackListAdapter = trackList.getAdapter();
				if (trackListAdapter != null) {
					trackListAdapter.notifyDataSetChanged();
				}
			} else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar only the time text follows the new position.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder; text arriving after a stop is cleared
				// unless the placeholder is already shown.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					// Show some string to avoid just going blank
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					// Clear the text once playback has stopped
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.TordaVik.broadcast.TRACK_CHANGED".equals(action)) {
				// Currently we don't do anything special for this.
			} else if ("com.TordaVik.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");

				// Errors replace the track title, and a null message leaves the title alone.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache records of each playlist item with the files on storage and with the
	 * player state, off the main thread. The loops check isCancelled on every item, and the
	 * Boolean result says whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio113769 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			boolean needUiUpdate = false;

			if (activityPlaylist != null && activity.cacheService != null) {
				boolean isStorageReady = NetworkPolicy.isCacheEnabled();
				boolean isDownloadAllowed = NetworkPolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isPlayerPlayingOurList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the player holds another list a placeholder item stands in for the
					// current one; isCurrentTrack is then only used together with
					// isPlayerPlayingOurList.
					AudioItem currentAudioItem = isPlayerPlayingOurList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int position = 0; position < itemCount && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem == null) {
							continue;
						}
						String filename = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);

						if (activity.cacheService.contains(filename)) {
							CacheItem itemState = activity.cacheService.getItem(filename);

							if (itemState.pinned) {
								// A cached file counts only when storage is ready, the record
								// names a non-empty file, and that file exists at the cache path.
								boolean cachedFileExists = isStorageReady &&
										activity.cacheService != null &&
										itemState.fileName != null &&
										itemState.fileName.length() > 0 &&
										(new File(activity.cacheService.getFilePath(itemState.fileName)).exists());
								if (!cachedFileExists) {
									activity.cacheService.setPinned(filename, false);
									needUiUpdate = true;
								}
							} else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cachedFileExists = isStorageReady &&
										activity.cacheService != null &&
										itemState.fileName != null &&
										itemState.fileName.length() > 0 &&
										(new File(activity.cacheService.getFilePath(itemState.fileName)).exists());
								if (cachedFileExists) {
									activity.cacheService.setPinned(filename, true);
								} else {
									activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
								}
								needUiUpdate = true;
							}

							CacheItem.CacheState cacheState = itemState.state;
							// Queued items are queued again only when downloads are allowed and
							// the item is cacheable and not a live stream.
							if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() &&
										!audioItem.type.isLiveStream()) {
									activity.cacheService.queueDownload(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
									(!isPlayerPlayingOurList || !isCurrentTrack)) {
								// This track is no longer the one being played
								activity.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
								needUiUpdate = true;
							}
						}

						// The current track's record follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isPlayerPlayingOurList && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setState(filename, CacheItem.CacheState.PLAYING);
								}
								needUiUpdate = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
								needUiUpdate = true;
							}
						}
					}
				} else {
					// Without a service only the pin and downloaded states are reconciled; records
					// that need no change are skipped with continue.
					int itemCount = activity.playlist.size();
					for (int position = 0; position < itemCount && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem == null) {
							continue;
						}
						String filename = audioItem.uri;

						if (activity.cacheService.contains(filename)) {
							CacheItem itemState = activity.cacheService.getItem(filename);
							boolean cachedFileExists = isStorageReady &&
									activity.cacheService != null &&
									itemState.fileName != null &&
									itemState.fileName.length() > 0 &&
									(new File(activity.cacheService.getFilePath(itemState.fileName)).exists());

							if (itemState.pinned) {
								if (cachedFileExists) {
									continue;
								}
								activity.cacheService.setPinned(filename, false);
							} else {
								if (itemState.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachedFileExists) {
									activity.cacheService.setPinned(filename, true);
								} else {
									activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
								}
							}
							needUiUpdate = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService activityCacheService = activity.cacheService;
			}

			return needUiUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean needUiUpdate = (Boolean) result;

			if (!isCancelled() && needUiUpdate && activity.trackList != null) {
				RecyclerView.Adapter trackListAdapter = activity.trackList.getAdapter();

				if (trackListAdapter != null) {
					trackListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
