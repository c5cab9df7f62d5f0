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

public class Radio113766 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
	/**
	 * Static helper shared by every instance of this screen; only isParentReachable consults it.
	 */
	private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();
	private static boolean initialized = true;

	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Primary swatch color passed to onToolbarSwatchReady, painted onto the controls bar when that
	 * bar exists.
	 */
	private int toolbarColor;
	
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;

	private CacheSyncTask cacheTask;
	
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and list index of a sound-setting
	 * request, kept while a permission dialog or the system write-settings screen is open. -1 in
	 * both means nothing is pending; onActivityResult and onRequestPermissionsResult read them and
	 * put them back to -1.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created lazily by showToast and reused, so every message goes through this one Toast
	 * instance.
	 */
	private Toast toast = null;
	
	/**
	 * Refresh action from the options menu; null until onCreateOptionsMenu runs, and null again
	 * when the menu drops the item because needsRefresh is false.
	 */
	private MenuItem refreshItem;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
	 * runs. onStart binds only when both are false, and onStop unbinds when either is true, so a
	 * bind still in progress is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AdHandle trackLoader;
	private Playlist playlist;

	/**
	 * Read once from LabelUtils in onCreate while it is still -1; the station label it selects is
	 * the fallback text for sharing.
	 */
	int stationId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * State of the track information dialog (id 2). These fields are written to the saved-state
	 * bundle and read back in onCreate, so after a configuration change the dialog is rebuilt with
	 * the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3. It is set before showDialog(3),
	 * because onPrepareDialog reads it to start the fetch, and it is cleared when the fetch
	 * completes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch, held so the progress dialog's cancel listener and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose info fetch came back empty. A new request for that same
	 * uri skips the fetch and shows an empty result at once; a request for any other uri fetches
	 * normally.
	 */
	volatile String lastBadHtml;

	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh start, and
	 * autoPlayOnStart is true on a fresh start not opened from the notification. Whichever of
	 * refreshPlaylistAdapter or onServiceConnected first finds both a playlist and a service
	 * clears both flags, so autoplay happens at most once per activity instance.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayOnStart;

	private boolean configChanging;
	
	/**
	 * Feature switches: the first three decide whether onCreateContextMenu adds the sound items,
	 * shareAllowed adds the share item, and shareActionAllowed keeps the share action in the
	 * options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;

	/**
	 * playlistExpandable is true when the track resources must be expanded by
	 * Radio113766_PlaylistManager instead of built in place, and needsRefresh then keeps the
	 * refresh action in the menu. refreshSpinning records a spinner request made before the menu
	 * item existed, so onCreateOptionsMenu can start it later. statusText is the last title shown
	 * and is saved across recreation.
	 */
	private boolean playlistExpandable;
	private boolean refreshSpinning;
	private boolean needsRefresh;
	private String statusText;

	/**
	 * Each run flips currentTimeView between visible and invisible, so repeated runs make the
	 * elapsed time blink. It is started while this playlist is paused, and stopped with the view
	 * forced visible on preparing, playing, stopped and in onStop.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Visibility that the next blink step applies; starting false makes the first step hide the
	 * time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so runnables posted here run on the main thread;
	 * the info-fetch callbacks go through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Reads audioService.getPosition() into the seek bar and elapsed-time text, then reposts
	 * itself every 1000 ms only while the service reports playing, so the loop ends on its own
	 * once playback stops. A position of -1 shows 0:00. Without a seek bar the repost goes through
	 * currentTimeView instead.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio113766_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A primary value of -1 means no swatch color, leaving the controls bar as laid out; the
	 * secondary value goes on to applyToolbarColors, which handles its own -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			toolbarColor = primary;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(secondary);
	}
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onUserLeaveHint() {
		// no-op
	}
	/**
	 * Starting tints; they stay at these values when applyToolbarColors gets no secondary color
	 * and no toolbar theme resolves.
	 */
	private int iconTint = -536870913;
	private int toolbarTint = -536870913;

	/**
	 * Chooses iconTint from the given color or, for -1, from the primary color of the toolbar
	 * theme, then tints the play, pause and stop icons and colors the title and elapsed-time text
	 * with it. Views absent from the inflated layout are skipped one by one.
	 */
	private void applyToolbarColors(int secondary) {
		// -1 means no color was given, so take it from the toolbar theme
		if (secondary == -1) {
			int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				secondary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
				iconTint = secondary;
			}
		}
		else {
			iconTint = secondary;
		}

		toolbarTint = iconTint;
		int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), iconTint);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) playIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) pauseIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

		TextView nowPlaying = (TextView)findViewById(R.id.track_title);
		if (nowPlaying != null) nowPlaying.setTextColor(iconTint);

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(iconTint);

		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) stopIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113766_activity_title);
		
		// The controls placeholder is a ViewStub replaced by radio_controls.
		// setInflatedId(View.NO_ID) leaves the inflated view with the id from its own layout, and
		// a failed inflation hides the stub.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already held and is wired to this activity's
		// onClick; a layout lacking one just leaves that field null.
		if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)this.findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
				
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) stationId = LabelUtils.getStationId(this);
		
		boolean trackInfoActive;
		boolean fromNotification = false;
		// Restores the dialog fields, menu flags and title text from a recreation. A saved
		// pendingItem means an info fetch was under way, so trackInfoActive is forced true, which
		// can make the playlist load below use a max age of 0.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) trackInfoActive = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
		} else {
			trackInfoActive = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is read only on a fresh start; a recreated activity keeps
			// -1.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of track 0 is wanted only on a fresh start that was not launched from the
		// playback notification.
		autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

		// Three ways to obtain the playlist: while the manager is already loading or expanding,
		// the screen waits for its broadcast and shows the spinner if it is expanding; an
		// expandable playlist is requested from the manager by file name; otherwise the playlist
		// is built here from the string-array resources and shown at once.
		if (Radio113766_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113766_track_types, R.array.Radio113766_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Radio113766_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
			
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113766_track_types, R.array.Radio113766_track_files);
			if (playlistExpandable) {
				needsRefresh = true;

				// 86400000 ms is 24 hours, passed to the manager as MAX_AGE_MILLISECS; while the
				// track info dialog is showing or being fetched the limit drops to 0.
				long maxAge = 86400000L;
				if (showingTrackInfo || trackInfoActive) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);

			} else {
				// The expander settings match those in expandPlaylist: same name, automatic expand
				// mode, stored shuffle mode, repeat off, and the class name as playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio113766/radio_playlist_12";
				Playlist.PlaylistExpander configured = expander.withResources(this, R.array.Radio113766_track_files,
						R.array.Radio113766_track_titles, R.array.Radio113766_track_descriptions,
						R.array.Radio113766_track_types);

				configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
				configured.shuffleMode = getPlaylistMode();
				configured.repeatMode = Playlist.RepeatMode.OFF;
				configured.id = this.getClass().getName();

				playlist = configured.build();
				refreshPlaylistAdapter();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// Applies the theme-derived tint now; onToolbarSwatchReady may replace it later.
		applyToolbarColors(-1);

	}
	private int displayRotation = -1;
	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity file
	 * that saveListState writes.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.TordaVik.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Starts Radio113766_PlaylistManager with the LOAD action, the playlist file name and the age
	 * limit. PlaylistManagerReceiver installs the playlist on PLAYLIST_LOADED and calls
	 * expandPlaylist on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.TordaVik.Radio113766.PlaylistManager.action.LOAD", null,
				this, Radio113766_PlaylistManager.class);
		intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113766_playlist.json");
		intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The list scroll position and playback index are written on every pause, so they survive
		// even if the process is then killed.
		saveListState();
		configChanging = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Only expandable playlists are re-read on return from the background: status EXPANDED
	 * triggers a new expansion, SAVED reloads with the 24-hour age limit, and any other status
	 * leaves the current list untouched.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable) return;
		
		AdManager.refresh();

		PlaylistStatus status = Radio113766_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
		}
	}
	/**
	 * Builds a playlist with the same expander settings as onCreate but no resources, hands it to
	 * the manager through setCurrentPlaylist, then starts the EXPAND action with the four resource
	 * array ids, the file name and the save-after-expanding flag. The spinner started here is
	 * stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.TordaVik.Radio113766.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio113766_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio113766/radio_playlist_12";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist playlist = expander.build();
		Radio113766_PlaylistManager.setCurrentPlaylist(playlist);
		
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113766_track_files);
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113766_track_titles);
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113766_track_descriptions);
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113766_track_types);
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113766_playlist.json");
		expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
		this.startService(expandIntent);
		startRefreshAnimation();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 3 is an indeterminate progress dialog shown while track info is fetched;
			// cancelling it cancels the fetch and drops pendingItem.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cleanup runs only while a fetch is still held in infoTask; once
						// showTrackInfoDialog has cleared it, that method removes the dialog
						// itself.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog
				// can fill it and onSaveInstanceState can read its scroll offset; both the OK
				// button and cancelling clear showingTrackInfo.
				trackInfoView = (View) inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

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
		TextView tv;
		View v;

		switch (id) {
			// Fills dialog 2 from the track fields. A missing title shows track_has_no_title. Each
			// optional section (artist, album, year, server status, description) has a heading, a
			// line view and a text view that are shown together when the field is non-empty and
			// all set to GONE otherwise.
			case 2: {
				// Returns early when showingTrackInfo is false, as when the dialog is restored
				// after being dismissed, or before the view has been inflated.
				if (!showingTrackInfo || (trackInfoView == null)) return;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

				v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && trackArtist.length() > 0) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out;
						// trackInfoScrollY is the offset saved in onSaveInstanceState, or 0 for a
						// freshly fetched result.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				break;
			}
			// Starts the fetch behind progress dialog 3. Live streams have their page fetched
			// unless the uri matches the last one recorded in lastBadHtml, which goes straight to
			// an empty result. Local assets are read from the asset folder. Everything else goes
			// through UrlInfoTask.
			case 3:
				if (pendingItem != null) {
					AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {

						// check here to see if this uri is different from the last bad one
						if (isDifferentFromLastBad(item.uri)) {
							pendingItem = item;
							TrackInfoTask.Listener metaHandler = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackResult result) {
									showTrackInfoDialog(item, result);
								}
							};
							// The listener calls showTrackInfoDialog, which clears the fetch state
							// and posts its UI work to handler.
							HtmlFetchTask task = new HtmlFetchTask(metaHandler);
							infoTask = task;
							task.execute(new String[]{item.uri});
							// A return is needed here: falling out of the inner if would continue
							// into the asset or url fetch below and start a second task.
							return;
						} else {
							showTrackInfoDialog(item, TrackResult.empty());
							break;
						}

					}
					pendingItem = item;
					TrackInfoTask.Listener metaHandler = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackResult result) {
							showTrackInfoDialog(item, result);
						}
					};
					// Assets sit under the playlist's folder when it has one; for example folder
					// "tracks" and uri "a.mp3" open "tracks/a.mp3", while an empty or null folder
					// opens "a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metaHandler);
						infoTask = assetTask;
						try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								assetName = folder + "/" + assetName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									showTrackInfoDialog(item, TrackResult.empty());
								}
							});
						}
						break;
					}

					UrlInfoTask task = new UrlInfoTask(metaHandler);
					infoTask = task;
					task.execute(new String[]{item.uri});

				} else {
					// A progress dialog with nothing to fetch is removed from a posted runnable
					// instead of being left open.
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}
	/**
	 * Clears the fetch state at once, then on the main thread closes dialog 3 and shows dialog 2.
	 * With no metadata the title is the item title alone and the status section is empty;
	 * otherwise the song title is appended and status lines are built from server status, listener
	 * counts, peak, maximum and bitrate. Artist, album and year are cleared, the description comes
	 * from the item and the scroll offset resets to 0.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				String shoutcast;
				if (result == null || result == TrackResult.empty()) {
					trackTitle = item.title;
					shoutcast = "";
				} else {
					String lineSeparator = System.getProperty("line.separator");
					// For example item title "Station A" with song title "Tune" gives "Station A",
					// two line separators, then "Tune"; an empty song title leaves just "Station
					// A".
					trackTitle =  result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
					shoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, result.bitrate);
				}
				trackShoutcast = shoutcast;
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				// An empty result for a live stream records its uri in lastBadHtml, so the next
				// request for the same uri skips the fetch; the isDifferentFromLastBad test keeps
				// an already recorded uri from being written again.
				if ((result == null || result == TrackResult.empty()) && item.type.isLiveStream() && isDifferentFromLastBad(item.uri))
					lastBadHtml = item.uri;

			}
		});
	}

	// update the UI, depending on whether the player service is bound and/or the player is stopped
	private void updatePlaybackUi() {
		// Does nothing unless the bound service is on this playlist. With a track loaded it shows
		// the elapsed time (0:00 for position -1) and restarts progressUpdater while playing;
		// without a track the time reads 0:00. The play and pause buttons are updated in both
		// cases.
		if ((audioService == null) || (!isPlayingThisPlaylist())) return;

		if (audioService.hasTrack()) {
			// playTrack and onStop null trackTitleView, which is what makes this call rewrite the
			// title from the service.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int seekPos = audioService.getPosition();
			setCurrentTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
			if (audioService.isPlaying() && (currentTimeView != null))
				currentTimeView.postDelayed(progressUpdater, 1000L);
		}
		else {
			setCurrentTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * A null uri never counts as different, so a live stream without a uri is shown an empty
	 * result instead of being fetched.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	/**
	 * Binds to AudioService with the START action unless a bind is held or under way, then
	 * registers the audio, ringtone and playlist receivers on the local broadcast manager. Each
	 * receiver is created only when absent, and onStop unregisters and nulls it, so repeated start
	 * and stop cycles never register twice. On a first start audioService is still null, so the
	 * final updatePlaybackUi changes nothing until onServiceConnected runs.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
			this.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
			filter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
			filter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
			filter.addAction("com.TordaVik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TordaVik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TordaVik.Radio113766.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}
	/**
	 * Reverses onStart: stops the blinking with the time visible, saves an expandable playlist
	 * unless the manager is already saving or expanding, cancels cacheTask, unbinds the service
	 * and unregisters the receivers. The cached title view and seek bar are dropped so they are
	 * looked up again, and the refresh spinner is stopped. audioService keeps its reference here.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (playlistExpandable && (!Radio113766_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			this.unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		stopRefreshAnimation();

	}
	/**
	 * Hands the current playlist to the manager through the static setCurrentPlaylist before
	 * starting the SAVE action; the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.TordaVik.Radio113766.PlaylistManager.action.SAVE", null,
				this, Radio113766_PlaylistManager.class);
		saveIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113766_playlist.json");
		Radio113766_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding has already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		audioService = null;

		super.onDestroy();
	}
	/**
	 * Records the request, then: if WRITE_EXTERNAL_STORAGE is missing and the system wants a
	 * rationale, shows an explanation and requests on OK, while any other button or cancelling
	 * clears the pending state; if it is missing without a rationale, requests straight away; if
	 * already granted, sets the sound at once. The grant arrives in onRequestPermissionsResult
	 * under the same request code.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int itemId) {
		pendingPermRequest = requestCode;
		pendingPermItemId = itemId;

		// check to see whether the required permission has been granted
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// then request the write external storage permission
								ActivityCompat.requestPermissions(Radio113766.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
								break;
							default:
								pendingPermRequest = -1;
								pendingPermItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermItemId = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setSoundFromTrack(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromTrack(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromTrack(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermRequest = -1;
			pendingPermItemId = -1;
		}
	}
	/**
	 * Write-settings is granted from a system settings screen instead of a runtime dialog, so OK
	 * opens that screen with request code 50. onActivityResult then checks canWriteSettings and,
	 * if granted, continues with the storage step using the pending code and index.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int itemId) {
		pendingPermRequest = requestCode;
		pendingPermItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.TordaVik"));
						startActivityForResult(permissionIntent, 50);
						break;
					default:
						pendingPermRequest = -1;
						pendingPermItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermItemId = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which value; cancelling
	 * the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText == null || toastText.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(toastText);
			toast.show();
		}
	}
	/**
	 * Only request code 50, the write-settings screen, is handled here. When the permission is now
	 * held and both pending values are set, the chain continues to the storage step; when it is
	 * still missing, the pending state is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// do we need to also request the write external storage permission?
				if (pendingPermRequest != -1 && pendingPermItemId != -1) {
					requestStoragePermissionAndSet(pendingPermRequest, pendingPermItemId);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Stores everything onCreate reads back, including pendingItem only when a fetch is under way.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll offset is read from the live dialog view only while the dialog is
		// showing; otherwise the key is omitted and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Creates the AudioListAdapter on first use and afterwards only swaps its playlist, then
	 * restores the saved scroll position. With both a playlist and a service it may autoplay: an
	 * explicit AutoPlayTrack index first, otherwise track 0 when autoPlayOnStart is set.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113766);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
			if (audioAdapter != null) audioAdapter.setPlaylist(playlist);
		}
		restoreListScrollPosition();

		if ((playlist == null) || (audioService == null)) return;
		boolean isThisPlaylist;
		// Autoplay happens only when the service is stopped, or paused on a different playlist;
		// paused on this same playlist leaves playback alone. For example autoPlayTrack 3 with a
		// stopped service plays track 3, then both autoplay flags are cleared.
		if (autoPlayTrack >= 0) {
			isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && (!isThisPlaylist))) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;

		} else if (!autoPlayOnStart) return;

		else {
			isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && (!isThisPlaylist))) {
				playTrack(0);
			}
		}
		autoPlayOnStart = false;
	}

	/**
	 * Sets the playlist's current index, looks the item up through the adapter, and if both item
	 * and service exist gives the service this playlist and starts the play action with
	 * TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) ((AudioListAdapter)adapter).getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
			this.startService(playIntent);

			// If the service is not bound yet it is bound with the same play intent, and
			// onServiceConnected then refreshes the UI; otherwise the UI is refreshed right away.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	/**
	 * Play, pause and stop send the matching action to the service class and do nothing before the
	 * service is connected. Play resumes at the playlist's current index, or 0 with no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent startIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
				startIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
				this.startService(startIntent);
				this.getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				this.startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				this.startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only while it plays this playlist; otherwise
			// they just move the local playlist's current index and redraw the list, and with no
			// playlist an error toast is shown.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				this.startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				this.startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
			// reports, showing a toast for the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a
			// null mode counts as OFF.
			Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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
	/**
	 * Negative positions are ignored; any other index starts that track.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) return;

		playTrack(index);
		this.getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}
	/**
	 * Each menu item's id is the track index and its group id names the action that
	 * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. The ringtone item also needs hasPhoneService to be true.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if ((playlist == null) || (!playlist.isValidIndex(index)))
			return;

		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}
	/**
	 * Reads the track index back from the item id; -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// pendingItem is set before showDialog(3) because onPrepareDialog reads it to start
			// the fetch.
			case 6:
				if ((playlist != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Each sound item first needs write-settings: when it is held the storage step runs at
			// once, otherwise the settings screen comes first and onActivityResult resumes the
			// chain.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(1, index);
					else
						requestWriteSettingsAndSet(1, index);
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(2, index);
					else
						requestWriteSettingsAndSet(2, index);
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(3, index);
					else
						requestWriteSettingsAndSet(3, index);
				}
				break;
			// Shares buildNowPlayingText for the item, falling back to the station label wrapped
			// in listening_to when the item yields no text; a missing playlist or item shows an
			// error toast and sends nothing.
			case 4: {
				if (!shareAllowed) return true;
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String trackTitle = buildNowPlayingText(audioItem);
						if (trackTitle.length() == 0)
							trackTitle = getString(R.string.listening_to, LabelUtils.getLabel(this, stationId));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) startActivity(sendIntent);
				break;
			}
			// Downloads a cacheable, non-live track and arranges for it to play afterwards. A PLAY
			// intent for AudioService carries the index, playlist id, manager prefix, optional
			// title and a PendingIntent that reloads the playlist file; it is wrapped in its own
			// PendingIntent and handed to the cache service, directly when bound or through a
			// DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.TordaVik.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX",
								Radio113766_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.TordaVik.extra.TITLE", title);
						Intent loadIntent = Radio113766_PlaylistManager.createLoadIntent(this, "Radio113766_playlist.json");
						playIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download without autoplay, directly when the cache service is bound or
			// through a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both just play the track.
			case 14:
			case 15:
				playTrack(index);
				this.getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when the service is on this playlist and the chosen index
			// is its current track.
			case 16:
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					this.startService(pauseIntent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					this.startService(stopIntent);
				}
				break;
			// If the index is the current track of the playing playlist, playback stops; the
			// item's cache entry is reset when the cache service is bound. The list redraws only
			// when one of these happened.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.resetItem(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.resetItem(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy, through the bound cache service or a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.TordaVik.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.delete(audioItem.uri);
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
	 * A stored PLAYLIST_MODE wins; without one the mode comes from the current playlist, then the
	 * service, then SEQUENTIAL. The stored string must be a ShuffleMode constant name, as
	 * setShuffleMode writes it, because valueOf throws on any other string.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
	/**
	 * The share action is pinned to the action bar with a share icon when allowed and removed
	 * otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (this.shareActionAllowed) {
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
		// The refresh item is kept only when needsRefresh is set; a spinner requested before the
		// menu existed starts now.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Share text prefers the service: listening_to around its now-playing text unless that
			// text is empty or equals no_track, plus the current item's uri when it is shareable.
			// Without a track it uses buildNowPlayingText for the playlist's current item, and the
			// station label is the last fallback.
			case R.id.share:
				String trackTitle = "";
				if ((audioService != null) && (audioService.hasTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
						trackTitle = getString(R.string.listening_to, title);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (trackTitle.length() > 0) trackTitle += " ";
						trackTitle += audioItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						trackTitle = buildNowPlayingText(audioItem);
					}
				}
				if (trackTitle.length() == 0)
					trackTitle = getString(R.string.listening_to, LabelUtils.getLabel(this, stationId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(sendIntent);
				return true;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					this.startService(stopIntent);
				}
				return true;
			// Refresh saves the scroll position, then expands the playlist from resources again
			// with the spinner shown.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			// The shuffle items fall through to the base class after setting the mode, while the
			// repeat items return true only when a playlist exists.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Stores in this activity's own preferences the first fully visible row, 0 when none is, and
	 * with a playlist its playback state name and current index. commit writes synchronously, so
	 * the values are stored before onPause returns; restoreListScrollPosition reads back only
	 * listIndex.
	 */
	private void saveListState() {
		if (layoutManager == null) return;

		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == -1) pos = 0;

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", pos);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	/**
	 * Scrolls to the saved listIndex, or 0 when none was saved.
	 */
	private void restoreListScrollPosition() {
		int index = 0;
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	/**
	 * The service counts as playing this screen's playlist when its playlist isSameAs the local
	 * one; every AudioServiceReceiver broadcast and updatePlaybackUi depend on this test.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}
	/**
	 * Applies the mode to the local playlist and to the service's playlist, which can be separate
	 * objects, then stores its name as PLAYLIST_MODE so getPlaylistMode returns it on the next
	 * start.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) playlist.shuffleMode = mode;

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}
	/**
	 * Applies the mode through the service and to the local playlist, then stores its name as
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}
	/**
	 * Without the menu item yet, only records the request in refreshSpinning for
	 * onCreateOptionsMenu; with it, replaces the item's view with a ProgressBar and clears the
	 * request.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	/**
	 * Clearing the action view puts the normal refresh icon back, and any deferred request is
	 * dropped.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshSpinning = false;
	}
	private void updatePlayPauseButtons(boolean isPlaying) {
		// only show the playing state when this playlist is the one being played
		isPlaying = isPlaying && isPlayingThisPlaylist();

		// One of play and pause is visible at a time: pause while this playlist plays, play
		// otherwise.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	/**
	 * statusText is updated even when the view is missing, so the text still reaches
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}
	/**
	 * Metadata that is present is added in parentheses after the title. For example, title "Song",
	 * album "A" and year "1999" give "Song (A, 1999)". Displayable items also get the uri. With no
	 * title the uri is used alone. A non-empty result is wrapped in listening_to; a null item
	 * gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				// include album, artist, and year metadata with the title
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Sections join with commas in the order album, artist, year; for example artist
				// "B" and year "2001" without album give "Song (B, 2001)", and no metadata leaves
				// "Song" without parentheses.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;

					} else if (hasArtist) {
						title += artist;
						if (hasYear) title += ", " + year;

					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				trackTitle = title;

			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					trackTitle = item.uri;
			}
		}
		return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
	}
	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) return true;
		int type = tm.getPhoneType();
		return type != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 write-settings needs no runtime grant, so it is treated as held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone; each failure shows a toast naming the sound type and stops. When all
	 * pass, SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setSoundFromTrack(final int itemId, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent service = new Intent(this, SetRingtoneService.class);
		service.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", item);
		service.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		service.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		this.startService(service);

	}

	/**
	 * Only the ringtone, notification and alarm types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Codes 1 to 3 set the sound for pendingPermItemId only when the first result is a grant; an
	 * empty result array counts as a refusal. The pending state is cleared afterwards for every
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(pendingPermItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(pendingPermItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrack(pendingPermItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermRequest = -1;
		pendingPermItemId = -1;
	}
	/**
	 * On connect the service is taken from the binder's reference, the UI is refreshed and
	 * blinking starts if this playlist is paused. A service with no playlist or an empty one
	 * receives this playlist; one already holding the same playlist keeps it, and that object
	 * replaces the local one and the adapter's, so both sides then share one index and state.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) blinker.start();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if ((existingPlaylist == null) || (existingPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSameAs(existingPlaylist)) {
						playlist = existingPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) (recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				}
				// For example a stopped service gives true, while a service paused on this same
				// playlist gives false. Pending autoplay is consumed once either way.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!playlist.isSameAs(audioService.getPlaylist())));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;

				} else if (autoPlayOnStart) {
					if (canAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}
		// Only serviceBound is cleared; audioService keeps pointing at the old instance until
		// onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When connected, stores the cache service and tells it which index file and playlist cache
	 * file to use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setIndexFile("audio_cache.dat");
			audioCacheService.setPlaylistCacheFileName("Radio113766_cache.dat");
		}
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackLoader = null;
		}
	};
	/**
	 * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED maps each
	 * playback state onto the buttons, elapsed time and blinking, then redraws the list so rows
	 * can show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.TordaVik.extra.STATE");
				intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; valueOf throws on null or
				// on any other string.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateText);

				switch (playerState) {
					// Preparing shows the now-playing text and the pause button, stops blinking
					// and resets progress to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets progress and the time, shows play, stops blinking and clears
					// the title unless it is null or already the no_track text.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) (Radio113766.this.findViewById(R.id.seekbar));
						if (seekBar != null) seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused keeps the elapsed time in place but blinks it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
				// The position arrives in SEEK_POSITION, defaulting to 0.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text that arrives while the service
				// is stopped and a real title is showing becomes empty, matching the Stopped
				// branch above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);

				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.TordaVik.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do

			} else if ("com.TordaVik.broadcast.ERROR".equals(action)) {
				// An error replaces the title with its message; a missing message leaves the title
				// as it is.
				String errorMessage = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}
	/**
	 * Looks the time view up only once and skips the update when the layout lacks it.
	 */
	private void setCurrentTimeText(String value) {
		if (currentTimeView == null)
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * LOADED and EXPANDED replace the playlist with the manager's current one, reset repeat to
	 * OFF, apply the stored shuffle mode, sync it with the service and rebuild the list. LOADED
	 * also saves it again and refreshes playback UI and blinking; EXPANDED stops the spinner.
	 * NOT_LOADED falls back to expanding from resources, and ERROR with status ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingThisPlaylist;
			if ("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist: the service takes the new one when it had none or was on the same
				// playlist.
				isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio113766_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if ((audioService != null && isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio113766_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistAdapter();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.TordaVik.Radio113766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.TordaVik.Radio113766.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
		/**
		 * Does nothing without a service or a loaded playlist. Otherwise it copies the service's
		 * playback state onto the loaded playlist and installs it in the service, unless the
		 * service plays a different playlist.
		 */
		private void syncPlaylist(Playlist loadedPlaylist) {
			if ((audioService == null) || (loadedPlaylist == null)) return;
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.ensureLoaded();
				// Both callers set the playlist field to loadedPlaylist first; when the service's
				// playlist equals it, the index step is skipped.
				if (!existingPlaylist.equals(playlist)) {
					// A service on another playlist keeps its own; nothing is copied or installed.
					if (!existingPlaylist.isSameAs(loadedPlaylist)) return;

					// The service's index is trusted only if its entry matches the item the
					// service is actually on; otherwise the item is found in the loaded playlist
					// with indexOf, then indexOfUri. For example an index of -1 with the current
					// item at position 2 of the loaded list makes 2 the current index; an item
					// found in neither way leaves the index unchanged.
					int index = existingPlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = loadedPlaylist.indexOf(audioItem);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(audioItem.uri);
						} else {
							index = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);

				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TordaVik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Background pass that checks the cache entry of each track in the playlist against files on
	 * disk and against playback, returning whether anything changed; onPostExecute redraws the
	 * list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio113766 radio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Without both a playlist and a cache service nothing is checked and the result is
			// false.
			if ((radio.playlist == null) || (radio.audioCacheService == null)) {
				if (radio.playlist != null) {
					AudioCacheService audioCacheService = radio.audioCacheService;
				}
				return false;
			}
			boolean anyChanges = false;

			boolean cachingPermitted = NetworkPolicy.isCacheEnabled();
			boolean prefetchPermitted = NetworkPolicy.isDownloadAllowed();

			if (radio.audioService != null) {
				boolean isPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
				AudioItem currentItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = radio.playlist.size();
				for (int i = 0; i < trackCount; i++) {
					if (isCancelled()) break;

					AudioItem audioItem = radio.playlist.getItem(i);
					if (audioItem == null) continue;

					String uri = audioItem.uri;
					// When the service plays another playlist, currentItem is AudioItem.empty()
					// and the live-state step below is skipped for every track.
					boolean isCurrentItem = audioItem.isSameAs(currentItem);
					// check against the audioCacheService and see if everything in cache is still valid
					if (radio.audioCacheService.contains(uri)) {
						CacheItem cacheItem = radio.audioCacheService.getItem(uri);
						// corner case: if we cache something permanently, then delete it from cache, we don't
						// want to try to recache it automatically; if this happens, just set the keep flag to false
						if (cacheItem.pinned) {
							// The file is checked only when caching is permitted and the entry
							// names a file; otherwise it counts as missing, so with caching off
							// each pinned entry is unpinned.
							boolean fileExists = false;
							if (cachingPermitted && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
								fileExists = file.exists();
							}
							if (!fileExists) {
								radio.audioCacheService.setPinned(uri, false);
								anyChanges = true;
							}

						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// A DOWNLOADED entry whose file still exists becomes pinned; a missing
							// file resets it to NONE. Either outcome counts as a change.
							boolean fileExists = false;
							if (cachingPermitted && (radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
								File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
								fileExists = file.exists();
							}
							if (fileExists) {
								radio.audioCacheService.setPinned(uri, true);
							} else {
								radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							anyChanges = true;
						}

						// cacheState comes from the entry read before the updates above. QUEUED
						// entries are queued again when prefetch is permitted and the track is
						// cacheable and not live; PLAYING or STREAMING marks left on any track
						// other than the one playing become STOPPED.
						CacheItem.CacheState cacheState = cacheItem.state;
						if (prefetchPermitted && (cacheState == CacheItem.CacheState.QUEUED)) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
								radio.audioCacheService.queueDownload(audioItem.uri);

						} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								&& (!isPlaying || !isCurrentItem)) {
							radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
							anyChanges = true;
						}
					}
					// Only the service's current track of this playlist gets a live state:
					// STREAMING or PLAYING while playing, PAUSED while paused, and no change
					// otherwise.
					if (!isPlaying || !isCurrentItem) continue;

					if (radio.audioService.isPlaying()) {
						if (radio.audioService.isStreaming()) {
							radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
						} else {
							radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
						}
					} else {
						if (!radio.audioService.isPaused()) continue;
						radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
					}
					anyChanges = true;

				}

			} else {
				// Without a service only the file checks run: a pinned entry whose file is missing
				// is unpinned, a DOWNLOADED entry is pinned or reset to NONE as above, and other
				// entries are left alone.
				int trackCount = radio.playlist.size();
				for (int i = 0; i < trackCount; i++) {
					if (isCancelled()) break;

					AudioItem audioItem = radio.playlist.getItem(i);
					if (audioItem == null) continue;

					String uri = audioItem.uri;
					// check against the audioCacheService and see if everything in cache is still valid
					if (radio.audioCacheService.contains(uri)) {
						CacheItem cacheItem = radio.audioCacheService.getItem(uri);
						// corner case: if we cache something permanently, then delete it from cache, we don't
						// want to try to recache it automatically; if this happens, just set the keep flag to false
						if (cacheItem.pinned) {
							boolean fileExists = false;
							if (cachingPermitted && (radio.audioCacheService != null) &&
									(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
								File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
								fileExists = file.exists();
							}
							if (fileExists) continue;

							radio.audioCacheService.setPinned(uri, false);

						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;

							boolean fileExists = false;
							if (cachingPermitted && (radio.audioCacheService != null) &&
									(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
								File file = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
								fileExists = file.exists();
							}
							if (fileExists)  {
								radio.audioCacheService.setPinned(uri, true);
							}

							else {
								radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
						}
						anyChanges = true;
					}
				}
			}
			return anyChanges;
		}

		/**
		 * Redraws only when the pass reported a change, the task was not cancelled and the list
		 * still exists.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean anyChanges = (Boolean)result;
			if (!isCancelled() && anyChanges && (radio.recyclerView != null)) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

}
