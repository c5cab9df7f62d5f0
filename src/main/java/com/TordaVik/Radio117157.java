/*
 * Runs a radio screen that lists stations or tracks in a RecyclerView, plays the chosen entry
 * through a bound AudioService, and mirrors the service's playback state through local broadcasts.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved as a JSON file by Radio117157_PlaylistManager, whose results arrive at
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes each of these and saves the playlist, so the screen follows the service only while
 * started. The context menu leads to a track-info dialog fed by background metadata tasks, to
 * setting a ringtone after storage and write-settings permission, to sharing, and to download,
 * cancel and delete requests for AudioCacheService.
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

public class Radio117157 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    private static boolean startupFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent screen can
     * be reached from this activity.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected runs. With serviceBound it
     * stops onStart from binding twice, and it tells onStop that unbindService is needed even when
     * the connection has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * On connect this refreshes the controls and reconciles playlists. A service with no list or
     * an empty one adopts this activity's list. A service holding the same list supplies its own
     * instance, so the activity and the adapter share one object with the service. After that, any
     * pending auto-play request is honoured if the service is idle.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The lookup through serviceReference may yield null, which is why the steps below
            // test audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A service already paused on this playlist starts the blinking of the time text
            // again, since the blink is how the paused state shows on screen after the activity
            // comes back.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service takes this activity's list with auto-play turned off, so the
                // handover alone does not start sound; playback starts only through the auto-play
                // step below.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play may run only when the service is stopped, or is paused on a different
                // list. This is worked out after the reconciliation above, so a stopped service
                // that has just adopted this list still qualifies.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the launch intent takes priority over the generic pending
                // flag. Both are cleared whether or not playback started, so a later reconnect
                // cannot replay them. Example: autoPlayTrack 2 with a stopped service plays index
                // 2, then autoPlayTrack becomes -1 and autoPlayPending false.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without a specific track, a pending auto-play starts at the first entry,
                    // index 0.
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * True while the track-info dialog (id 2) should be on screen. It is saved with the instance
     * state so a recreated activity reloads fresh data, and the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingConfig;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Replaced by applyThemeColor, which onCreate calls, with the theme's primary colour or a
     * toolbar swatch colour.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * These three flags gate both the context-menu sound entries and their handlers in
     * onContextItemSelected; with their starting value false, neither the entries nor the actions
     * are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows the spinner once refreshMenuItem has been found, and
     * showRefreshAction clears the flag when it can act at once.
     */
    private boolean progressWhenReady;
    private TextView trackTitleView;
    /**
     * Last text put in the track title. It is kept even when no view is attached, saved across
     * recreation, and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item stays in the options menu; it is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean refreshNeeded;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Position requested through the AutoPlayTrack launch extra, or -1 for none. It is read only
     * on first creation and consumed by whichever of onServiceConnected and refreshPlaylistView
     * first finds both playlist and service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a first creation not opened from the notification; asks to start at index 0 when no
     * specific track was requested.
     */
    private boolean autoPlayPending;
    /**
     * Sound action waiting for a permission result: 1 ringtone, 2 notification, 3 alarm. With
     * pendingTrackId it survives the trip to the system permission dialog or the write-settings
     * screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackId = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TrackCacheTask cacheTask;
    /**
     * On connect, reads the cache service out of the binder and points it at its index file and
     * this screen's playlist cache file. The names must stay the same between runs for earlier
     * cache records to be found.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Radio117157_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Disconnecting also drops pendingTrackInfo along with the bound flag.
            pendingTrackInfo = null;
        }
    };
    /**
     * Stream URI whose metadata fetch last produced nothing usable; isNewHtml compares against it
     * so that stream is not fetched again. volatile makes a write from any thread visible to later
     * reads.
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Whether the playlist comes from Radio117157_PlaylistManager rather than being built at once
     * from resources. It decides loading in onCreate, syncing in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible. It runs while playback
     * is paused; each place that stops it also sets the view visible again, so the time is not
     * left hidden.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so posts from background task callbacks run on
     * the UI thread where dialogs and views can be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is parcelled into the saved
     * state, so a fetch interrupted by recreation is treated as track info in progress on the next
     * onCreate.
     */
    AudioItem pendingTrackItem;
    private AdHandle pendingTrackInfo;
    private int displayRotation = -1;
    /**
     * Content of the track-info dialog, set before showDialog(2) and read in onPrepareDialog. All
     * of these are saved and restored so the dialog text survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    /**
     * Refreshes the time text, and the seek bar when one exists, from the service's position. It
     * reschedules itself every 1000 ms only while the service reports playing, so it ends by
     * itself after pause or stop. A position of -1 shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * -1 until onCreate looks up the station id; the share handlers use its label as the fallback
     * text when nothing else is known about the track.
     */
    int stationId = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Example: title "Song", album "LP", no artist, year "1999" gives "Song (LP, 1999)". With a
     * shareable item URL, the URL is appended after a space. Without a title, only the URL is
     * used. A non-empty text passes through R.string.listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        // Starts empty and stays empty for a null item or one with neither title nor URI, which
        // the final step turns into an empty result.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Extras follow the title in parentheses in a fixed order, album, artist, year,
                // joined by comma and space. Example: no album, artist "X" and year "2001" gives
                // "Title (X, 2001)"; with no extras at all, just the title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) nowPlayingText += ", " + artist;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                // The untitled fallback uses the raw URI without asking hasShareableUri.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // An empty text is returned as an empty string, not wrapped in listening_to, so callers
        // can test length() and pick their own fallback, as both share handlers do.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Records the action and position, then either asks for WRITE_EXTERNAL_STORAGE and returns,
     * leaving the pending fields for onRequestPermissionsResult, or, when already granted, runs
     * the sound action at once and clears them. The request code given to the system is the action
     * number, which is how the result callback knows which sound type to set.
     */
    private void requestStorageAndSet(int requestCode, int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackId = trackId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request goes out only after the user
            // confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, equal to requestCode
                                        // because it was just recorded above.
                                        ActivityCompat.requestPermissions(
                                                Radio117157.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button, or any other button, abandons the
                                    // request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackId = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: ask the system directly with the action number as request
                // code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
            // Returning keeps the pending fields for the permission callback; the clearing at the
            // end of the method would lose the track if it ran here.
            return;
        } else {
            // Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code sets
            // nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackId, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    /**
     * Asks the playlist manager service to load Radio117157_playlist.json, passing a maximum age
     * for the saved copy. onCreate passes 0 when track info is involved and 86400000, one day,
     * otherwise. The outcome arrives later as a PlaylistManagerReceiver broadcast, not as a return
     * value.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.TordaVik.Radio117157.PlaylistManager.action.LOAD",
                null,
                this,
                Radio117157_PlaylistManager.class
        );
        intent.putExtra(
                "com.TordaVik.PlaylistManager.extra.FILENAME",
                "Radio117157_playlist.json"
        );
        intent.putExtra(
                "com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs
        );
        startService(intent);
    }

    /**
     * Finishes a stream metadata lookup. The loader state is cleared at once; the UI work is
     * posted to the main thread, where the progress dialog is closed, the trackInfo fields are
     * filled and dialog 2 is opened. Artist, album and year are set empty so values from an
     * earlier file lookup do not show with stream data.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title;
                    String description;
                    String shoutcast;
                    String newline = System.getProperty("line.separator");
                    // Comparing by reference with TrackResult.empty() marks the no-data case,
                    // which matches the callers that pass empty() when nothing was found.
                    if (result != null && result != TrackResult.empty()) {
                        description = result.getSongTitle();
                        // Example: item title "Jazz" and song title "Blue" give "Jazz", a blank
                        // line, then "Blue"; an empty song title leaves just "Jazz".
                        if (description.length() > 0)
                            title = item.title + newline + newline + description;
                        else
                            title = item.title;
                        // Shoutcast text is five lines joined by the system line separator:
                        // status, current and unique listeners, peak, max and bitrate. A
                        // non-zero status reads as online.
                        String statusLine = getString(result.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentLine = getString(
                                R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners),
                                Integer.valueOf(result.uniqueListeners));
                        String peakLine = getString(
                                R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
                        String maxLine = getString(
                                R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
                        String bitrateLine = getString(
                                R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                        shoutcast = statusLine + newline +
                                currentLine + newline + peakLine + newline + maxLine +
                                newline +
                                bitrateLine;
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the stream.
                    trackInfoDescription = item.description;
                    // New content opens scrolled to the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * separate object, then stores it under PLAYLIST_MODE so getShuffleMode gives it to lists
     * built or loaded later. A null or empty message suppresses the toast, as the options-menu
     * path does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        final Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously; its boolean result is ignored.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through its own setRepeatMode
     * instead of editing its list. The choice is stored under REPEAT_MODE, while the playlist
     * receiver still gives each loaded or expanded list repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal by back press or outside touch, so callers can clear
     * pending state whichever way the dialog closes.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows one of play and pause. Playing counts only when the service is on this activity's
     * playlist, so the play button appears while the service plays something else. Example:
     * isPlaying true with a different service list shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        // Buttons are looked up lazily because this can run from a broadcast before onCreate's
        // lookup has found them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URI other than the one last marked as lacking stream metadata; while
     * lastBadHtml is null every non-null URI passes.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds this activity's playlist object there is nothing
                // to line up; only the playback state is copied below.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A service busy with an unrelated list is left alone; the early return also
                    // skips setPlaylist at the end.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only when it points at the item the
                    // service is actually on. Otherwise the current item is searched in the new
                    // list, first with indexOf and then by URI. Example: old index -1 with the
                    // current item at position 2 of the new list gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1 when nothing
                    // matched, leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state, so both report the same
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (!playlist.isValidIndex(position)))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio as well as the flag; notification and alarm
        // entries do not.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1,
                    position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2,
                    position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3,
                    position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4,
                    position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio117157_activity_title);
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
        // Delegates to the shared NavigationHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackId != -1)) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        }
        // Every result, including code 50, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    // Without a playlist the index sent is 0.
                    int trackIndex = (playlist != null) ?
                            playlist.getCurrentIndex() :
                            0;
                    intent.putExtra(
                            "com.TordaVik.extra.TRACK_INDEX",
                            trackIndex
                    );
                    intent.putExtra(
                            "com.TordaVik.extra.PLAYER_TYPE",
                            3
                    );
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (viewId == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                } else {
                    if (viewId == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    } else {
                        if (viewId == R.id.prev) {
                            // isPlayingCurrentPlaylist also guarantees audioService is non-null
                            // before its action names are read.
                            if (isPlayingCurrentPlaylist()) {
                                Intent intent = new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    // The local cursor moves and the rows redraw to mark it;
                                    // nothing is sent to the service.
                                    playlist.previous();
                                    RecyclerView.Adapter adapter =
                                            recyclerView.getAdapter();
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (viewId == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    Intent intent = new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter =
                                                recyclerView.getAdapter();
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(
                                                this,
                                                R.string.error_no_playlist,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (viewId == R.id.indicator_shuffle) {
                                    // Shuffle toggles: SEQUENTIAL turns it on, and any other mode
                                    // turns it off to SEQUENTIAL.
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (viewId == R.id.indicator_repeat) {
                                        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
                                        // OFF again; no playlist or a null mode counts as OFF.
                                        Playlist.RepeatMode currentMode =
                                                (playlist != null && playlist.repeatMode != null) ?
                                                        playlist.repeatMode :
                                                        Playlist.RepeatMode.OFF;
                                        switch (currentMode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off));
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int mode = item.getGroupId();
            switch (mode) {
                // Info is fetched by showing progress dialog 3; its onPrepareDialog starts the
                // task for pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 1:
                    // Without WRITE_SETTINGS, which API 23 and later grant at runtime, the
                    // settings screen is requested first; the storage check then follows from
                    // onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStorageAndSet(1, position);
                        else
                            requestWriteSettingsAndSet(1, position);
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStorageAndSet(2, position);
                        else
                            requestWriteSettingsAndSet(2, position);
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStorageAndSet(3, position);
                        else
                            requestWriteSettingsAndSet(3, position);
                    }
                    return true;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = formatNowPlaying(audioItem);
                                // The fallback text names the station when the item gives neither
                                // title nor URI.
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to,
                                            LabelUtils.getLabel(this, stationId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Group 11 downloads the item and plays it when done. Live streams and
                        // items that are not cacheable are skipped. The play intent carries the
                        // index, player type, playlist id, manager prefix, an optional title and a
                        // second PendingIntent that reloads the playlist file.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code each time matters because PendingIntent
                            // matching ignores extras; with flags 0, a reused code would return an
                            // earlier intent still carrying an earlier track index.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.TordaVik.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio117157_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.TordaVik.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio117157_PlaylistManager.createLoadIntent(this,
                                    "Radio117157_playlist.json");
                            playIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request goes as a DOWNLOAD intent with AUTOPLAY true
                                // and the pending play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.TordaVik.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "com.TordaVik.extra.FROM_URI",
                                            audioItem.uri
                                    );
                                    intent.putExtra(
                                            "com.TordaVik.extra.AUTOPLAY",
                                            true
                                    );
                                    intent.putExtra(
                                            "com.TordaVik.extra.AUTOPLAY_INTENT",
                                            playPendingIntent
                                    );
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Group 12 queues a download without playback, sending AUTOPLAY false when
                        // the service is not bound.
                        if ((audioItem != null) && (audioItem.isCacheable())) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.TordaVik.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "com.TordaVik.extra.FROM_URI",
                                            audioItem.uri
                                    );
                                    intent.putExtra(
                                            "com.TordaVik.extra.AUTOPLAY",
                                            false
                                    );
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                case 13:
                    // Group 13 cancels a download only through a bound cache service; unlike the
                    // other cache groups it has no intent path.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                // Groups 14 and 15 both play the selected position.
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (audioService != null) {
                        // Pause is sent only when the entry is the service's current track on this
                        // same list, so pausing a row cannot pause another track.
                        if (playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null) {
                        if (playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    return true;
                case 18:
                    // Group 18 resets the item's cache record with 0. If the item is the service's
                    // current track, playback is stopped first. The rows redraw whenever something
                    // was done, including stopping the current track with no cache service bound.
                    boolean startCaching = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentList = playlist.isSameAs(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrentList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.resetItem(playlist.getUri(position), 0);
                            startCaching = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.resetItem(playlist.getUri(position), 0);
                            startCaching = true;
                        }
                        if (startCaching) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Group 19 deletes through the bound cache service, or through a
                                // DELETE intent when none is bound.
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.TordaVik.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.TordaVik.extra.FROM_URI",
                                        audioItem.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    return true;
            }
            // Groups not listed above fall through to the superclass.
            return super.onContextItemSelected(item);
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio117157_activity_title);

        // The controls stub is replaced by radio_controls; NO_ID leaves the inflated root with its
        // own layout id instead of one taken from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and each sends clicks to onClick.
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

        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1)
            stationId = LabelUtils.getStationId(this);

        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            // Both the dialog flag and a parcelled pending item count as track info in progress;
            // either makes the load below ask for a maximum age of 0.
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo"
            );
            if (pendingTrackItem != null) restoredTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Extras apply only to a first creation so recreation cannot replay the launch
            // request. Example: extra AutoPlayTrack 3 plays index 3 once both the service and the
            // playlist are ready, through whichever of the two callbacks finds the other present.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the notification suppresses the default start at index 0.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // The manager is idle, so this activity decides between loading a saved expandable list
        // and building a fixed one.
        if (!Radio117157_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio117157_track_types,
                    R.array.Radio117157_track_files
            );
            if (playlistExpandable) {
                // An expandable list gets the refresh menu item, which lets the user expand it
                // again.
                refreshNeeded = true;
                if (showingTrackInfo || restoredTrackInfo)
                    loadPlaylist(0L);
                else
                    loadPlaylist(86400000L);
            } else {
                // A fixed list is built from the four resource arrays with automatic expansion,
                // the stored shuffle mode, repeat OFF and the class name as id, then shown at
                // once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name = "Radio117157/radio_playlist_13";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Radio117157_track_files,
                        R.array.Radio117157_track_titles,
                        R.array.Radio117157_track_descriptions,
                        R.array.Radio117157_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start still works out expandability; after
            // recreation the flags restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio117157_track_types,
                        R.array.Radio117157_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the spinner, or queues it until the menu exists.
            if (Radio117157_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        WindowManager win =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = win.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 asks applyThemeColor for the theme's own colours; a toolbar swatch may replace them
        // later.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog = dialog2;
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds a new one and prepares it again; with no task
                        // running the cancel just closes the dialog.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned as an always-visible action with its icon, or removed from the menu when
        // sharing is hidden.
        if (shareMenuVisible) {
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
        // The refresh item stays only for expandable lists; a spinner requested before the menu
        // existed is shown now that refreshMenuItem is known.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        } else {
            // Clearing the reference makes showRefreshAction only record the wish while no refresh
            // item exists.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so its callback does not post dialogs for a
        // destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so only cases that set it false reach the superclass. The shuffle cases
        // apply the mode and then also pass the item to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            // This entry shows a toast saying there is no current track and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                break;
            case R.id.refresh:
                // The list position is saved before the refresh replaces the list, so
                // refreshPlaylistView can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and then adds the current item's shareable URI. Without a service
                // track it uses the local list's current item, and finally the station label.
                // Example: service text "Song" with shareable URI u gives listening_to("Song"), a
                // space, then u.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) message += " ";
                        message += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = formatNowPlaying(audioItem);
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            LabelUtils.getLabel(this, stationId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            // Unlike the indicator button, these menu entries set the mode without a toast.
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
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on each pause, so restoreListPosition
        // finds them on the next start.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the flag says the dialog should be showing.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = (trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Posted so it runs after layout, once the scroll view has measured
                            // its content; an earlier scroll would be clamped to the empty content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // Copied to a final local so the listeners keep this item even if the field is
                // cleared or replaced later.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            HtmlFetchTask.Listener shoutcastListener = new HtmlFetchTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackResult result) {
                                    // Remember streams without usable metadata so they are not queried again.
                                    if (result == null || result == TrackResult.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            // Returning leaves the progress dialog up until showTrackInfo removes
                            // it from the callback.
                            HtmlFetchTask loader = new HtmlFetchTask(shoutcastListener);
                            trackInfoLoader = loader;
                            loader.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream known to lack metadata skips the network call and shows just
                        // the item title.
                        showTrackInfo(item, TrackResult.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    // Results from file tags: an empty tag title falls back to the playlist title,
                    // and the Shoutcast block is left empty.
                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album,
                                             final String artist, final String year) {
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = (title != null && title.length() > 0) ?
                                                title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(metadataListener);
                        trackInfoLoader = assetLoader;
                        try {
                            String fileName = item.uri;
                            // Assets inside a playlist folder are opened as folder, slash, name; a
                            // null or empty folder means the asset root. Example: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlInfoTask urlLoader = new UrlInfoTask(metadataListener);
                    trackInfoLoader = urlLoader;
                    urlLoader.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, for example after a restore without one, the progress
                // dialog is only closed, posted so the removal runs after this preparation
                // returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio117157_PlaylistManager.readStatus(this);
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
        // Marks that a configuration change is keeping state; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before the call, so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.TordaVik.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            startIntent.putExtra(
                    "com.TordaVik.extra.PLAYER_TYPE",
                    3
            );
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.TordaVik.broadcast.STATE_CHANGED"
            );
            audioServiceFilter.addAction(
                    "com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            audioServiceFilter.addAction(
                    "com.TordaVik.broadcast.POSITION_CHANGED"
            );
            audioServiceFilter.addAction(
                    "com.TordaVik.broadcast.TRACK_CHANGED"
            );
            audioServiceFilter.addAction(
                    "com.TordaVik.broadcast.ERROR"
            );
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.TordaVik.SetRingtoneService.RINGTONE_SET"
            );
            setRingtoneFilter.addAction(
                    "com.TordaVik.SetRingtoneService.ERROR"
            );
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Each manager outcome is listened for: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.TordaVik.Radio117157.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            playlistFilter.addAction(
                    "com.TordaVik.Radio117157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            playlistFilter.addAction(
                    "com.TordaVik.Radio117157.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            playlistFilter.addAction(
                    "com.TordaVik.Radio117157.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            playlistFilter.addAction(
                    "com.TordaVik.Radio117157.PlaylistManager.broadcast.ERROR"
            );
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Redraws the controls in case the service is already bound from an earlier start.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (playlistExpandable &&
                !Radio117157_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is unbound too, because bindRequested is set before the connection
        // arrives.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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

        // Dropping trackTitleView makes updateNowPlayingUi write the title again on the next
        // start, since it only does so while that reference is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        // A body colour of -1 means no swatch; otherwise the controls bar takes it. The title
        // colour goes to applyThemeColor, where -1 again means the theme's default.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands the manager an expander configuration with the same name, modes and id as onCreate's
     * fixed list, then asks the manager service to expand it from the four resource arrays and
     * save the result to the JSON file. The spinner stays until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.TordaVik.Radio117157.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio117157_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Radio117157/radio_playlist_13";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The configuration goes through the manager's static current-playlist slot; the intent
        // carries only resource ids and flags.
        Radio117157_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.TordaVik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio117157_track_files
        );
        intent.putExtra(
                "com.TordaVik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio117157_track_titles
        );
        intent.putExtra(
                "com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio117157_track_descriptions
        );
        intent.putExtra(
                "com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio117157_track_types
        );
        intent.putExtra(
                "com.TordaVik.PlaylistManager.extra.FILENAME",
                "Radio117157_playlist.json"
        );
        intent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and swaps the playlist in on later ones, restores
        // the saved scroll position, then applies a pending auto-play once both a playlist and a
        // service exist. Without a connected service the request stays pending for
        // onServiceConnected.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio117157
            );
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a different
                // playlist. Any other state leaves the user's current playback alone, but the
                // pending request is still consumed.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isMatchingPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The same rule applies to the default start at index 0.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isMatchingPlaylist))
                    playTrack(0);

            } else {
                // With nothing pending, the return skips clearing autoPlayPending, which is
                // already false.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist cursor first, then looks the item up through the adapter; an unknown
     * position returns with the cursor already moved. With a service, it hands over the playlist
     * and sends a PLAY intent with the index. If the binding is gone, the same intent is used to
     * bind again; otherwise the controls update at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.TordaVik.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the reference lets updateNowPlayingUi write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Shared preferences in private mode (0) holding the shuffle and repeat choices under
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.TordaVik.AudioActivity", 0);
    }

    /**
     * Order of sources: stored preference, then the local playlist, then the service, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        String savedMode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * True when the service exists and holds a list that isSameAs this one; it does not look at
     * whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reads this activity's own preferences, not the shared audio file; 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            SharedPreferences settings;
            SharedPreferences.Editor editor;
            int index;
            // Stores the first fully visible row, or 0 when none is fully visible, along with the
            // list's playback state and current index.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            settings = getPreferences(0);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so the check is treated as passed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for the package with
     * request code 50, which onActivityResult handles. Cancel or the negative button drops the
     * pending action.
     */
    private void requestWriteSettingsAndSet(final int requestCode,
                                            final int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackId = trackId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.TordaVik"));
                                startActivityForResult(intent,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                    }
                }
        );
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means there is
     * no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (telephony != null &&
                telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media report a different state and fail the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
        return isMounted;
    }

    /**
     * Puts a progress bar in the refresh item's action slot; without the item yet, it records the
     * wish in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the item's normal look and drops any queued wish to show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only while the service holds this activity's playlist. The title is written only when
     * trackTitleView is null, that is after a start or a new track. The time is set, as 0:00
     * without a track or at position -1, progressRunnable is scheduled while playing, and the play
     * and pause buttons are updated.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressRunnable, 1000);
        } else {
            setCurrentTimeText("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * The playlist goes through the manager's static current-playlist slot before the SAVE intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.TordaVik.Radio117157.PlaylistManager.action.SAVE",
                null,
                this,
                Radio117157_PlaylistManager.class
        );
        intent.putExtra(
                "com.TordaVik.PlaylistManager.extra.FILENAME",
                "Radio117157_playlist.json"
        );
        Radio117157_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Null and empty messages are ignored; otherwise the single reused Toast takes the new text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A titleColor of -1 reads the primary colour from the toolbar theme attribute and keeps the
     * previous value if that attribute is absent. The accent is then derived from it through the
     * same theme. The primary colour tints the play, pause and stop icons and colours the title
     * and time texts.
     */
    private void applyThemeColor(int titleColor) {
        if (titleColor == -1) {
            int attributeId = ThemeUtils.resolveThemeAttr(
                    this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, attributeId);
                primaryColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            primaryColor = titleColor;
        }
        accentColor = primaryColor;
        int attributeId = ThemeUtils.resolveThemeAttr(
                this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, attributeId);
            accentColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null)
            statusText.setTextColor(primaryColor);
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(primaryColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * statusText is updated even when no view is found, so the text is still saved and restored
     * across recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and there is telephony for the ringtone type. Each failure
     * shows a toast, naming the sound type where it applies. Passing items go to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(position) ?
                playlist.getItem(position) :
                null;
        if (audioItem == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        } else {
            if (!hasTelephony() &&
                    (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            Intent intent = new Intent(
                    this,
                    SetRingtoneService.class
            );
            intent.putExtra(
                    "com.TordaVik.SetRingtoneService.AUDIO_ITEM",
                    audioItem
            );
            intent.putExtra(
                    "com.TordaVik.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder
            );
            intent.putExtra(
                    "com.TordaVik.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType
            );
            startService(intent);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getTypeLabel(int type) {
        int typeLabelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeLabelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeLabel = getString(typeLabelId);
        return typeLabel;
    }

    /**
     * Handles manager results. LOADED and EXPANDED adopt the manager's current list with repeat
     * OFF and the stored shuffle mode, line the service up with it and refresh the rows; LOADED
     * also saves it and redraws the controls. NOT_LOADED falls back to expanding from resources,
     * and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TordaVik.Radio117157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service follows the new list only if it
                // had none or was already on the old one.
                boolean shouldSyncWithPlayer = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist))
                        shouldSyncWithPlayer = true;
                }
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist loadedPlaylist =
                        Radio117157_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving right after a load writes back the list with the shuffle and repeat
                    // modes applied above.
                    savePlaylist();
                    if (shouldSyncWithPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A service already paused on this list starts the blink again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.TordaVik.Radio117157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file leads to a new expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.TordaVik.Radio117157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSyncWithPlayer = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist))
                        shouldSyncWithPlayer = true;
                }
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist expandedPlaylist = Radio117157_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (shouldSyncWithPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager has no playlist to hand back.
                hideRefreshAction();
            } else if ("com.TordaVik.Radio117157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TordaVik.Radio117157.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TordaVik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts and ignores all of them while the service
     * is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.TordaVik.extra.STATE");
                intent.getIntExtra(
                        "com.TordaVik.extra.PLAYER_TYPE",
                        0
                );
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                // Playing refreshes the controls and stops the blink; Paused starts it; Stopped
                // and Preparing stop it and reset the time to 0:00, Stopped also clearing the seek
                // bar.
                switch (state) {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track text.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The rows redraw after each state change so the current entry shows its new
                // state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.TordaVik.extra.SEEK_POSITION", 0);
                    // Broadcast positions are shown directly; a missing extra counts as 0.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.TordaVik.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.TordaVik.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. A non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, which
                // matches the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState mode =
                                audioService.getState();
                        if ((mode == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.TordaVik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TordaVik.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.TordaVik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A service error message takes the title's place.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that squares cache records with files and playback. Pins
     * stay only for existing files while auto caching is enabled; DOWNLOADED records are pinned or
     * reset to NONE; QUEUED records are queued again when downloads are allowed. PLAYING or
     * STREAMING records become STOPPED except for the service's current track, which gets PLAYING,
     * STREAMING or PAUSED. The result says whether anything changed.
     */
    final class TrackCacheTask extends AsyncTask {

        /**
         * doInBackground reads this activity's playlist and services from the worker thread.
         */
        Radio117157 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                boolean autoCacheEnabled = NetworkPolicy.isCacheEnabled();
                boolean downloadQueueEnabled = NetworkPolicy.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isCurrentList =
                            radio.playlist.isSameAs(
                                    radio.audioService.getPlaylist()
                            );
                    // With another list playing, isCurrent is also gated by isCurrentList, so no
                    // row is treated as the service's current track.
                    AudioItem audioItem = isCurrentList ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = radio.playlist.size();
                    // Each step checks isCancelled, so cancelling from onStop ends the pass at the
                    // next item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent =
                                    item.isSameAs(audioItem);
                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cacheItem =
                                        radio.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // A pin is kept only when auto caching is enabled and the
                                    // named file exists; otherwise the pin is removed.
                                    boolean keepPinned = false;
                                    if (autoCacheEnabled) {
                                        keepPinned = (radio.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                new File(radio.audioCacheService.getFilePath(
                                                        cacheItem.fileName
                                                )).exists();
                                    }
                                    if (!keepPinned) {
                                        radio.audioCacheService.setPinned(
                                                url,
                                                false
                                        );
                                        result = true;
                                    }
                                } else {
                                    // A downloaded record becomes pinned when auto caching is on
                                    // and its file exists, and is reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoCacheEnabled) {
                                            boolean isFileValid =
                                                    (radio.audioCacheService != null) &&
                                                            (cacheItem.fileName != null) &&
                                                            (cacheItem.fileName.length() > 0) &&
                                                            new File(radio.audioCacheService.getFilePath(
                                                                    cacheItem.fileName
                                                            )).exists();
                                            if (isFileValid)
                                                radio.audioCacheService.setPinned(url, true);
                                            else
                                                radio.audioCacheService.setState(
                                                        url,
                                                        CacheItem.CacheState.NONE
                                                );
                                        } else {
                                            radio.audioCacheService.setState(
                                                    url,
                                                    CacheItem.CacheState.NONE
                                            );
                                        }
                                        result = true;
                                    }
                                }
                                // cacheState comes from the record read at the start of this item.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadQueueEnabled &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        radio.audioCacheService.queueDownload(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentList || !isCurrent) {
                                        radio.audioCacheService.setState(
                                                url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and nothing changes in other
                            // states.
                            if (isCurrentList && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    boolean isStreaming =
                                            radio.audioService.isStreaming();
                                    radio.audioCacheService.setState(
                                            url,
                                            (isStreaming ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING)
                                    );
                                    result = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(
                                            url,
                                            CacheItem.CacheState.PAUSED
                                    );
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded checks run; no playback states
                    // are touched.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cacheItem =
                                        radio.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean keepPinned = false;
                                    if (autoCacheEnabled) {
                                        keepPinned = (radio.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                new File(radio.audioCacheService.getFilePath(
                                                        cacheItem.fileName
                                                )).exists();
                                    }
                                    if (!keepPinned) {
                                        radio.audioCacheService.setPinned(
                                                url,
                                                false
                                        );
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoCacheEnabled) {
                                            boolean isFileValid =
                                                    (radio.audioCacheService != null) &&
                                                            (cacheItem.fileName != null) &&
                                                            (cacheItem.fileName.length() > 0) &&
                                                            new File(radio.audioCacheService.getFilePath(
                                                                    cacheItem.fileName
                                                            )).exists();
                                            if (isFileValid)
                                                radio.audioCacheService.setPinned(url, true);
                                            else
                                                radio.audioCacheService.setState(
                                                        url,
                                                        CacheItem.CacheState.NONE
                                                );
                                        } else {
                                            radio.audioCacheService.setState(
                                                    url,
                                                    CacheItem.CacheState.NONE
                                            );
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultValue) {
            // Unboxes the Boolean from doInBackground and redraws the rows only when something
            // changed and the task was not cancelled.
            boolean result = (Boolean) resultValue;
            if (!isCancelled() && result) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            radio.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
