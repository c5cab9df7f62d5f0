/*
 * Shows a fixed radio playlist in a RecyclerView and drives a separately bound AudioService that
 * does the actual playback. onCreate either builds the playlist directly from resource arrays or
 * asks the playlist manager service to load or expand it. onStart binds the audio service and
 * registers local broadcast receivers, and onStop saves the playlist, unbinds and unregisters. The
 * activity's playlist and the service's playlist are reconciled when the service connects and when
 * a loaded or expanded playlist is broadcast, so the list, the play/pause buttons, the title and
 * the elapsed time follow the service's track. Context menu entries set ringtones through a chain
 * of permission prompts, share, show track info fetched by background tasks, and manage the audio
 * cache.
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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * callback of its own AudioListAdapter; updateList passes this activity as the adapter's first
 * three constructor arguments.
 */
public class Radio121888 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

    //region Constants
    private static final int DIALOG_TRACKINFO = 2;
    /**
     * Ids for the two managed dialogs: 2 is the track info dialog and 3 is the indeterminate
     * progress shown while that info is fetched. onCreateDialog builds them, onPrepareDialog fills
     * them, and showDialog/removeDialog switch between them.
     */
    private static final int DIALOG_GETTINGTRACKINFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from 1 to 3, which serve as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Passed to applyThemeColor to mean "derive the icon color from the toolbar theme";
     * onToolbarSwatchReady also skips painting the controls background when it receives this
     * value.
     */
    private static final int INVALID_COLOR = -1;
    /**
     * Marks an unset station id and "no pending request" for pendingRingtoneType and
     * pendingTrackIndex.
     */
    private static final int INVALID_ID = -1;
    //endregion

    //region Fields
    // Activity fields
    private static boolean autoLoadEnabled = true;
    /**
     * Static, so one helper serves every instance of this activity; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
    /**
     * Filled from LabelUtils.getStationId in onCreate while still unset, and used for the share
     * fallback text.
     */
    int stationId = INVALID_ID;
    /**
     * Assigned in onCreate before any other method runs; its adapter is created on the first
     * updateList call and then reused, with only the playlist swapped.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the first visible row from activity preferences on each updateList and to
     * save it in onPause and before a refresh.
     */
    protected LinearLayoutManager layoutManager;
    // UI fields
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Records that a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is found. It is saved and
     * restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Null while there is no menu or no refresh action; startRefreshAnimation and
     * stopRefreshAnimation use it to swap the item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text on screen instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint for the play, pause and stop icons and the title and time text;
     * applyThemeColor overwrites it.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Background color of the music controls, taken from the toolbar swatch when one is reported.
     */
    private int toolbarColor;
    // Audio fields
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * uses it to decide whether to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice; onStop unbinds if either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Filled by cacheConnection when the cache service connects; when it is null, the cache
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHandle pendingLoader;
    /**
     * True on a fresh launch that did not come from a notification; consumed once, by updateList
     * or onServiceConnected, whichever first runs with both a playlist and a bound service.
     */
    private boolean autoPlayOnStart;
    /**
     * Gates for the ringtone, notification and alarm entries in the context menu, rechecked when a
     * selection arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gate for the context-menu share entry; shareInActionBar decides whether the options-menu
     * share item is pinned to the action bar or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * The activity's playlist; it may be swapped for the service's own instance when both describe
     * the same list, so that they share the current index and playback state.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * turns on manager loading, the refresh action and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    // Status fields
    private String statusText;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
     * saved across recreation, and checked by onPrepareDialog before it fills the view.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Remember a ringtone request across the asynchronous permission prompts and the
     * write-settings screen. Every exit path (grant, denial, cancel, result) resets both to
     * INVALID_ID.
     */
    private int pendingRingtoneType = INVALID_ID;
    private int pendingTrackIndex = INVALID_ID;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
     * none. It takes precedence over autoPlayOnStart and is cleared once acted on.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Vertical scroll of the track info dialog; captured in onSaveInstanceState and reapplied in
     * onPrepareDialog, and reset to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Content of the track info dialog, written by setTrackInfo and restored from the saved state;
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is saved as a parcelable, so a recreated activity
     * marks the info as pending and onCreate passes a zero max age to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose fetch returned no result; hasNewHtml returns false for it,
     * so asking again for the same stream shows the dialog without fetching. Volatile because it
     * is read by the fetch callbacks.
     */
    volatile String lastBadHtml;
    // BroadcastReceiver/Intent fields
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only while registered, so onStart registers a fresh one and onStop
     * unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    // Timer/Handler fields
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * posted runnables can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    // Service connection fields
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called once the audio service binds. It refreshes the now-playing display, resumes
        // blinking when the service is paused on this playlist, makes sure the service holds this
        // playlist or an equal one, and then performs the single pending auto-play, if any.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast relies on the binder being a ServiceBinder; the reference it holds may
            // produce null, which is why every following step checks audioService.
            Radio121888.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio121888.this.serviceBound = true;
            Playlist serviceList;

            // Runs before any playlist exchange so the buttons and time reflect what the service
            // is already doing.
            Radio121888.this.updateNowPlaying();

            if (Radio121888.this.audioService != null && Radio121888.this.isPlayingThisPlaylist() &&
                    Radio121888.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio121888.this.startBlinking();
            }

            if (Radio121888.this.playlist != null && Radio121888.this.audioService != null) {
                serviceList = Radio121888.this.audioService.getPlaylist();

                // The service has no list yet, so it is handed this activity's playlist with
                // auto-play off; nothing starts until playTrack or the play button sends a play
                // intent.
                if (serviceList == null || serviceList.size() == 0) {
                    Radio121888.this.audioService.setPlaylist(Radio121888.this.playlist);
                    Radio121888.this.audioService.playerType = 3;
                    Radio121888.this.audioService.setAutoPlay(false);
                } else if (Radio121888.this.playlist.isSameAs(serviceList)) {
                    Radio121888.this.playlist = serviceList;
                    Radio121888.this.audioService.playerType = 3;
                    Radio121888.this.audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) Radio121888.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Auto-play is allowed only when nothing would be interrupted: the service is
                // stopped, or it is paused on a different list. For example, a service paused on
                // this same list yields false, so reopening the screen doesn't restart the track.
                boolean mayAutoPlay = Radio121888.this.audioService.isStopped()
                        || (Radio121888.this.audioService.isPaused()
                        && !Radio121888.this.playlist.isSameAs(Radio121888.this.audioService.getPlaylist()));
                // A requested track wins over plain auto-play; both flags are cleared even when
                // mayAutoPlay is false, so auto-play happens at most once per launch.
                if (Radio121888.this.pendingAutoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Radio121888.this.playTrack(Radio121888.this.pendingAutoPlayTrack);
                    }
                    Radio121888.this.pendingAutoPlayTrack = -1;
                    Radio121888.this.autoPlayOnStart = false;
                } else if (Radio121888.this.autoPlayOnStart) {
                    if (mayAutoPlay) {
                        Radio121888.this.playTrack(0);
                    }
                    Radio121888.this.autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value, and onStop's unbind
        // still happens because bindRequested stays set.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio121888.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service and tells it which index file and playlist cache file to use
        // before any cache action reaches it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio121888.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio121888.this.cacheBound = true;
            Radio121888.this.cacheService.setIndexFile("audio_cache.dat");
            Radio121888.this.cacheService.setPlaylistCacheFileName("Radio121888_cache.dat");
        }

        // Drops the bound flag and the pending loader when the cache service goes away.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio121888.this.cacheBound = false;
            Radio121888.this.pendingLoader = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        // Each tick flips the time view between visible and invisible; starting from blinkVisible
        // false, the first tick hides the view and the next shows it.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while the service reports playing, so it ends by itself on pause or stop. A position of -1
     * means the service has none, and the time reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio121888.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated; setTimeText has just looked up
                // currentTimeView, which is also what the repost runs on.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio121888.this.progressUpdater, 1000L);
                }
            }
        }
    };
    //endregion

    //region Private Methods
    private String getListeningToText(AudioItem item) {
        // Builds the share text for an item. With a title, present fields follow in parentheses:
        // title "Song", artist "A", year "1999" gives "Song (A, 1999)", and a shareable URI is
        // appended after a space. Without a title the URI alone is used. The result is wrapped in
        // the listening_to string, or is "" when nothing is known so that callers fall back to the
        // station label.
        String text = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the fields that are present are joined with ", ", in the order artist,
                // album, year, so no leading or doubled comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty result stays "" rather than a formatted string around nothing; both share paths
        // test for length 0.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Handles a selection from a context menu.
     * @param requestedType The context menu selection.
     * @param trackIndex The track index to use.
     */
    private void requestStorageThenSet(int requestedType, int trackIndex) {
        // Runs after write-settings access is known to be available. The request type 1, 2 or 3
        // (ringtone, notification, alarm) doubles as the storage permission request code, so
        // onRequestPermissionsResult can tell which sound to set; the pending fields carry the
        // track index across that asynchronous step.
        pendingRingtoneType = requestedType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog sends OK to the permission request; Cancel, any other
                // button, or dismissing the dialog clears the pending request so a later result
                // can't act on stale values.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio121888.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = INVALID_ID;
                                        pendingTrackIndex = INVALID_ID;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = INVALID_ID;
                                pendingTrackIndex = INVALID_ID;
                            }
                        });
            } else {

                // no explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestedType);
            }
        } else {

            // Storage is already granted, so the sound is set at once and the pending request is
            // cleared.
            switch (requestedType) {

                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = INVALID_ID;
            pendingTrackIndex = INVALID_ID;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given max age
     * in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
     * playlistReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.TordaVik.Radio121888.PlaylistManager.action.LOAD", null, this,
                Radio121888_PlaylistManager.class);
        loadIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio121888_playlist.json");
        loadIntent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Prepares the show track info dialog.
     * @param item Audio item.
     * @param result Track result from the ShoutCast server.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Called by the info tasks' listeners and by the asset-open error path. The task fields
        // are cleared at once, and the dialog work is posted to the handler so it happens on the
        // main thread after the current callback returns.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so the next request
                    // rebuilds it and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTINGTRACKINFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    // A live stream that yields no or an empty result is recorded, so a repeat
                    // request for the same URI shows the dialog directly; requesting a different
                    // stream clears the effect by overwriting lastBadHtml.
                    if (item.type.isLiveStream() && (result == null || result == TrackResult.empty()) && hasNewHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackResult result) {
        // With a real result, the title becomes the item title, a blank line and the song title,
        // and the stream section lists server status, listener counts, peak, maximum and bitrate,
        // one per line. Otherwise only the item title is kept and the stream section is empty.
        // Artist, album and year are blanked here in each case, so onPrepareDialog hides those
        // rows.
        String text = "";

        // The empty result is compared by reference against TrackResult.empty().
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            text = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            text += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator;
            text += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
            text += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
            text += getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to both the activity's and the service's playlist, because they can be
        // separate instances, then persists it under PLAYLIST_MODE, which getShuffleMode reads
        // before anything else. commit writes synchronously. A null or empty message shows no
        // toast.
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

        SharedPreferences prefs = getAudioPreferences();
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Sets the repeat mode through the service and on the activity's playlist, persists it
        // under REPEAT_MODE, and shows the message when one is given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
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

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its "which" argument; back or
        // touching outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while the service is playing this
        // activity's playlist, play otherwise, including while the service plays a different list.
        boolean shouldBePause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldBePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldBePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a cache service or a file name; otherwise it checks the file at the path
        // the cache service reports.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean hasNewHtml(String url) {
        // False for a null URL and for the URL recorded as giving no result, which onPrepareDialog
        // reads as "skip the fetch".
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestWriteSettingsThenSet(final int requestedType, int trackIndex) {
        // Stores the pending request and asks the user to grant write-settings access. OK opens
        // the system screen for the package named in the URI with REQUEST_WRITE_SETTINGS, and
        // onActivityResult resumes with requestStorageThenSet; Cancel or dismissal clears the
        // pending request.
        pendingRingtoneType = requestedType;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.TordaVik"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = INVALID_ID;
                                pendingTrackIndex = INVALID_ID;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = INVALID_ID;
                        pendingTrackIndex = INVALID_ID;
                    }
                });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to the playlist field before calling, so the equals test
        // compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                // When the service holds a different instance that describes the same list, the
                // new list gets the service's current position. The service's index is kept if it
                // still points at the playing item; otherwise the item is searched by identity,
                // then by URI. For example, if the playing item moved from index 4 to 2, indexOf
                // returns 2 and that becomes current.
                if (!servicePlaylist.equals((Object) playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing a different list, so it is left untouched and
                        // keeps its own list.
                        return;
                    }
                    int newPosition = servicePlaylist.getCurrentIndex();

                    if (newPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        // Try to locate the correct item
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            newPosition = newPlaylist.indexOf(item);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }

                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // Copies the service's playback state so the rows and saveListPosition report the
                // real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list, or after the index carry-over; the new list
            // replaces the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored; otherwise the single reused toast has its text
        // replaced and is shown.
        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(Radio121888.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int accentColor) {
        // The parameter shadows the accentColor field. INVALID_COLOR means "take the primary color
        // of the toolbar theme"; if that theme attribute is missing, iconColor keeps its previous
        // value. The field accentColor then becomes the theme's secondary color relative to
        // iconColor, or iconColor itself. Play, pause and stop are tinted with SRC_IN and both
        // text views take iconColor.
        if (accentColor == INVALID_COLOR) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.iconColor = accentColor;
            }
        } else {
            this.iconColor = accentColor;
        }
        this.accentColor = iconColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for the ringtone type. Each failure ends with a long toast. On
        // success SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type, and reports back by broadcast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs a phone radio.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTimeText(String text) {
        // Looks the view up lazily, so it also works after onStop or before the first lookup.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        // Sets the current index first so that the list handed to the service already points at
        // the chosen track. The adapter supplies the item only to confirm the index exists;
        // without an item or a service nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent targets the service's own class with its play action and the track
            // index.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updateNowPlaying write the new track's
            // title.
            trackTitleView = null;

            // If not yet bound, binding with the same intent delivers onServiceConnected, which
            // refreshes the display; otherwise the display is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view isn't found, so the title survives for
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Gets the string that represents the given ringtone type.
     *
     * @param ringtoneType The ringtone type.
     * @return The string that represents the given ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Callers pass only the three RingtoneManager constants used by setRingtone and
        // onRequestPermissionsResult; any other value throws.
        int resourceId;
        switch (ringtoneType) {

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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resourceId);
    }

    private static String getEventPrefix() {
        // Lower-cases the activity type with the default locale and appends "_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Hands the manager a playlist shell built here, through its static setLoadedPlaylist,
        // then starts EXPAND with the resource array ids and the file to save to afterwards. The
        // manager reports PLAYLIST_EXPANDED or ERROR to playlistReceiver, which stops the spinner
        // started here.
        Intent expandIntent = new Intent("com.TordaVik.Radio121888.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio121888_PlaylistManager.class);
        // Set up expansion policy for this activity using a builder
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio121888/radio_playlist_20";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio121888_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio121888_track_files);
        expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio121888_track_titles);
        expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio121888_track_descriptions);
        expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio121888_track_types);
        expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio121888_playlist.json");
        expandIntent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation(); // PlaylistManagerReceiver will stop the refresh animation
    }

    private void updateList() {
        // Attaches the playlist to the list, restores the saved scroll row, and then performs the
        // one-time auto-play, using the same "stopped, or paused on another list" test as
        // onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio121888));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a playlist or a service both auto-play flags stay set, so onServiceConnected can
        // act on them later.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(pendingAutoPlayTrack);
                }
                // The requested track is cleared whether or not it played, and autoPlayOnStart is
                // cleared below as well.
                pendingAutoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                // Neither flag set: nothing to do, and the final reset is skipped.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shared preferences kept under a fixed name rather than the activity-scoped
        // getPreferences file used for the list position.
        return getSharedPreferences("com.TordaVik.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins; otherwise the playlist's mode, then the service's, then
        // SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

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

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, using 0 when none is fully visible, together with
            // the playlist's playback state and current index, in this activity's private
            // preferences.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Stops the blink timer and leaves the time visible, so a pause that ends mid-blink
        // doesn't leave the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and its playlist describes the same list as this
        // activity's; most service-driven UI updates are ignored otherwise.
        boolean matches = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return matches;
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings access to grant, so it counts as
        // available.
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
        return canWrite;
    }

    private void resetProgress() {
        // Zeroes the seek bar, looked up lazily, and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony; only a reported PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isExternalStorageMounted() {
        // Setting sounds needs external storage in the MEDIA_MOUNTED state; read-only or absent
        // storage returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshAnimation() {
        // Shows a progress bar in place of the refresh item, or defers it until
        // onCreateOptionsMenu finds the item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Restores the refresh item's icon and drops any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        // Starts the timer that drives the blink runnable.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateNowPlaying() {
        // Does nothing unless the service is playing this activity's playlist. The title is
        // written only when the cached title view is null, which is after playTrack or onStop
        // cleared it. The time comes from the service position, -1 showing "0:00", and the
        // progress updater starts in 1 s while playing.
        if (audioService != null && isPlayingThisPlaylist()) {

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

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager through its static slot and starts SAVE to the
        // JSON file; completion arrives as PLAYLIST_SAVED.
        Intent saveIntent = new Intent("com.TordaVik.Radio121888.PlaylistManager.action.SAVE", null, this,
                Radio121888_PlaylistManager.class);
        saveIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio121888_playlist.json");
        Radio121888_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }
    //endregion

    //region Overridden Methods
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices are ignored; otherwise the tapped row starts playing.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // The group id of each entry encodes the action (6 track info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share) and its item id carries the track index, which onContextItemSelected
        // decodes. The sound entries depend on the permission flags, and the ringtone entry also
        // on telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio121888_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted, the request continues to
        // the storage step; otherwise it is dropped. Other request codes go straight to super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != INVALID_ID && pendingTrackIndex != INVALID_ID) {
                    requestStorageThenSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = INVALID_ID;
                pendingTrackIndex = INVALID_ID;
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
        // Play hands the activity's playlist to the service and plays its current index, or 0
        // without a playlist. Previous and next go through the service only while it plays this
        // list; otherwise they move the playlist's own cursor and redraw the rows.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the effective mode from
            // getShuffleMode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a null or absent mode
            // treated as OFF; for example, ONE_TRACK becomes ALL_TRACKS.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index and the group id the action; an item id of -1 carries no
        // track and goes to super.
        int itemId = menuItem.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Track info only records the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_GETTINGTRACKINFO);
                }
            }
            return true;
        }

        // The three sound groups check their permission flag again, then go through write-settings
        // access first and storage permission second.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;

            // Shares the item's listening text, or the station label when the item has none.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            String text = getListeningToText(item);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, LabelUtils.getLabel(this, stationId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it when done. The play intent
            // becomes a PendingIntent with a fresh request code from RequestCodes.next(), so it is
            // not merged with earlier ones, and it carries a PendingIntent that reloads the saved
            // playlist. The download goes to the bound cache service, or to an intent when it
            // isn't bound.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.TordaVik.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio121888_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.TordaVik.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio121888_PlaylistManager.createLoadIntent(this, "Radio121888_playlist.json");
                        playIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download of a cacheable, non-live track, through the bound service or a
            // DOWNLOAD intent with auto-play off.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (group 17 below) act only when the chosen row is the service's
            // current track of this same list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Stops playback if the row is the current track, resets its cached progress to 0 when
            // the cache service is bound, and redraws the rows when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.resetItem(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.resetItem(playlist.getUri(itemId), 0);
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

            // Deletes the item's cached file, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.TordaVik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.TordaVik.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the controls stub is inflated before the buttons are looked up, the
        // RecyclerView and layout manager exist before updateList can run, and the saved state is
        // read before the playlist load, whose max age depends on it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio121888_activity_title);

        // Inflates the radio controls into the stub, keeping the stub's id; if inflation yields
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled while unset, so an existing station id is kept.
        if (stationId == INVALID_ID) {
            stationId = LabelUtils.getStationId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was recreated counts as pending track
            // info, even if the dialog itself wasn't showing.
            if (pendingTrackInfoItem != null) {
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The requested track is honoured only on a fresh start, so a rotation doesn't replay
            // it.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Plain auto-play also applies only to a fresh start that didn't come from a notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no second request is started; its
        // broadcast will deliver the playlist.
        if (!Radio121888_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio121888_track_types,
                    R.array.Radio121888_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved playlist with a max age of one day (86,400,000 ms), or zero
                // while track info is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built right away from the four resource arrays,
                // with shuffle from the preferences and repeat off, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio121888/radio_playlist_20";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio121888_track_files,
                        R.array.Radio121888_track_titles,
                        R.array.Radio121888_track_descriptions,
                        R.array.Radio121888_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // After a recreation these flags came from the saved state; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio121888_track_types,
                        R.array.Radio121888_track_files);
            }

            if (Radio121888_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust stream 3, the value of AudioManager.STREAM_MUSIC.
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Starts with theme-derived colors; onToolbarSwatchReady may repaint them later.
        applyThemeColor(INVALID_COLOR);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its fields. OK and cancel both clear showingTrackInfo.
        // Cancelling the progress dialog cancels the running task and removes the dialog so a
        // later request builds a new one.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTINGTRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTINGTRACKINFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar or removed, and the refresh item is kept only
        // when needRefreshAction is set. A spinner deferred by startRefreshAnimation is started
        // here once the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items fall through to super; the repeat items count as handled only when there
        // is a playlist.
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Share text comes from the service when it has a track: its now-playing text unless
            // it is the no-track string, plus the current item's shareable URI. Otherwise it comes
            // from the playlist's current item, and with nothing at all the station label is used.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, LabelUtils.getLabel(this, stationId))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle items leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll row and playback snapshot each time the activity leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section (title, artist, album, year, stream, description)
        // shows heading, rule and text when its string is non-empty and hides all three otherwise;
        // an empty title shows the no-title string. For the progress dialog, the fetch for
        // pendingTrackInfoItem starts here.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // earlier, scrollTo would have nothing to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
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
        } else if (id == DIALOG_GETTINGTRACKINFO) {
            // The kind of item picks the fetcher: live streams use HtmlFetchTask unless the URI is
            // recorded as giving no result, in which case the dialog shows at once with an empty
            // result; assets use AssetInfoTask; everything else uses UrlInfoTask. Each task's
            // listener ends in showTrackInfo.
            final AudioItem item = this.pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfo(TrackResult result) {
                        showTrackInfo(item, result);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when it is non-empty:
                        // folder "music" and URI "a.mp3" open "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }

                UrlInfoTask task = new UrlInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No item to fetch (for example after the request was cleared), so the progress dialog
            // is removed on the next loop pass.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTINGTRACKINFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are those set by requestStorageThenSet; on a grant the pending
        // track gets the matching sound. The pending fields are cleared afterwards in every case.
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
        pendingRingtoneType = INVALID_ID;
        pendingTrackIndex = INVALID_ID;
    }

    @Override
    protected void onRestart() {
        // When returning to the activity, an expanded playlist is expanded again, and a saved one
        // is reloaded with a one-day max age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio121888_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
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
        // Records that the instance is being retained for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate, including "LastBad7Html". The dialog scroll is
        // captured only while the info dialog is up.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    public void onStart() {
        // Binds with a START intent unless a bind is already requested or done, registers the
        // three receivers if they are not registered, and refreshes the now-playing display for a
        // service that was already bound.
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
            filter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
            filter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
            filter.addAction("com.TordaVik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TordaVik.Radio121888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds, unregisters every receiver, and drops cached views so the next
        // start looks them up again.
        super.onStop();
        stopBlinking();

        if (playlistExpandable && !Radio121888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A real background color repaints the controls; the foreground color then goes to
        // applyThemeColor, where INVALID_COLOR falls back to the theme.
        if (backgroundColor != INVALID_COLOR) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Private Classes
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TordaVik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the manager's broadcasts. LOADED and EXPANDED install the new playlist with
         * repeat off and the preferred shuffle mode, sync it to the service and redraw the list;
         * LOADED also saves it and refreshes the now-playing display, while EXPANDED stops the
         * spinner. NOT_LOADED starts an expansion, and an ERROR whose status is ERROR_EXPANDING
         * stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matches;

            if ("com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;

                // Computed before the field is replaced, so it asks whether the service was on the
                // old list or had none.
                matches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode loadRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadShuffleMode = getShuffleMode();

                if ((newPlaylist = Radio121888_PlaylistManager.getLoadedPlaylist()) != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();

                    // When the service was on the old list or had none, it is given the new
                    // instance even if syncServicePlaylist returned early.
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist;

                matches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode loadRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadShuffleMode = getShuffleMode();

                if ((newPlaylist = Radio121888_PlaylistManager.getLoadedPlaylist()) != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.TordaVik.Radio121888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TordaVik.Radio121888.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another list's playback doesn't touch this screen.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.TordaVik.extra.STATE");
                intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);

                switch (newState) {

                    // Preparing shows the new title, shows the pause button early and zeroes the
                    // progress.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and shows play; a real title is replaced by an empty
                    // one, while the no-track string is left as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the current row reflects the new
                // state.
                RecyclerView.Adapter adapter = Radio121888.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. A new text is blanked when the service
                // is stopped and a real title is showing, so a stopped player doesn't show a stale
                // title.
                String newText = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");

                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            } else if (!"com.TordaVik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.TordaVik.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message when one is given.
                String error = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list are read and updated; it must be set
         * before the task executes.
         */
        Radio121888 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and returns whether any cache state changed. Pinned items
            // lose the pin when caching is off or the file is gone; unpinned DOWNLOADED items are
            // pinned if the file exists, else reset to NONE. With a service, QUEUED items are
            // queued again when downloads are allowed, PLAYING or STREAMING items other than the
            // service's current one become STOPPED, and the current item takes its state from the
            // player.
            Playlist currentPlaylist = activity.playlist;
            boolean updateList = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = NetworkPolicy.isCacheEnabled();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item serves as the
                    // comparison, and the matches test below also keeps those items from counting
                    // as current.
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.contains(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                            if (cacheItem.pinned) {
                                if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(itemUri, false);
                                    updateList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(itemUri, true);
                                } else {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;

                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                updateList = true;
                            }
                        }

                        if (matches && isCurrent) {
                            CacheItem.CacheState cacheState;

                            if (activity.audioService.isPlaying()) {
                                cacheState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // cache state.
                                continue;
                            }
                            activity.cacheService.setState(itemUri, cacheState);
                            updateList = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and DOWNLOADED checks run; the
                    // play states are left unchanged.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;

                        if (activity.cacheService.contains(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                            if (cacheItem.pinned) {
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setPinned(itemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(itemUri, true);
                                } else {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            updateList = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Back on the main thread, the rows are redrawn only when something changed and the
            // task wasn't cancelled.
            Boolean update = (Boolean) result;

            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion
}
