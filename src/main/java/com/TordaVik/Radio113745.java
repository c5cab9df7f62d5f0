/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService using intents and direct calls. The playlist is either
 * built straight from resource arrays, or obtained from Radio113745_PlaylistManager, which loads a
 * saved copy or expands and saves one. The answer arrives as a local broadcast, and the handler
 * swaps in the new playlist, carries the service's playback state over to it and redraws the list.
 * onStart binds the service and registers three local receivers, and onStop releases all of them,
 * so service events reach the screen only while it is started. Context-menu actions that need
 * permissions keep a pending request code and track index in fields between the dialogs and the
 * permission callbacks. Track info is fetched by a task behind dialog 3, and its result is shown
 * in dialog 2.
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
 * Implements the button click listener and the adapter's row-click and context-menu callbacks, so
 * AudioListAdapter is built with this activity as both of those.
 */
public class Radio113745 extends AndromoActivity
	implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuCreator
{
	/** Code for WRITE_SETTINGS permission request. */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private static boolean controlsEnabled = true;

	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Stored only when onToolbarSwatchReady receives a value other than -1, and then used as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;

	/** Playlist shown by this activity. */
	private Playlist playlist;

	/** Station ID (from LabelUtils.getStationId()). */
	int stationId = -1;

	/** Pending request code for a permission request. */
	private int pendingRequestCode = -1;

	/** Pending track index for an action that requires a permission. */
	private int pendingTrackIndex = -1;

	/** Audio Service object. */
	private AudioService audioService;

	/** AudioCacheService object. */
	private AudioCacheService audioCacheService;

	/** The app's local broadcast manager. */
	private LocalBroadcastManager localBroadcastManager;

	/** Receiver for Audio Service events. */
	private AudioServiceReceiver audioServiceReceiver;

	/** Receiver for Playlist Manager Service events. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Receiver for SetRingtoneService events. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** CacheSyncTask object, if running. */
	private CacheSyncTask cacheTask;

	/** Type of player the user wants to use. */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set to null when the cache service connection drops.
	 */
	private AdHandle adHandle;

	/** Toast object, for showToast(). */
	private Toast toast = null;

	/** Text for the track title text view. */
	private String statusText;

	/** Primary color for controls. */
	private int primaryColor = -536870913;

	/** Secondary color for UI elements. */
	private int secondaryColor = -536870913;

	/** Indicates if the audio service is bound. */
	boolean serviceBound = false;

	/** Indicates that we are waiting for the audio service connection to finish. */
	private boolean bindPending = false;

	/** Indicates if the audio cache service is bound. */
	private boolean cacheBound;

	/** If true, display the ringtone menu item. */
	boolean ringtoneEnabled = false;

	/** If true, display the notification menu item. */
	boolean notificationEnabled = false;

	/** If true, display the alarm menu item. */
	boolean alarmEnabled = false;

	/** If true, display the share menu item. */
	boolean shareEnabled = true;

	/** If true, show the share item as an action in the options menu. */
	boolean shareInMenu = true;

	/**
	 * State of the track info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
	 * reads them, and onSaveInstanceState and onCreate carry them across recreation so a reopened
	 * dialog shows the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Text view for the current playback time. */
	private TextView currentTimeView;

	/**
	 * Found lazily by setTrackTitle. Both onStop and playTrack set it to null, and
	 * updateNowPlaying rewrites the title only while it is null, so the title is refreshed once
	 * after each of those calls.
	 */
	private TextView trackTitleView;

	/**
	 * Found in onCreate. updatePlayButtons shows exactly one of play and pause, while stop stays
	 * visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/** Running track info fetch task, if any. */
	TrackInfoTask metadataTask;

	/** Last HTML source checked for track info. */
	volatile String lastHtml;

	/** Handler object we can use to post to the UI thread. */
	private final Handler handler = new Handler();

	/** View for presenting track info. */
	private View trackInfoView;

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/** SeekBar object for the audio. */
	private SeekBar seekBar;

	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh launch; -1 means none. Whichever
	 * of the audio connection and refreshTrackList first has both the playlist and the service
	 * plays it and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/** True to auto-play a track when the playlist is opened, if it already exists, or loaded. */
	private boolean autoPlayPending;

	/**
	 * True when the track resources must be expanded by the playlist manager. In that case the
	 * playlist arrives by broadcast rather than being built in onCreate, and onRestart and onStop
	 * reload or save it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in the following onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, found in onCreateOptionsMenu and null when that item was removed.
	 * showRefreshAction and hideRefreshAction swap a progress spinner in and out of it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
	 * then shows it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable, and
	 * saved across recreation.
	 */
	private boolean refreshNeeded;

	/** Item whose track info is being fetched. */
	private AudioItem pendingItem;

	/**
	 * Visibility to apply on the next blink tick. It flips after each tick.
	 */
	private boolean blinkVisible = false;

	/** Service Connection for the audio service. */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder carries a reference to the service that can still yield null, so every use of
		// audioService below is guarded.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Refreshes the title, time and buttons; this does nothing unless the service is
			// already on this playlist.
			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Nothing below runs until onCreate or a manager broadcast has produced a playlist.
			// Before that, the autoplay flags wait for refreshTrackList.
			if (playlist != null && audioService != null) {
				// If there is a playlist loaded and already playing in the service, then get the
				// playlist from the service because it might have been modified when the activity
				// wasn't active.
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service has nothing loaded, so it takes the activity's playlist with
				// auto-play off, and playback waits for the checks below or a user action.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The audio service does not have a playlist yet, use the one from the activity
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// The audio service has a playlist, is it the one we loaded?
					if (playlist.isSameAs(servicePlaylist)) {
						// The audio service is using our playlist, use it instead.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Auto-play may start only if the service is stopped, or is paused on a different
				// playlist. For example, if this same playlist is paused in the service,
				// mayAutoPlay is false and reopening the screen leaves it paused. Both flags are
				// cleared either way, so a launch auto-plays at most once.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track index from the launch intent wins over the default, which
				// starts at track 0.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last value until onDestroy clears it.
			serviceBound = false;
		}
	};

	/** Service Connection for the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The index file and playlist cache file names are set right after binding, before the
			// cache service is used elsewhere in this class.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setIndexFile("audio_cache.dat");
			audioCacheService.setPlaylistCacheFileName("Radio113745_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			adHandle = null;
		}
	};

	/** Blinks the time text while playback is paused. */
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each tick flips the time text between visible and invisible, which gives the paused
		// blink. The interval is set by BlinkController.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it is playing and stops reposting as soon as
	 * playback is not playing. A position of -1 shows as "0:00". The next tick is posted on the
	 * seek bar if there is one, otherwise on the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						// The seek bar is given the raw position, even -1 in the branch below, so
						// its max must be set in the same unit elsewhere.
						seekBar.setProgress(currentPos);
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Listens for the two SetRingtoneService results, and neither needs any action on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result needs any handling here.
			if ("com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TordaVik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts. Every event is ignored unless the service
	 * is playing this activity's playlist, so events for another playlist leave the screen
	 * untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( !isPlayingThisPlaylist() ) {
				return;
			} else if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.TordaVik.extra.STATE");
				intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of an AudioService.PlaybackState constant;
				// Enum.valueOf throws for an unknown or null name.
				switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
					// Preparing shows the new track's title and the pause button, ends any blink,
					// and puts the time back to zero before playback reports a position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						// When stopping, the title is cleared unless it already shows the "no
						// track" text, which is left in place.
						if (statusText != null && !statusText.equals(Radio113745.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						// Paused is the only state that starts the blinking time; every other
						// handled state stops it.
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws all rows, so per-row play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int trackPos = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(trackPos));
				}
			} else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the "no track" text. A real title received
				// while the service is stopped becomes blank, unless the screen already shows "no
				// track". For example, "Song A" arriving in Stopped state while the title is "Song
				// B" gives "".
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Radio113745.this.getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.TordaVik.broadcast.TRACK_CHANGED".equals(action)) {
				// Handled once the state changes.
			} else if ("com.TordaVik.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title with the error text; a null message is
				// ignored.
				String error = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}

	}

	/**
	 * Handles the playlist manager's replies for load, expand, save and error, and is the only
	 * place a loaded or expanded playlist replaces the current one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True only when the service exists and either has no playlist or holds one
				// equivalent to the current one. If there is no service this is false, so the
				// setPlaylist call below is never made on null.
				boolean playingSaved = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// Repeat is always reset to OFF on load, while shuffle comes from the stored
				// preference via getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the playlist through a static field rather than in the
				// broadcast.
				Playlist savedPlaylist = Radio113745_PlaylistManager.getLoadedPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: playback state moves onto the new playlist first, then the
					// list redraws (possibly auto-playing), then the manager is asked to save it.
					transferPlaybackState(playlist);
					refreshTrackList();
					savePlaylistFile();

					if (playingSaved) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved copy to load, the playlist is expanded from the resource arrays
				// instead; that reply arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded playlist, except that no save request is sent
				// here because the expand request already asked the manager to save. The spinner
				// is then hidden.
				boolean playingSaved = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Radio113745_PlaylistManager.getLoadedPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					transferPlaybackState(playlist);
					refreshTrackList();

					if (playingSaved) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();

			} else if ("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.TordaVik.Radio113745.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect: it stops the refresh spinner.
				final String statusString = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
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

	/**
	 * Receiver for cache service broadcasts; onReceive takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do.
		}
	}

	/**
	 * A new playlist has been loaded, but an existing one might be playing in the audio service.
	 * Move the playback state from the existing playlist to the new one.
	 */
	private void transferPlaybackState(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service has no playlist, the
		// new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// This is an object-equality check against the playlist currently shown. If the
				// service holds that same playlist, the index search is skipped and only the
				// playback state is copied.
				if (!servicePlaylist.equals((Object) playlist)) {
					// A service playing an unrelated playlist is left alone, and the method
					// returns before handing the new playlist over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's current index is trusted only when its item matches
					// the item the service says is current. Otherwise the new playlist is searched
					// for that item, first by item and then by its uri, and -1 results when
					// nothing matches.
					if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is not valid in the new playlist (for example -1) leaves the
					// new playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stops only once the time view is known, and forces it visible so a blink stopped
		// mid-cycle does not leave the time hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			// The view is looked up lazily because onStop drops this reference.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view cannot be found, so saved state and the "no
		// track" comparisons in the receiver still see the latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) Radio113745.this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) Radio113745.this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Checks run in a fixed order, each stopping with a toast: external storage must be mounted, a
	 * playlist must exist, the index must be valid, the item must not be a live stream, and
	 * ringtones (but not notification or alarm sounds) need telephony. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setRingtone(int track, int type) {
		if (Radio113745.isExternalStorageMounted()) {
			// Check the playlist
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = playlist.isValidIndex(track)? playlist.getItem(track) : null;
			if (item != null) {
				// Check if we are trying to set a ringtone for a live stream, we can't really support that.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// A ringtone can't be set on a device without telephony.
				if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", type);
				startService(serviceIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the user-facing name of a RingtoneManager type for toasts. Alarm, ringtone and
	 * notification are supported; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneName(int type) {
		int nameResId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameResId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameResId = R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	private void applyThemeColor(int primaryColor) {
		// -1 means "take the primary colour from the toolbar theme". If that theme attribute
		// cannot be resolved, the previous primaryColor is kept.
		if (primaryColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}
		// secondaryColor falls back to the primary colour and is derived from the toolbar theme
		// when one resolves. Only the primary colour is applied to the views below.
		this.secondaryColor = this.primaryColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.primaryColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.primaryColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		// A toolbar colour of -1 leaves the controls background as it is, but the primary colour
		// is still applied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(primaryColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAge the maximum age of the saved playlist, in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver. Callers pass 86400000 ms (24 hours), or 0 in onCreate while
		// track info is in use.
		Intent serviceIntent = new Intent("com.TordaVik.Radio113745.PlaylistManager.action.LOAD", null, Radio113745.this, Radio113745_PlaylistManager.class);
		serviceIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113745_playlist.json");
		serviceIntent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private void expandPlaylist() {
		// The playlist shell is built here and stored in the manager's static slot. The manager
		// fills it from the four resource arrays named in the extras and saves it to the JSON
		// file, and the spinner shown at the end runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
		Intent serviceIntent = new Intent("com.TordaVik.Radio113745.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113745_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio113745.this);
		builder.name = "Radio113745/radio_playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio113745_PlaylistManager.setLoadedPlaylist(builder.build());
		serviceIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113745_track_files);
		serviceIntent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113745_track_titles);
		serviceIntent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113745_track_descriptions);
		serviceIntent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113745_track_types);
		serviceIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113745_playlist.json");
		serviceIntent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshAction();
	}

	private void savePlaylistFile() {
		// The manager saves whatever sits in its static loaded-playlist slot, so the current
		// playlist is placed there before the service is started.
		Intent serviceIntent = new Intent("com.TordaVik.Radio113745.PlaylistManager.action.SAVE", null, Radio113745.this, Radio113745_PlaylistManager.class);
		serviceIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113745_playlist.json");
		Radio113745_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony being available; only an explicit
		// PHONE_TYPE_NONE counts as unavailable.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Returns true if the cached file at the given path exists. */
	private boolean isCachedFileOnDisk(String path) {
		// False without a bound cache service or for a null or empty path; otherwise the path is
		// resolved by the cache service and checked on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.TordaVik.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins, then the current playlist, then the service, then
		// SEQUENTIAL. A stored value must be a ShuffleMode constant name, or valueOf throws.
		String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist objects, then persists it
	 * with a synchronous commit so getShuffleMode reads it back straight away. The toast shows
	 * only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = mode;
			}
		}
		SharedPreferences prefs = getAudioPrefs();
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

	@Override
	public void onPause() {
		super.onPause();
		// List position and playback state are written on every pause, so onStop and onDestroy
		// need not save them.
		saveListState();
		retainingConfig = false;
	}

	private void restoreListScroll() {
		// Restores the first fully visible row saved by saveListState, or row 0 when nothing was
		// saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 (no fully visible row, such as an empty list) is saved as 0. Nothing at all is
			// saved before the layout manager exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state name and current track index go to the same
						// preferences as the scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Mirrors setShuffleMode for repeat: the service, the playlist and the "REPEAT_MODE"
	 * preference are all updated, and a non-empty message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text of the one on screen instead
			// of queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Equivalence is decided by Playlist.isSameAs, not object identity, so a reloaded copy of
		// the same playlist still counts.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		IntentFilter filter;
		// bindPending stops a second bind while the first connection is still in progress. onStop
		// unbinds when either flag is set.
		if ( !serviceBound && !bindPending ) {
			bindPending = true;
			Intent serviceIntent = new Intent("com.TordaVik.audio.action.START", null, Radio113745.this, AudioService.class);
			serviceIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up a receiver for the audio service
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
			filter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
			filter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
			filter.addAction("com.TordaVik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up a receiver for notifications from SetRingtoneService
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TordaVik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set up a receiver for the playlist manager
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TordaVik.Radio113745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TordaVik.Radio113745.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The service usually is not connected yet at this point; the connection callback calls
		// updateNowPlaying again.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen, an expandable playlist is refreshed from the manager's stored
		// status: EXPANDED triggers a new expansion, and SAVED reloads the saved copy if it is at
		// most 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio113745_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Recorded so the activity can tell a configuration change apart from other stops; onPause
		// clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The item whose info was being fetched is saved, so onCreate can treat track info as
		// still pending.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is only read while the dialog is showing; otherwise the last
		// stored trackInfoScrollY is not written at all.
		if (showingTrackInfo && trackInfoView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStop() {
		super.onStop();
		stopBlinking();

		// Save the expanded playlist unless the playlist manager is already saving it.
		if (playlistExpandable && !Radio113745_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		// Stop the task that synchronizes the cache state for the playlist
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when a bind is still pending as well, so a connection that was requested but not
		// yet completed is still released.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These cached views are dropped and found again lazily by setTrackTitle and resetSeekBar
		// after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
		// No auto ads.
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running track info fetch is cancelled so its callback does not show a dialog on a
		// destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		StringBuilder result = new StringBuilder();
		// Always produces "radio_event".
		result.append("Radio".toLowerCase()).append("_event");
		return result.toString();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113745_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113745_activity_title);

		// The controls stub is inflated with the radio layout. NO_ID lets the inflated root keep
		// its own id, and the stub is hidden if nothing is inflated.
		ViewStub musicControlsStub = (ViewStub)Radio113745.this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) Radio113745.this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) Radio113745.this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) Radio113745.this.findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Get the track list container
		recycler = (RecyclerView)findViewById(R.id.recycler);
		// The recycler and its layout manager must be in place before refreshTrackList or the
		// connection callback touches the adapter.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = LabelUtils.getStationId(this);
		}

		// True if track info was being shown or fetched when the state was saved.
		boolean trackInfoPending;
		// Track info counts as pending when the dialog was showing or an item's info was being
		// fetched when state was saved.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Check if the tracks should start autoplaying.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play comes only from a fresh launch: a restored instance never re-reads
			// "AutoPlayTrack". autoPlayPending is also false when the launch came from a
			// notification. For example, a fresh launch with no extra gives autoPlayTrack -1 and
			// autoPlayPending true, so track 0 plays once the service is ready.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Check if the playlist is loading or not.
		if (!Radio113745_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113745_track_types, R.array.Radio113745_track_files);

			// Load the saved playlist; the expansion step will be triggered if it can't be loaded.
			if (playlistExpandable) {
				refreshNeeded = true;
				// Normally a saved copy up to 24 hours old is accepted; while track info is
				// showing or pending the max age is 0 instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built directly from the four resource arrays, and
				// the list is shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio113745/radio_playlist_2";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio113745_track_files, R.array.Radio113745_track_titles, R.array.Radio113745_track_descriptions, R.array.Radio113745_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			// A restored instance keeps its saved flags. A fresh one recomputes expandability, and
			// a running expansion gets its spinner back.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113745_track_types, R.array.Radio113745_track_files);
			}
			if (Radio113745_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's playlist to the service and starts its current index, or
			// track 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio113745.this, audioService.getClass());
					intent.putExtra("com.TordaVik.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio113745.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio113745.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it is playing this playlist.
				// Otherwise they just move the playlist's own cursor and redraw, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio113745.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio113745.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist or mode.
				Playlist.RepeatMode playerMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (playerMode) {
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
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// The adapter reports negative indexes for header rows, which never start playback.
		if (index < 0) {  // Header index
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Plays the given track index of this playlist. Binds the audio service if it isn't bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist's current index moves even when playback cannot start below.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = ((AudioListAdapter)recycler.getAdapter());
		// Playback starts only when the adapter has an item at that index and the service is
		// connected; otherwise only the index changes.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
			startService(audioIntent);
			// Forces the next updateNowPlaying to rewrite the title for the new track.
			trackTitleView = null;
			// Binds with the same play intent if the service is not bound yet; the connection
			// callback then updates the screen.
			if (!serviceBound) {
				bindPending = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private void updatePlayButtons(boolean showPlaying) {
		// Despite its name, isPaused is true when the pause button should show: playback is active
		// and on this playlist. For example, showPlaying true while the service plays another
		// playlist still shows play.
		boolean isPaused = showPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)Radio113745.this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPaused) { //show PAUSE
				playButton.setVisibility(View.GONE);
			} else { //show PLAY
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)Radio113745.this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPaused) { //show PAUSE
				pauseButton.setVisibility(View.VISIBLE);
			} else { //show PLAY
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateNowPlaying() {
		// Does nothing unless the service is on this playlist. The title is only set while
		// trackTitleView is null, and the progress poll is started only while playing.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPos = audioService.getPosition();
				if (currentPos != -1) {
					setTimeText(TimeFormatter.format(currentPos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);
		}
	}

	/**
	 * Called after the playlist has been built, expanded or loaded from a saved copy, to show it
	 * and to auto-play a pending track.
	 */
	private void refreshTrackList() {
		// The adapter is created once and given new playlists afterwards. The saved scroll
		// position is then restored.
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new AudioListAdapter(Radio113745.this, this, this, playlist, R.layout.audio_list_row_radio113745));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			restoreListScroll();

			// If we have a pending autoplay track, play it now.
			if (playlist != null && audioService != null) {
				// Same rule as the connection callback: play only if the service is stopped, or is
				// paused on another playlist. Without a service both flags are left for the
				// connection callback to use.
				if (autoPlayTrack >= 0) {
					boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Auto-play starts only when the service is stopped, or when it is paused on a
					// different playlist. If this same playlist is paused in the service, it stays
					// paused.
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	// Task to sync the cache state of the playlist items with the audio service.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground reads the playlist and both services
		 * through it.
		 */
		Radio113745 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			int count;
			boolean result = false;

			// Bail if we are missing basic components
			if (activity.playlist == null || activity.audioCacheService == null) {
				return result;
			}

			// cachePersists gates whether downloaded files count as complete; alwaysCacheNext lets
			// queued items be requeued.
			boolean cachePersists = NetworkPolicy.isCacheEnabled();
			boolean alwaysCacheNext = NetworkPolicy.isDownloadAllowed();
			AudioItem item;
			String from;

			if (activity.audioService != null) {
				// If we are actively playing, get the current item.
				boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service is on another playlist, the empty placeholder is used as the
				// current item.
				AudioItem currentItem = isActivePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

				count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					from = item.uri;
					boolean itemIsCurrentItem = item.isSameAs(currentItem);

					// Handle cached
					if (activity.audioCacheService.contains(from)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(from);
						if (cacheItem.pinned) {
							boolean downloadComplete = cachePersists && activity.isCachedFileOnDisk(cacheItem.fileName);
							if (!downloadComplete) {
								activity.audioCacheService.setPinned(from, false);
								result = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean downloadComplete = cachePersists && activity.isCachedFileOnDisk(cacheItem.fileName);
							if (downloadComplete) {
								activity.audioCacheService.setPinned(from, true);
							} else {
								activity.audioCacheService.setState(from, CacheItem.CacheState.NONE);
							}
							result = true;
						}

						// Handle queued.
						CacheItem.CacheState state = cacheItem.state;
						// Queued entries are requeued only for cacheable, non-live items. Entries
						// still marked PLAYING or STREAMING that are no longer the service's
						// current item are set to STOPPED.
						if (alwaysCacheNext && state == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								activity.audioCacheService.queueDownload(item.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& ( !isActivePlaylist || !itemIsCurrentItem)) {
							// It is not the current item anymore, so stop it.
							activity.audioCacheService.setState(from, CacheItem.CacheState.STOPPED);
							result = true;
						}
					}
					// The service's current item gets STREAMING or PLAYING while playing, or
					// PAUSED while paused. Any other state leaves its entry unchanged.
					if (isActivePlaylist && itemIsCurrentItem) {
						// Mark the current item with the service's playback state.
						if (activity.audioService.isPlaying()) {
							activity.audioCacheService.setState(from, activity.audioService.isStreaming()?
								CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							result = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setState(from, CacheItem.CacheState.PAUSED);
							result = true;
						}
					}
				}
			} else {
				// Without a service only the pin and downloaded-file checks run, since no item can
				// be current.
				count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					from = item.uri;
					if ( !activity.audioCacheService.contains(from)) {
						continue;
					}

					// Handle cached and kept.
					CacheItem cacheItem = activity.audioCacheService.getItem(from);
					if (cacheItem.pinned) {
						boolean downloadComplete = cachePersists && activity.isCachedFileOnDisk(cacheItem.fileName);
						if ( !downloadComplete) {
							activity.audioCacheService.setPinned(from, false);
							result = true;
						}
					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
						boolean downloadComplete = cachePersists && activity.isCachedFileOnDisk(cacheItem.fileName);
						if (downloadComplete) {
							activity.audioCacheService.setPinned(from, true);
						} else {
							activity.audioCacheService.setState(from, CacheItem.CacheState.NONE);
						}
						result = true;
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task never redraws, even if entries changed before cancellation.
			boolean refreshItems = (Boolean)result;
			if (isCancelled()) {
				refreshItems = false;
			}
			if (refreshItems && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A" and album "B" give "Song (A,
	 * B)" followed by the uri when the item has one. With no title, the uri alone is used. A
	 * non-empty result is wrapped in the listening_to string; an empty one stays empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			label = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// A year alone gives "Song (1999)", and an album with a year gives "Song (B, 1999)".
			if (hasArtist || hasAlbum || hasYear) {
				label += " (";
				if (hasArtist) {
					label += artist;
					if (hasAlbum) {
						label += ", " + album;
					}
					if (hasYear) {
						label += ", " + year;
					}
				} else if (hasAlbum) {
					label += album;
					if (hasYear) {
						label += ", " + year;
					}
				} else if (hasYear) {
					label += year;
				}
				label += ")";
			}

			if (item.hasShareableUri()) {
				if (label.length() > 0) {
					label += " ";
				}
				label += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			label = item.uri;
		}

		label = (label.length() > 0) ? getString(R.string.listening_to, label) : "";
		return label;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
		// Invalid indexes get no menu at all. The item id of every entry carries the track index,
		// and the group id selects the action in onContextItemSelected.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add the appropriate menu items.
		if (ringtoneEnabled && isTelephonyAvailable()) {
			contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		AudioItem item;

		int index = menuItem.getItemId();
		// Entries without a track index are left to the base class.
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// Ringtone, notification and alarm all check write-settings access first. Without it,
			// the settings dialog runs first and onActivityResult resumes with the storage
			// permission step.
			case 1:  // Set ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
				}
				break;

			case 2:  // Set notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestSettingsPermission(2, index);
					}
				}
				break;

			case 3:  // Set alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestSettingsPermission(3, index);
					}
				}
				break;

			case 4:  // Share
				if (shareEnabled) {
					intent = null;

					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							String message = buildTrackLabel(item);
							// An item that yields no label is shared as "listening to" the station
							// name from LabelUtils.
							if (message.length() == 0) {
								String stationName = LabelUtils.getLabel(this, stationId);
								message = getString(R.string.listening_to, stationName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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

			case 11:  // Download the track and play it when done
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the playback and playlist-load intents stay distinct.
						int requestCode = RequestCodes.next();
						Playlist thePlaylist = playlist;
						String title = item.title;
						Intent autoPlayIntent = new Intent("com.TordaVik.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
						if (thePlaylist != null) {
							autoPlayIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", thePlaylist.id);
						}
						autoPlayIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX", Radio113745_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.TordaVik.extra.TITLE", title);
						}

						// Also send in the playlist load intent, to make sure the playlist is loaded up on track start
						Intent loadIntent = Radio113745_PlaylistManager.createLoadIntent(this, "Radio113745_playlist.json");
						autoPlayIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// Wrap the autoplay intent. It will be invoked when the file is downloaded.
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (autoPlayPendingIntent != null) {
							if (audioCacheService != null) {
								// With a bound cache service the download starts directly;
								// otherwise a DOWNLOAD intent carries the same uri and autoplay
								// intent.
								audioCacheService.download(item.uri, false, true, autoPlayPendingIntent);
							} else {
								// Don't have a cache service, use the intent.
								Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:  // Cache the track
				if (playlist != null) {
					item = playlist.getItem(index);
					// Only cacheable, non-live items are queued, through the bound service or by
					// intent.
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							// No bound cache service, so send it an intent.
							Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(item.uri);
						}
					}
				}
				break;

			case 13:  // Stop caching the track
				if (playlist != null && audioCacheService != null) {
					item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:  // Play
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:  // Pause if playing
				// Pause and stop act only when the row is the current index of the playlist the
				// service is playing; any other row is ignored.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, Radio113745.this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:  // Stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, Radio113745.this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:  // Reset
				if (audioService != null && playlist != null) {
					boolean shouldRefresh = false;
					// For the current track, playback stops before its cache entry is reset. Other
					// tracks are reset only when the cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.resetItem(playlist.getUri(index), 0);
						}
						shouldRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.resetItem(playlist.getUri(index), 0);
						shouldRefresh = true;
					}
					if (shouldRefresh) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:  // Delete the track
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService == null) {
							// No bound cache service, so send it an intent.
							Intent deleteIntent = new Intent("com.TordaVik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.TordaVik.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.delete(item.uri);
						}
					}
				}
				break;

			case 6:  // Show track info
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						// pendingItem is read by onPrepareDialog for dialog 3, which starts the
						// fetch.
						pendingItem = item;
						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	private void requestSettingsPermission(int requestCode, int index) {
		// The pending code and index survive the trip to the system settings screen. Cancel, back
		// or any other button clears them.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// OK opens the system write-settings screen for this package; the result
						// returns to onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.TordaVik"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		// Granted: the action runs at once and the pending fields are cleared. If a rationale is
		// due, a dialog asks first; otherwise the system prompt appears directly. Codes 1, 2 and 3
		// double as permission request codes, so onRequestPermissionsResult maps them back to the
		// ringtone type.
		int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (storagePermission == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 1: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio113745.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
		} else {
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// Settings access is checked again on return. If granted, the pending action continues
			// to the storage permission step; if not, it is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The pending index chosen before the prompt is used only if the first result is a grant.
		// The pending fields are then cleared for every request code, including ones passed to the
		// base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private String generateTrackTextMessage() {
		String text = "";
		// Uses the service's now-playing text and the current item's uri whenever the service has
		// a track, even from another playlist. Otherwise it uses the playlist's current item, and
		// finally falls back to the station name.
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackLabel(playlist.getCurrentItem());
		}

		if (text.length() == 0) {
			String stationName = LabelUtils.getLabel(this, stationId);
			text = getString(R.string.listening_to, stationName);
		}

		return text;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is kept as an always-visible action with the share icon; otherwise it is
		// removed.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when refreshNeeded. A spinner requested before the menu
		// existed is applied now that the item is known.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;

		switch (item.getItemId()) {
			// This item only shows the "no current track" message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;

			case R.id.refresh:
				// The list position is saved before a manual refresh so the expanded list can
				// scroll back to it.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				eventHandled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;

			case R.id.share: {
				String text = generateTrackTextMessage();

				// Share this track
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				eventHandled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items report unhandled, so the base class also receives them after
				// the mode changes.
				eventHandled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				eventHandled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio113745.this, audioService.getClass());
					startService(intent);
				}
				eventHandled = true;
				break;

			default:
				break;
		}

		return eventHandled || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:  // Track info
				// Dialog 2 shows the fetched track info, and both closing paths clear
				// showingTrackInfo so it is not restored later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:  // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch task and discards the dialog;
				// with no task running, cancelling has no extra effect.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							Radio113745.this.removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Filled from the trackInfo fields on every showing. Each empty field hides its
				// heading, divider and text, and the title falls back to "track has no title".
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText;
					View artistHeading;
					View artistLine;
					TextView artistText;
					View albumHeading;
					View albumLine;
					TextView albumText;
					View yearHeading;
					View yearLine;
					TextView yearText;
					View shoutcastHeading;
					View shoutcastLine;
					TextView shoutcastText;
					View descriptionHeading;
					View descriptionLine;
					TextView descriptionText;

					titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							titleText.setText(getString(R.string.track_has_no_title));
						} else {
							titleText.setText(trackInfoTitle);
						}
					}

					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog has laid out the
								// text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream is fetched only when its uri differs from lastHtml. Repeating
					// the same uri after an empty result shows empty info without a new fetch.
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							pendingItem = item;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackResult result) {
									showTrackInfo(item, result);
								}
							};
							HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
							metadataTask = htmlTask;
							htmlTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, TrackResult.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackResult result) {
								showTrackInfo(item, result);
							}
						};
						// Assets are opened from the playlist's folder when one is set, such as
						// "folder/track.mp3". A failed open clears the task and shows empty info
						// on the UI thread.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							metadataTask = assetTask;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackResult.empty());
										}
									});
								}
							}
						} else {
							UrlInfoTask cacheInfoTask = new UrlInfoTask(callback);
							metadataTask = cacheInfoTask;
							cacheInfoTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// Without a pending item the progress dialog is dismissed; the dismiss is
					// posted so it runs after the dialog has been shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								dismissDialog(3);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private boolean canWriteSettings() {
		// Before API 23 this is always true; from 23 on it asks Settings.System.canWrite.
		boolean haveSystemPermissions = Build.VERSION.SDK_INT < 23 || android.provider.Settings.System.canWrite(this);
		return haveSystemPermissions;
	}

	private static boolean isExternalStorageMounted() {
		String diskMountState = Environment.getExternalStorageState();
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(diskMountState);
		return isMounted;
	}

	private boolean hasNewHtml(String src) {
		// False for a null source or one equal to lastHtml.
		boolean result = src != null && !src.equals(lastHtml);
		return result;
	}

	/** Shows the results of metadata fetching to the user. */
	private void showTrackInfo(final AudioItem item, final TrackResult metadata) {
		// Clears the task and pending item straight away. The UI work is posted to the handler
		// because callers may not run on the UI thread.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio113745.this.removeDialog(3);

					// A result counts as empty only when it is the TrackResult.empty() instance
					// itself, compared by reference. A real result appends the song title after
					// two line breaks and builds the stream status lines.
					if (metadata != null && metadata != TrackResult.empty()) {
						String newLine = System.getProperty("line.separator");

						// Title and description
						trackInfoTitle = item.title;
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += newLine + newLine + metadata.getSongTitle();
						}

						// Stream status
						trackInfoShoutcast = getString(metadata.serverStatus != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist
					trackInfoArtist = "";

					// Album
					trackInfoAlbum = "";

					// Year
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio113745.this.showDialog(2);

					// After an empty result for a live stream, its uri is recorded so the next
					// request for it skips the fetch.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackResult.empty()) && hasNewHtml(item.uri))
						lastHtml = item.uri;
				}
			});
		}
	}

	private void showRefreshAction() {
		// With no menu item yet, progressWhenReady stays true and onCreateOptionsMenu shows the
		// spinner later.
		boolean started = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			started = false;
		}
		progressWhenReady = started;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Hiding also cancels a spinner that was still waiting for the menu.
		progressWhenReady = false;
	}
}
