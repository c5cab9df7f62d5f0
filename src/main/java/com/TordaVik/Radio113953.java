/*
 * Runs a radio screen: a RecyclerView shows the playlist, the now-playing controls mirror a bound
 * AudioService, and intents drive the playlist manager, ringtone and cache services. The playlist
 * is either built from resource arrays in onCreate or arrives later through
 * PlaylistManagerReceiver after a LOAD or EXPAND request; either way updateAdapter shows it and
 * serves any one-shot auto-play request. onStart binds and registers the receivers, and onStop
 * unbinds, removes them and saves an expandable playlist. UI updates from the service are gated by
 * isPlaybackActive, and the track info dialogs keep their state in fields saved to the instance
 * Bundle.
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

public class Radio113953 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Shared by every instance; isParentReachable returns its isReachable answer for THEME_NAME.
     */
    private static AndromoActivity.NavigationHelper themeLookup = new AndromoActivity.NavigationHelper();
    private static boolean startupFlag = true;
    private boolean retaining;

    /**
     * refreshMenuItem is null until onCreateOptionsMenu runs and stays null when needRefreshAction
     * is false. A spinner requested while it is null is remembered in progressStartPending and
     * shown once the menu is built. needRefreshAction decides whether the refresh item is kept at
     * all, and it is saved with the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    private boolean needRefreshAction;

    /**
     * playlist is the list the adapter shows. onServiceConnected may replace it with the service's
     * own instance when isSameAs holds, so both sides then share one object. stationId stays -1
     * until onCreate reads it from LabelUtils, and the share actions use it for their fallback
     * text.
     */
    private Playlist playlist;
    int stationId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;
    /**
     * autoPlayPending and pendingAutoPlayTrack form a one-shot request made in onCreate on a fresh
     * start. Whichever of onServiceConnected and updateAdapter first runs with both a playlist and
     * a bound service serves and clears it. A track of -1 means no particular track was asked for.
     */
    private boolean autoPlayPending;
    private int pendingAutoPlayTrack = -1;

    /**
     * A ringtone request waiting for a permission: the type is 1, 2 or 3 (ringtone, notification,
     * alarm) and the track is a playlist index. Both go back to -1 once the request is done,
     * refused or cancelled, and onActivityResult replays the request only while both are set.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;

    /**
     * serviceBound turns true in onServiceConnected, while bindRequested turns true as soon as
     * bindService is called. onStart binds only when both are false, so it does not bind again
     * while a bind is pending, and onStop unbinds when either is set.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The context menu offers the ringtone, notification and alarm items only while the matching
     * flag is true, and onContextItemSelected checks the flag again before acting. showShareMenu
     * decides whether the toolbar share item stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareMenu = true;

    /**
     * Each receiver is registered with the LocalBroadcastManager in onStart and unregistered and
     * nulled in onStop; the null checks in onStart keep one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * tintColor colors the play, pause and stop icons and the title and time text. applyTheme
     * replaces it with a color from the toolbar theme or with a toolbar swatch.
     */
    private int tintColor = 0xdfffffff;
    private int secondaryTintColor = 0xdfffffff;

    private int toolbarColor;
    /**
     * cacheConnection fills audioCacheService and cacheBound. The cache context menu actions call
     * the service directly when it is set and otherwise start AudioCacheService with an intent.
     * onStop cancels cacheSyncTask if one is running.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AdHandle cacheListener;

    /**
     * The control buttons are looked up lazily and cached. updatePlayPauseButtons swaps play and
     * pause so that one of them shows at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * seekBar is only looked up when a Stopped state arrives and is nulled in onStop, so the
     * progress code has to update the time text without it. statusText keeps the last text given
     * to setTrackTitle; it is saved and restored with the instance state and compared with
     * R.string.no_track.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;

    /**
     * blinkVisible is the phase the blink timer shows next. showToast creates toast once and
     * reuses it. uiHandler is created with the activity on the main thread, so work posted to it
     * from task callbacks can touch views and dialogs. lastRotation keeps the display rotation
     * read in onCreate.
     */
    private boolean blinkVisible = false;
    private Toast toast = null;
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    /*
     * Toggles the visibility of the current time while playback is paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each run makes successive ticks alternate. The places that stop
                // the timer set the view VISIBLE, because it may stop during the hidden phase.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows a spinner in the refresh action. When the menu item does not exist yet,
     * progressStartPending is set instead and onCreateOptionsMenu calls this again once it has the
     * item. The flag is also saved, so a rotation keeps a pending spinner.
     */
    private void startRefreshIndicator() {
        boolean showingRefresh = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            showingRefresh = true;
        }
        progressStartPending = !showingRefresh;
    }

    /**
     * Clears both the spinner and any pending start, so a spinner requested before the menu
     * existed is not shown later. onStop and the EXPANDED and ERROR_EXPANDING broadcasts call it.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // ServiceConnection callbacks run on the main thread. The binder is cast to ServiceBinder,
        // and its serviceReference yields the service object. The controls are refreshed first.
        // The two playlists are then reconciled, and only after that is a pending auto-play
        // served, so it plays from the reconciled list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();
            // A service that was already paused when this screen connected makes the time text
            // blink, as a Paused broadcast would.
            if ((audioService != null) && isPlaybackActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist actualPlaylist = audioService.getPlaylist();

                // An empty service takes this screen's playlist. A service holding the same
                // playlist keeps its own instance, and this screen adopts it, so the track index
                // and modes set by the service show in the list. A service holding a different
                // playlist is left alone, and isPlaybackActive stays false for it.
                if ((actualPlaylist == null) || (actualPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(actualPlaylist)) {
                        playlist = actualPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // This runs only when a playlist already exists; otherwise updateAdapter consumes
                // the request once the playlist arrives. As in updateAdapter, playback starts only
                // when the service is stopped, or paused on another playlist. A track index wins
                // over autoPlayPending, and both are cleared so the request fires once.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (pendingAutoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // audioService keeps its last value here; only onDestroy clears it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each connection sets the index file and playlist cache file names, so a rebind sets
            // them again.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Radio113953_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler view, because onCreate calls setHasFixedSize on it
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113953_activity_title);
    }

    /**
     * The order matters. The views and layoutManager are set up before the playlist branch,
     * because updateAdapter needs them. The saved flags are restored before that branch reads
     * showingTrackInfo and playlistExpandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        /*
         * Set up the toolbar.
         */
        setToolbarTitle(R.string.Radio113953_activity_title);
        /*
         * Inflate and initialize the now-playing controls.
         */
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated root keeps whatever id radio_controls gives
        // it. If inflation returns null, the stub is hidden.
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // The null checks let a controls layout that lacks some of these buttons still work.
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
        /*
         * Set up our UI.
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId is read once per instance; the share actions use it for their fallback label.
        if (stationId == -1) {
            stationId = LabelUtils.getStationId(this);
        }

        boolean trackInfoPending = false;
        // A non-null Bundle means the activity was recreated, so the dialog state, the refresh
        // flags and the title text come back. trackInfoPending is true when either track info
        // dialog was in use, and it decides the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_RESUMED);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // The auto-play track is read from the intent only on a fresh start; after recreation it
        // is -1, so a rotation does not restart playback. A fresh start also asks to play the
        // first track unless the intent carries FROM_NOTIFICATION. Example: a fresh launch with
        // AUTO_PLAY_TRACK 3 sets pendingAutoPlayTrack to 3 and autoPlayPending to true, and the
        // track index wins when the request is served.
        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            autoPlay = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = ((savedInstanceState == null) && !autoPlay);

        /*
         * Build the playlist from the bundled resources unless the playlist
         * manager is already working on it.
         */
        if (!Radio113953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio113953_track_types, R.array.Radio113953_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. While a track info dialog is showing or pending, 0 is
                // passed instead.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // The name, id and modes here match those in expandPlaylist. The id is the class
                // name, so every instance of this screen builds the same id. Shuffle comes from
                // the saved preference and repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio113953/radio_playlist_17";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio113953_track_files, R.array.Radio113953_track_titles,
                        R.array.Radio113953_track_descriptions, R.array.Radio113953_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();

                updateAdapter();
            }
        } else {
            // The manager is busy, so the playlist arrives later through PlaylistManagerReceiver.
            // On recreation the restored playlistExpandable and needRefreshAction are kept; on a
            // fresh start they are computed from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113953_track_types,
                        R.array.Radio113953_track_files);
                needRefreshAction = playlistExpandable;
            }

            /*
             * The service is either expanding or loading the playlist.
             *
             * Wait for the playlist to be loaded before making changes.
             */
            if (Radio113953_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take the tint from the toolbar theme; a later swatch from
        // onToolbarSwatchReady replaces it.
        applyTheme(-1);
    }

    /**
     * A swatch of -1 means none was found, so the controls background is left alone. hdg is passed
     * to applyTheme, where -1 again means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int hdg) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(hdg);
    }

    /**
     * The content ad is loaded again into contentAdLayout when the base activity signals a delayed
     * ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager to load Radio113953_playlist.json, with maxAgeMs in
     * MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver expand the playlist from the resources instead.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.TordaVik.Radio113953.PlaylistManager.action.LOAD",
                null, this, Radio113953_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME",
                "Radio113953_playlist.json");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * These are managed dialogs. showDialog creates each id once through this method and calls
     * onPrepareDialog on every show, while removeDialog drops the cached instance so the next
     * showDialog builds a new one. The track info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GETTING_INFO_DIALOG_ID:
                ProgressDialog spinnerDialog = new ProgressDialog(this);
                dialog = spinnerDialog;
                spinnerDialog.setMessage(getString(R.string.getting_track_info));
                spinnerDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup with interruption and clears
                // pendingTrack, so onSaveInstanceState no longer saves that track. removeDialog
                // drops the cached spinner.
                spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /*
     * Fill in the track info dialog, or start fetching the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Five optional rows (artist, album, year, stream details, description) each have a
        // heading, a divider line and a text. A row shows only when its field is non-empty;
        // otherwise all three views are GONE. The title always shows, with
        // R.string.track_has_no_title standing for a null or empty title.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Example: an empty trackInfoArtist hides the heading, line and text; a non-empty
                // value shows all three and sets the text.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // trackInfoShoutcast holds the stream server lines built in fillTrackInfo. It is
                // empty after a lookup that gave no result, which hides this row.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // trackInfoScrollY is 0 after a fresh lookup, because showTrackInfo
                            // resets it, and holds the saved offset after a rotation.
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
        } else if (id == GETTING_INFO_DIALOG_ID) {
            // The spinner starts the lookup for pendingTrack. A live stream is fetched as HTML
            // unless its uri already came back empty (lastBadHtml), in which case the empty result
            // is shown at once. An asset is read from the APK, and any other item goes through
            // UrlInfoTask. Each path with a track ends in showTrackInfo, which removes the
            // spinner.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackResult result) {
                                showTrackInfo(track, result);
                            }
                        };
                        // The task is kept in trackInfoTask so the spinner's cancel listener and
                        // onDestroy can cancel it.
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { track.uri });
                        return;
                    }
                    showTrackInfo(track, TrackResult.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackResult result) {
                        showTrackInfo(track, result);
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under playlist.folder when it is set: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty folder uses
                        // the uri as it is.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        // AssetManager.openFd only works for assets stored uncompressed; an
                        // IOException from it is handled below as an empty result.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrack = null;
                        // The empty result is posted to uiHandler, so it is handled after
                        // onPrepareDialog returns.
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, TrackResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask remoteTask = new UrlInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { track.uri });
                return;
            }
            // With no pending track there is nothing to look up, so the spinner is removed on a
            // later turn of the main loop.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /*
     * Remember the list position when pausing.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The position is written on every pause, so restoreListScroll can return to it the next
        // time updateAdapter runs.
        saveListPosition();

        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        /*
         * Whenever we return to this activity, expand the playlist if it was
         * only expanded, or reload it if it was saved and is too old.
         */
        if (playlistExpandable) {
            // The ad refresh and the status check run only for expandable playlists. Any status
            // other than EXPANDED or SAVED leaves the list as it is. 86400000 ms is the same
            // 24-hour limit used in onCreate.
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio113953_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The answer comes from the shared themeLookup for the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeLookup.isReachable(this, THEME_NAME);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the return from the system write-settings screen. With the permission granted
        // and a request still parked, requestRingtoneSet replays it and may then ask for storage
        // permission too. Without the permission, the parked request is dropped.
        if (requestCode == CHANGE_SYSTEM_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingRingtoneTrack != -1)) {
                    requestRingtoneSet(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     * Bind to the audio service if necessary and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        // BIND_AUTO_CREATE creates the service if needed, and the START action and PLAYER_TYPE 3
        // ride on the bind intent. The bind is issued only when the screen is neither bound nor
        // waiting for a bind.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.TordaVik.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // A filter that lists CATEGORY_DEFAULT still matches intents that carry no category, so
        // senders need not add one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TordaVik.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.TordaVik.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist manager answers LOAD, EXPAND and SAVE requests with these five broadcasts.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.TordaVik.Radio113953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.TordaVik.Radio113953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.TordaVik.Radio113953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.TordaVik.Radio113953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.TordaVik.Radio113953.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // This refreshes the controls when the service is still bound from before. On the first
        // start audioService is null, and the call returns at once.
        updateNowPlayingUi();
    }

    /*
     * Save the playlist, stop listening to service events and unbind
     * from the audio service.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // the current track and modes reach the file.
        if (playlistExpandable && !Radio113953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // unbindService runs whenever a bind was asked for, even if onServiceConnected never ran,
        // which matches the earlier bindService call.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With trackTitleView null, updateNowPlayingUi takes the title from the service again on
        // the next start.
        trackTitleView = null;

        seekBar = null;

        stopRefreshIndicator();
    }

    /*
     * Get a reference to the action menu item for progress and show task actions
     * that may be pending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with a share icon, or removed when showShareMenu
        // is false. The refresh item is kept only when needRefreshAction is true, and a spinner
        // that was requested before the menu existed is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Handle option menu item clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the base class also sees them. Repeat items count
        // as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The share text is chosen in order. First comes the service's now-playing text,
            // unless it equals R.string.no_track, plus the current item's shareable uri. Next is
            // the playlist's current item through nowPlayingText, and last the station label.
            // Example: now playing "Jazz" with a shareable uri gives the listening_to text for
            // "Jazz", a space, then the uri.
            case R.id.share: {
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0)
                            && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = nowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            LabelUtils.getLabel(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Refresh saves the list position first, so the rebuilt list can scroll back to it,
            // then asks the manager to expand the playlist again from the resource arrays.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stop is sent as an intent carrying the service's stop action, addressed to the
            // service's own class.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio113953.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other position starts
     * playback at that index.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item uses its group id for the action and the row position as its item id, which
     * onContextItemSelected reads back. An invalid position leaves the menu empty. The ringtone
     * item also needs isPhoneAvailable, the same check setRingtone applies.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Define the actions to be taken for each context menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no position, so the base class handles it. Ringtone,
        // notification and alarm use the codes 1, 2 and 3. Without write-settings permission the
        // request is parked and the user is first asked to grant it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Sharing one row uses nowPlayingText for that item and falls back to the station
            // label when the text is empty.
            case SHARE_GROUP:
                if (shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String text = nowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        LabelUtils.getLabel(this, this.stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Showing the spinner starts the lookup; onPrepareDialog reads pendingTrack and starts
            // the task.
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingTrack = audioItem;
                        showDialog(GETTING_INFO_DIALOG_ID);
                    }
                }
                break;
            // Caching applies only to cacheable items that are not live streams. With the cache
            // service bound, the download is queued directly; otherwise a DOWNLOAD intent starts
            // AudioCacheService with AUTOPLAY false.
            case CACHE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TordaVik.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.TordaVik.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            // This downloads and then plays. A PLAY intent for this row carries the playlist id,
            // manager prefix, title and a PendingIntent that reloads the playlist file, and it is
            // wrapped in a PendingIntent for the cache service to fire. Fresh request codes from
            // RequestCodes.next keep each PendingIntent distinct, because extras alone do not make
            // two PendingIntents different.
            case PLAY_CACHE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist itemPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.TordaVik.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.TordaVik.extra.TRACK_INDEX", position);
                        intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);

                        if (itemPlaylist != null) {
                            intent.putExtra("com.TordaVik.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }
                        intent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113953_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.TordaVik.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio113953_PlaylistManager.createLoadIntent(this,
                                "Radio113953_playlist.json");
                        intent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        // A null PendingIntent is reported with
                        // error_unable_to_start_audio_service, and no download is started.
                        if (autoplayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false,
                                        true, autoplayIntent);
                            } else {
                                intent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TordaVik.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                                intent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);

                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case NOT_CACHE_GROUP:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case DELETE_CACHE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.TordaVik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TordaVik.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Both play groups start playback of the chosen row through playTrackAt.
            case PLAY_TRACK_GROUP:
            case PLAY_STREAM_GROUP:
                /*
                 * Start playing from the new track.
                 */
                playTrackAt(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is playing from this same playlist; a
            // request for any other row is ignored.
            case PAUSE_GROUP:
                if ((audioService != null) && (playlist != null)
                        && ((playlist.isSameAs(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio113953.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_GROUP:
                if ((audioService != null) && (playlist != null)
                        && ((playlist.isSameAs(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio113953.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // When the row is the current track, playback stops first; the cache entry for its uri
            // is then reset. The list is redrawn only when something changed.
            case REMOVE_FILE_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    boolean modified = false;
                    if ((playlist.isSameAs(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.resetItem(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.resetItem(playlist.getUri(position), 0);
                            modified = true;
                        }
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag counts only when this playlist is the service's, so playback of another
        // playlist still shows the play button here.
        playing = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Defines onClick behavior for the player buttons.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Prev and next go to the service while it plays this playlist. Otherwise they only move
        // the playlist's current index and redraw the list, so the next Play starts from the new
        // position.
        if (id == R.id.prev) {
            // isPlaybackActive being true means audioService is non-null here.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Radio113953.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.play) {
            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or at 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio113953.this, audioService.getClass());
                intent.putExtra("com.TordaVik.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Radio113953.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Radio113953.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio113953.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles from the saved preference rather than the playlist, so
            // it flips the value getPlaybackMode returns.
            Playlist.ShuffleMode mode = getPlaybackMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. It starts
            // from the playlist's mode, or from OFF when there is no playlist.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Save the track info and playlist state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything onCreate restores is written here. The scroll offset is read from the dialog
        // only while it shows; otherwise no offset is saved, and onCreate restores it as 0.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_RESUMED, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * Set up the adapter for the list view.
     */
    private void updateAdapter() {
        // The adapter is created on the first call; later calls only swap its playlist. The list
        // then scrolls to the saved position. With both a playlist and a service, a pending
        // auto-play is served. Without a service the request waits for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio113953);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // Example: pendingAutoPlayTrack 2 with the service stopped plays track 2. With the service
        // already playing this playlist, the request is dropped without playing. Both fields end
        // cleared, because the last line also clears autoPlayPending.
        if (pendingAutoPlayTrack >= 0) {
            boolean playlistAssigned = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistAssigned)) {
                playTrackAt(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playlistAssigned = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistAssigned)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    private void expandPlaylist() {
        // Gives the manager a playlist built with the same id and modes but no withResources call,
        // then asks it to fill that playlist from the resource arrays and save it to
        // Radio113953_playlist.json. The reply is PLAYLIST_EXPANDED, or an ERROR carrying
        // ERROR_EXPANDING, and either one stops the indicator started here.
        Intent intent = new Intent("com.TordaVik.Radio113953.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113953_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio113953/radio_playlist_17";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The playlist reaches the manager through its static setter rather than the intent, and
        // it is set before startService sends the request.
        Radio113953_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113953_track_files);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113953_track_titles);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113953_track_descriptions);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113953_track_types);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME",
                "Radio113953_playlist.json");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * The saved PLAYLIST_MODE preference wins; it holds a ShuffleMode name written by
     * setShuffleMode. Without it, the mode comes from the playlist, then from the service, and is
     * SEQUENTIAL otherwise.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The mode is applied to this playlist and to the service's playlist, which may be different
     * objects. The name is then stored, so getPlaybackMode returns it from now on. A toast shows
     * only for a non-empty message, and the menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode, to this playlist directly and to
     * REPEAT_MODE in the shared preferences. As with shuffle, a null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to 0
     * when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_SETTING, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index.
     * NO_POSITION, meaning no row is fully visible (for example in an empty list), is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_SETTING, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_SETTING, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_SETTING, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Because the preferences are opened by name, any code in the app using this name reads the
     * same PLAYLIST_MODE and REPEAT_MODE values. The list position uses getPreferences instead,
     * which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TordaVik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the bound service holds this playlist according to isSameAs. Every
     * service-driven UI update is gated on it.
     */
    private boolean isPlaybackActive() {
        boolean active = false;
        if ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist())) {
            active = true;
        }

        return active;
    }

    /**
     * Each broadcast is ignored unless the service is playing from this playlist, so playback of
     * another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            // The STATE extra must name a PlaybackState. After any state change the whole list is
            // redrawn, so each row can reflect the new state.
            if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.TordaVik.extra.STATE");
                intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        // Preparing shows the pause button at once and resets the position to 0:00
                        // before any POSITION_CHANGED arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets the seek bar and time and clears the title to an empty
                    // string, unless the title already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar takes the position directly as its progress, and TimeFormatter
                // renders the same value as the time text; a missing extra gives 0.
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track, which matches the Stopped
                // branch above.
                String title = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.TordaVik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TordaVik.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Handles the replies of the playlist manager. A new playlist is installed on LOADED or
     * EXPANDED, a failed load triggers an expansion, and an expansion failure stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TordaVik.Radio113953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isServicePlaylist is computed before playlist is replaced, so it compares the
                // service with the list this screen showed until now. It is also true when the
                // service has no playlist yet.
                boolean isServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));
                // A loaded playlist starts with repeat OFF and the saved shuffle mode.
                // adoptPlaylist then carries the service's current track over before the adapter
                // shows the list, and the list is saved again right away so the file holds these
                // modes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio113953_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    updateAdapter();

                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if ((audioService != null) && isPlaybackActive()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.TordaVik.Radio113953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays; the
                // EXPANDED broadcast then installs it.
                expandPlaylist();
            } else if ("com.TordaVik.Radio113953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is handled like LOADED, except that the playlist is not saved here, because
                // the EXPAND request asks the manager to save after expanding, and the spinner is
                // stopped.
                boolean isServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio113953_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    updateAdapter();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshIndicator();
            } else if ("com.TordaVik.Radio113953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TordaVik.Radio113953.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING stops the spinner;
                // other statuses leave the screen as it is.
                String descriptionName = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus = (descriptionName != null)
                        ? PlaylistStatus.valueOf(descriptionName) : null;
                if (playlistStatus != null) {
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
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

    /**
     * Before Android 6.0 (API level M), writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen for this
     * package; onActivityResult picks the request up again. Refusing or cancelling the dialog
     * clears it.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TordaVik"));
                        startActivityForResult(intent, CHANGE_SYSTEM_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. A back
     * press or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);

        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, counts as having
     * no phone. A missing TelephonyManager counts as having one.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * type is 1, 2 or 3 for ringtone, notification or alarm. Without storage permission the
     * request stays parked, and the type doubles as the permission request code so
     * onRequestPermissionsResult can tell which kind was asked for. With permission, the type maps
     * to a RingtoneManager type and the request is cleared. Example: type 3 and track 5 with the
     * permission granted set track 5 as the alarm sound.
     */
    private void requestRingtoneSet(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio113953.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
            return;
        }

        switch (type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * Request codes 1, 2 and 3 come from requestRingtoneSet; each sets the parked track as the
     * matching sound when the first permission was granted. The parked request is cleared after
     * every result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * A swatch of -1 takes the primary color of the toolbar_theme attribute; a resolved value of 0
     * keeps the previous tint. Any other swatch is used as the tint itself. SRC_IN keeps each
     * icon's shape and replaces its color, and the title and time text take the same tint.
     */
    private void applyTheme(int swatch) {
        if (swatch == -1) {
            int model = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (model != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, model));
            }
        } else {
            tintColor = swatch;
        }
        secondaryTintColor = tintColor;
        int model = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (model != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, model), tintColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView lineView = (TextView) findViewById(R.id.track_title);
        if (lineView != null) {
            lineView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A remote
     * item adds a space and its uri. Without a title, the uri alone is used. A non-empty text goes
     * through R.string.listening_to; an empty text gives an empty result.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String track = audioItem.title;
            if ((track != null) && (track.length() > 0)) {
                text = track;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Another example: no album, artist "B" and year "2001" give "Song (B, 2001)", and
                // a year alone gives "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }

        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * type here is a RingtoneManager constant. The checks run in order: external storage mounted,
     * a playlist, a valid index with an item, not a live stream, and a phone when setting the
     * ringtone; the first failure shows its toast. Only then is SetRingtoneService started with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Radio113953.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the RingtoneManager types TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4)
     * to labels for the toasts; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name;

        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * The time view is looked up once and cached; the call does nothing when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The manager takes the playlist through its static setter rather than the intent, so it is
     * set just before the SAVE request. A PLAYLIST_SAVED broadcast causes no action in the
     * receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TordaVik.Radio113953.PlaylistManager.action.SAVE",
                null, this, Radio113953_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME",
                "Radio113953_playlist.json");
        Radio113953_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The playlist's current index changes before the item lookup, so it moves even when the
     * adapter has no item there and nothing is played. When the screen is not bound, the play
     * intent is reused to bind, so the service is both started and bound. trackTitleView is
     * dropped, so updateNowPlayingUi writes the title for the new track.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio113953.this, audioService.getClass());
            intent.putExtra("com.TordaVik.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service holds this playlist. The title is taken from the service
        // only when trackTitleView is null, as onStop and playTrackAt arrange. A position of -1
        // shows 0:00. While the service plays, progressUpdater is scheduled one second ahead.
        if ((audioService == null) || !isPlaybackActive()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int duration = audioService.getPosition();
            setCurrentTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying() &&
                    (currentTimeView != null)) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Polls the service position once a second while it plays and stops scheduling itself once
     * playback stops. It posts on the seek bar when there is one and on the time view otherwise. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((Radio113953.this.audioService != null)) {
                if (Radio113953.this.seekBar != null) {
                    int currentTime = Radio113953.this.audioService.getPosition();
                    if (currentTime != -1) {
                        Radio113953.this.seekBar.setProgress(currentTime);
                        Radio113953.this.setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        Radio113953.this.seekBar.setProgress(currentTime);
                        Radio113953.this.setCurrentTimeText("0:00");
                    }
                    if (Radio113953.this.audioService.isPlaying()) {
                        Radio113953.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime = Radio113953.this.audioService.getPosition();
                    if (currentTime != -1) {
                        Radio113953.this.setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        Radio113953.this.setCurrentTimeText("0:00");
                    }
                    if (Radio113953.this.audioService.isPlaying()) {
                        Radio113953.this.currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The argument is a track uri. It counts as new when it is non-null and differs from
     * lastBadHtml, the last live-stream uri whose lookup came back empty, so such a stream is not
     * fetched again.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * True only with a cache service and a non-empty file name whose path from getFilePath exists
     * on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private void showToast(String toastText) {
        if ((toastText == null) || (toastText.length() <= 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * This may be called from a task callback, so the dialog work is posted to uiHandler. The task
     * and pending track are cleared first, so a rotation from here on does not restart the lookup.
     * After the dialog shows, an empty result for a live stream stores its uri in lastBadHtml,
     * which makes isNewHtml skip that stream next time.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (uiHandler == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Radio113953.this.removeDialog(GETTING_INFO_DIALOG_ID);
                fillTrackInfo(item, result);

                trackInfoScrollY = 0;
                showingTrackInfo = true;

                Radio113953.this.showDialog(TRACK_INFO_DIALOG_ID);

                if (item.type.isLiveStream() && ((result == null) || (result == TrackResult.empty()))) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    /*
     * Copy the track and stream details into the fields shown by the track info dialog.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        // Example: item title "Station" and song title "Live Set" give "Station", two line
        // separators, then "Live Set"; an empty song title leaves just "Station". The stream block
        // has five lines from format strings: status, current and unique listeners, peak, maximum
        // and bitrate. Artist, album and year are set empty, which hides their rows.
        String shoutcast;
        if ((result != null) && (result != TrackResult.empty())) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? ((item.title + eol + eol) + result.getSongTitle()) : item.title;
            // Any nonzero serverStatus counts as online.
            shoutcast = getString(result.serverStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + eol;
            shoutcast += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + eol;
            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
            shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Lower-cases the type name and appends "_event", giving "radio_event".
     */
    private static String analyticsEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it does not report into a destroyed activity, and the
        // service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Keys of the saved instance Bundle, read back in onCreate.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_RESUMED = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the activity-private preferences written by saveListPosition; restoreListScroll
     * reads listIndex.
     */
    private static final String LIST_INDEX_SETTING = "listIndex";
    private static final String PLAYER_STATE_SETTING = "playerState";
    private static final String CURRENT_TRACK_SETTING = "currentTrack";
    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    protected static final int GETTING_INFO_DIALOG_ID = 3;
    protected static final int TRACK_INFO_DIALOG_ID = 2;
    private static final String THEME_NAME = "material";
    /**
     * Request code for the write-settings screen, separate from the permission request codes 1 to
     * 3.
     */
    protected static final int CHANGE_SYSTEM_SETTINGS_REQUEST_CODE = 50;

    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Context menu group ids. The item id of each entry carries the row position, so the group
     * alone picks the action in onContextItemSelected.
     */
    private static final int PLAY_TRACK_GROUP = 14;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int PLAY_STREAM_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int CACHE_GROUP = 12;
    private static final int PLAY_CACHE_GROUP = 11;
    private static final int NOT_CACHE_GROUP = 13;
    private static final int DELETE_CACHE_GROUP = 19;
    private static final int REMOVE_FILE_GROUP = 18;

    /**
     * Track info state. pendingTrack is the item being looked up and trackInfoTask its running
     * task, and both are null when no lookup runs. lastBadHtml is volatile, so a write on one
     * thread is seen by reads on another.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /*
     * Hand the newly loaded playlist to the audio service, keeping the current
     * track and player state when the service is playing from the same playlist.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Keeps the service's current track across a reload. The callers have already stored
        // newPlaylist in playlist, so the equals check compares the service's list with the new
        // one. A service holding another playlist, where isSameAs is false, is left untouched.
        // Example: if index 4 of the service's list still holds its current item, index 4 becomes
        // current; otherwise indexOf and then indexOfUri locate that item, say at 6. An index not
        // valid in the new list leaves it unchanged.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();
            if (!servicePlaylist.equals((Object) playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int newPlaylistTrack = servicePlaylist.getCurrentIndex();
                if ((newPlaylistTrack == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(newPlaylistTrack),
                        audioService.getCurrentItem())) {
                    AudioItem lastTrack = audioService.getCurrentItem();
                    if (lastTrack != null) {
                        newPlaylistTrack = newPlaylist.indexOf(lastTrack);
                        if (newPlaylistTrack == -1) {
                            newPlaylistTrack = newPlaylist.indexOfUri(lastTrack.uri);
                        }
                    } else {
                        newPlaylistTrack = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newPlaylistTrack)) {
                    newPlaylist.setCurrentIndex(newPlaylistTrack);
                }
            }
            // The service's playback state is copied so the new list reports the same state before
            // the service takes it.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Runs off the main thread, walking the playlist and reconciling each cache entry with the
     * cache settings and the player. onPostExecute redraws the list on the main thread when
     * anything changed. The loop stops early once the task is cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio113953 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean wifiOnly = NetworkPolicy.isCacheEnabled();
                boolean autostartOnly = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean audioIsCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the state updates below run only when audioIsCurrentPlaylist holds.
                    AudioItem currentItem = audioIsCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A pinned entry stays pinned only while wifiOnly holds and its
                                // file exists. An unpinned DOWNLOADED entry becomes pinned under
                                // the same test, or drops back to NONE when the test fails, for
                                // example after the file was deleted.
                                if (cacheItem.pinned) {
                                    if (!(wifiOnly && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(key, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnly && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // QUEUED entries are queued again when autostartOnly holds. An
                                // entry still marked PLAYING or STREAMING that is not the
                                // service's current item is set to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autostartOnly && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING))
                                        && (!audioIsCurrentPlaylist || !itemIsCurrentItem)) {
                                    activity.audioCacheService.setState(key,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; a stopped player leaves the entry as
                            // set above.
                            if (audioIsCurrentPlaylist && itemIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinning pass runs, and the play states are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.pinned) {
                                if (!(wifiOnly && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(key, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiOnly && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(key, true);
                                } else {
                                    activity.audioCacheService.setState(key,
                                            CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object resultObj) {
            // The result is the Boolean from doInBackground. The adapter is redrawn only when the
            // task was not cancelled and something changed.
            Boolean modifiedObj = (Boolean) resultObj;

            if (!isCancelled() && modifiedObj && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
