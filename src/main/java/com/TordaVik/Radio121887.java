/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and keeps that
 * list in step with a bound AudioService that does the playback. The playlist is either built at
 * once from resource arrays or requested from Radio121887_PlaylistManager, which answers by local
 * broadcast; PlaylistManagerReceiver then installs the result, saves it and hands it to the
 * service. The playlist and audioService fields are shared by the service connection, the
 * receivers and the click handlers, and most of them act only when isPlayingThisPlaylist holds.
 * onStart binds the service and registers the receivers, and onStop releases both. Setting a track
 * as a ringtone, notification or alarm sound passes through write-settings and storage permission
 * steps before SetRingtoneService is started.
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
 * The activity is its own click listener for the control buttons and the row click and
 * context-menu callback target for AudioListAdapter, so one object handles both playback buttons
 * and per-row actions.
 */
public class Radio121887 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

    /**
     * Receives the audio service's local broadcasts while the activity is started; it is
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless the service's playlist isSameAs this activity's
            // playlist, so playback of some other playlist in the same service never changes these
            // controls.
            String action = intent.getAction();

            // Do something only if our playlist is current in the service
            if (isPlayingThisPlaylist()) {
                // The state travels as an enum constant name; PlaybackState.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException if the
                // extra is missing.
                if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.TordaVik.extra.STATE");
                    intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);

                    // Handle state change
                    switch (AudioService.PlaybackState.valueOf(stateValue)) {
                        // A track is starting: take the title from the service, show the pause
                        // button, end any pause blinking and reset the time display to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Blinking may have left the time view INVISIBLE, so it is forced
                            // visible after the controller stops; the same pair of steps recurs in
                            // every state that ends blinking.
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset to zero.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)Radio121887.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared only when it shows something other than the
                            // no_track placeholder, so that placeholder text stays on screen after
                            // a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updatePlaybackUi refreshes the elapsed time and, while playing,
                        // schedules progressRunnable to keep it moving.
                        case Playing:
                            // Make sure UI is updated for playing track
                            updatePlaybackUi();

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // While paused the blink controller repeatedly toggles the time view's
                        // visibility through the runnable given to it in the field initializer.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Each state change redraws every row so the adapter can show the new state of
                    // the current item.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update seek bar position if it is visible
                    if (seekBar != null) {
                        // The position extra feeds both the seek bar and the text; a missing extra
                        // counts as 0 and shows as the formatted zero time.
                        int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Without a seek bar only the time text follows the position.
                        int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows the no_track placeholder; a non-empty text is
                    // replaced by an empty title when the service is already stopped and the
                    // screen does not show the placeholder, e.g. service stopped, text "Song",
                    // screen showing "Song" gives a blank title.
                    String nowPlayingText = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        // Clear current track title on stop
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.TordaVik.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.TordaVik.broadcast.ERROR".equals(action)) {
                    // A missing error message leaves the current title in place.
                    String errorMessage = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Receives results from the playlist manager service: a loaded playlist is installed and
     * saved, a failed load falls back to expanding, an expanded playlist is installed, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TordaVik.Radio121887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced, since it compares
                // the service's playlist with the old one; the service takes the new playlist only
                // if it has none or was playing the old one.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The loaded playlist's own modes are overwritten: repeat always starts OFF and
                // shuffle comes from the stored preference through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the loader
                Playlist newPlaylist = Radio121887_PlaylistManager.getCurrentPlaylist();
                // getCurrentPlaylist reads the playlist the manager stored in its static slot; a
                // null result leaves the screen unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist carries the service's current track over into the new
                    // playlist when the service plays a matching list, then sets the adapter, then
                    // savePlaylist writes the list back to the JSON file through the manager.
                    updateServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    savePlaylist();

                    // The service is given the playlist again here only when it had none or was on
                    // the previous one, as decided above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update controls
                    updatePlaybackUi();

                    // Restart blinking if the service is paused on this playlist, since
                    // updatePlaybackUi alone does not start it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.TordaVik.Radio121887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.TordaVik.Radio121887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as for a loaded playlist, taken before the field changes; unlike
                // that path, nothing is saved here because the expand request itself asks the
                // manager to save after expanding.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio121887_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupRecyclerAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped whether or not a playlist came back.
                stopRefreshSpinner();
            } else if ("com.TordaVik.Radio121887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            } else if ("com.TordaVik.Radio121887.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus constant name; only ERROR_EXPANDING has an
                // effect, which is to stop the spinner started by expandPlaylist.
                String status = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Background pass that reconciles cache entries of the playlist's tracks with files on disk
     * and with the service's playback state, returning a Boolean that tells onPostExecute whether
     * to redraw the list. It reads all state through its activity field, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio121887 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when the
            // task was not cancelled and something changed.
            if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null) {
                // Something changed, so refresh
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] o) {
            // changed starts false and becomes true whenever a cache entry's pin or state is
            // rewritten.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // With no playlist or no bound cache service nothing is inspected and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // See which files are actually available for use from the cache
                boolean isCacheUseAllowed = NetworkPolicy.isCacheEnabled();
                // Both policy flags are read once, so a policy change during the pass takes effect
                // on the next run.
                boolean isDownloadAllowed = NetworkPolicy.isDownloadAllowed();

                // With the audio service present, cache states are also aligned with playback;
                // without it only pins and downloaded files are checked.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the
                    // comparison target for the current item.
                    AudioItem currentAudioItemInService = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Cancellation is checked before each item so a cancelled task stops between
                    // items; null entries are skipped.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentAudioItemInService = audioItem.isSameAs(currentAudioItemInService);

                        // Only tracks that already have a cache entry are reconciled; others skip
                        // straight to the current-item step.
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A pinned entry loses its pin when cache use is disallowed or its
                            // file is no longer on disk.
                            if (cacheItem.pinned) {
                                // For permanent cache items, if local file no longer exists, drop the permanent flag
                                if (!(isCacheUseAllowed && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned downloaded entry becomes pinned if its file is
                                // usable, otherwise it returns to NONE so it can be fetched again;
                                // either path counts as a change.
                                if (isCacheUseAllowed && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    // Since file is no longer available, set state back to NONE so it can be downloaded again if needed
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Handle any queued files by starting the download for that URI
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are re-submitted for download only when downloads are
                            // allowed and the track is cacheable and not a live stream.
                            if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentAudioItemInService)) {
                                // If this item is not the current item in the service playlist, then set it to stopped
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                // An entry marked PLAYING or STREAMING that is not the service's
                                // current item of this playlist is reset to STOPPED.
                                changed = true;
                            }
                        }

                        // Fix up cache state of the current preparing/playing/paused item
                        if (playingThisPlaylist && isCurrentAudioItemInService) {
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the service; in any other state, such as preparing or stopped, the
                            // item is left alone and no change is counted.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the pin and downloaded-file rules apply, the
                    // same as in the branch above.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned entry whose file is still usable needs no change.
                            if (cacheItem.pinned) {
                                if (isCacheUseAllowed && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                            } else {
                                // Unpinned entries other than DOWNLOADED are left as they are.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isCacheUseAllowed && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a pin was dropped or a downloaded entry was
                            // pinned or reset.
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }
    }

    // Handle the playback control buttons
    @Override
    public void onClick(View v) {
        // Handles the play, pause, stop, previous, next, shuffle and repeat controls by view id; a
        // null view is ignored.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands this playlist to the service first so the TRACK_INDEX extra refers to
                // this list; with no playlist the index sent is 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int slot = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", slot);
                    playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop use the service's own action strings and class, so the service
                // handles the command through startService.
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
                // When the service plays this playlist the step is delegated to it; otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next works like previous, advancing the local index with reason MANUAL when the
                // service is on another playlist.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles to SEQUENTIAL; the current mode comes
                // from getShuffleMode, so the stored preference wins over the playlist's field.
                Playlist.ShuffleMode newShuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? Playlist.ShuffleMode.SHUFFLE
                    : Playlist.ShuffleMode.SEQUENTIAL;

                String toast = (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    ? getString(R.string.audio_shuffle_is_on)
                    : getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(newShuffleMode, toast);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no playlist the mode
                // is read as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

	private static boolean isFirstLaunch = true;
	/**
	 * Static, so one NavigationHelper is shared by every instance; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.NavigationHelper parentLookup = new AndromoActivity.NavigationHelper();

    /**
     * Created in onCreate; scroll position saving and restoring go through it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy; most commands are
     * skipped while it is null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connection reports in; the sync task and the cache menu actions
     * use it directly when set and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * -1 until onCreate asks LabelUtils for it; used to build the station share text when no track
     * text exists.
     */
    int stationId = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Local broadcasts stay inside the app process, so all receivers here listen only to the app's
     * own services.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;

    /**
     * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its fields and scroll view.
     */
    private View trackInfoView;

    /**
     * Text shown by the track info dialog; filled by showTrackInfo, saved in onSaveInstanceState
     * and restored in onCreate so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; non-null while the progress dialog is pending, saved
     * under GettingTrackInfo and checked in onCreate to choose the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose info fetch returned nothing; isNewTrackHtml compares
     * against it so the same stream is not fetched again, and it is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Refresh action item from the options menu, or null when the menu lacks it or is not built
     * yet; the spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources;
     * controls reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the menu exists so onCreateOptionsMenu can start it
     * later.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;

    /**
     * One-shot auto-play requests; whichever of setupRecyclerAdapter and onServiceConnected first
     * runs with both a playlist and a service consumes and clears them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position carried across the
     * permission dialogs and the system settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared with the no_track placeholder.
     */
    private String statusText;

    /**
     * The list shown on screen; onServiceConnected may replace it with the service's own instance
     * so both work on one object.
     */
    private Playlist playlist;
    private AdHandle pendingTask;
    /**
     * primaryColor and secondaryColor are overwritten by applyThemeColors; controlsColor is set by
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int controlsColor;

    // Whether the context menu offers setting a track as ringtone, notification sound or alarm sound
    private boolean ringtoneAllowed = false;
    /**
     * Each of these flags is checked both when the context menu is built and again when its item
     * is selected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // Whether the context menu offers sharing a track
    private boolean shareAllowed = true;

    // Whether or not to show share menu option in options menu and toolbar
    private boolean shareMenuVisible = true;

    /**
     * Visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; task
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the time view between visible and invisible; callers that stop it also
     * force the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * One Toast instance is created on first use and reused by showToast with its text replaced.
     */
    private Toast toast = null;

    /**
     * serviceBound is set once connected; serviceBinding is set when bindService is called and
     * both are cleared in onStop, so onStart and playTrack never bind twice and onStop unbinds a
     * pending bind as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    // Class for interacting with the audio service interface
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The binder is a ServiceBinder holding a reference to the service; get() may yield null,
        // which the null checks below allow for.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder object
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Set initial UI state
            updatePlaybackUi();
            // updatePlaybackUi runs first; paused playback also needs the blink started here,
            // which it does not do.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // An empty or missing service playlist is replaced by this one without auto-play; if
            // the service already plays an equivalent list, its instance is adopted and given to
            // the adapter so later index changes by the service show in the list.
            if (playlist != null && audioService != null) {
                // Switch to the new playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Track the same playlist as the service, but use the service playlist from now on
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist. The request is cleared either way, e.g. AutoPlayTrack 2 while the
                // service plays another list gives no playback and the request is dropped.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService still refers to the old service until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is told which index file and which per-playlist cache file
     * to use.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder object
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Radio121887_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingTask is dropped along with the connection.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Polls the service position once per second and reschedules itself only while the service is
     * playing, so polling ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means none is known: the bar gets -1 and the text shows
                    // 0:00.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar the same polling runs through the time view's message
                    // queue.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * Builds the share text for a track. For example, title "Song" with artist "A" and year "1999"
	 * gives "Song (A, 1999)", and album "B" alone gives "Song (B)". A shareable URI is appended
	 * after a space. Without a title, the URI alone is used. A null item gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem trackSelected) {
		// Prepare the description text
		StringBuilder descriptionText = new StringBuilder();

        // A null item yields an empty result.
        if (trackSelected != null) {
            if (trackSelected.title != null && trackSelected.title.length() > 0) {
                String title = trackSelected.title;
                String artist = trackSelected.artist;
                String album = trackSelected.album;
                String year = trackSelected.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Artist, album and year are joined by ", " in that order, skipping empty ones;
                // album "B" and year "2001" under title "Song" give "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    descriptionText.append(title).append(" (");
                    if (hasArtist) {
                        descriptionText.append(artist);
                        if (hasAlbum) {
                            descriptionText.append(", ").append(album);
                        }
                        if (hasYear) {
                            descriptionText.append(", ").append(year);
                        }
                    } else {
                        if (hasAlbum) {
                            descriptionText.append(album);
                            if (hasYear) {
                                descriptionText.append(", ").append(year);
                            }
                        } else {
                            if (hasYear) {
                                descriptionText.append(year);
                            }
                        }
                    }
                    descriptionText.append(")");
                } else {
                    descriptionText.append(title);
                }

                if (trackSelected.hasShareableUri()) {
                    descriptionText.append(descriptionText.length() > 0 ? " " : "").append(trackSelected.uri);
                }
            } else if (trackSelected.uri != null && trackSelected.uri.length() > 0) {
                // An item with no title contributes its URI alone.
                descriptionText.append(trackSelected.uri);
            }
        }

		// The text is wrapped in the listening_to format string; an empty result lets callers fall
		// back to the station name.
		return (descriptionText.length() > 0) ? getString(R.string.listening_to, descriptionText.toString()) : "";
	}

    /**
     * Stores the pending request first so later callbacks can find it, then asks for storage
     * permission if it is missing. With permission granted the sound is set at once and the
     * pending state cleared.
     */
    private void requestStorageThenSetRingtone(final int what, final int slot) {
        pendingRequestCode = what;
        pendingItemId = slot;

        // Confirm access to storage
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the explanation dialog comes first; its OK button
                // requests the permission using pendingRequestCode as the request code, which
                // onRequestPermissionsResult maps back to the sound type.
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission, in the form of a dialog
                                ActivityCompat.requestPermissions(Radio121887.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button clear the pending
                                // request, so nothing runs later.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                // Cancelling the dialog, e.g. with back, also clears the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showPermissionDialog(message, positiveListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        what);
            }
        } else {
            // The request codes 1, 2 and 3 map to ringtone, notification and alarm here and in
            // onRequestPermissionsResult; any other value sets nothing.
            switch (what) {
                case 1:
                    setItemAsSound(slot, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(slot, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(slot, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset pending state
            pendingRequestCode = -1;
            // Pending state is cleared after the synchronous path so a later permission result
            // cannot act on it again.
            pendingItemId = -1;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }

        // playTrack also handles binding the service if it is not bound yet.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id encodes the action and its item id is the row position, which
     * onContextItemSelected uses as the playlist index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Invalid positions and a missing playlist give no menu items.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // Track info is offered only for a non-null item; otherwise a generic header is used.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs a device with telephony; setItemAsSound checks the same thing again
        // before starting the service.
        if (ringtoneAllowed && isPhoneCapable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveAndNegativeListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveAndNegativeListener)
                .setNegativeButton(android.R.string.cancel, positiveAndNegativeListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The task fields are cleared at once because the fetch is over; the dialog work is posted to
     * the handler so it runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the "getting track info" progress dialog
                    removeDialog(3);

                    // Without info, or with the empty result, the dialog shows just the track
                    // title and no status block.
                    if (info == null || info == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the track title after a blank
                        // line, using the system line separator.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // The status block lists online or offline, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        String broadcast_state = ((info.serverStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = broadcast_state;
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll resets to the top for new info; showDialog(2) then triggers
                    // onPrepareDialog to fill the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Show the track info dialog
                    showDialog(2);

                    // A live stream that gave no info has its URI recorded so a later request for
                    // the same stream shows empty info without fetching.
                    if (item.type.isLiveStream() && (info == null || info == TrackResult.empty()) && isNewTrackHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service is on this playlist; play shows otherwise,
        // so at most one of the two is visible.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        // Buttons are looked up lazily because the controls come from an inflated stub and may be
        // missing.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null URIs count as already seen.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty file name; the path is built by the cache
     * service and then checked on disk.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Ask for the permission to modify system settings
    private void requestWriteSettingsThenSetRingtone(final int what, final int slot) {
        // Stores the pending request, then explains and opens the system screen for changing
        // system settings; onActivityResult picks up request code 50 and continues with the
        // storage step.
        pendingRequestCode = what;
        pendingItemId = slot;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // this app's entry.
                        settingsIntent.setData(Uri.parse("package:com.TordaVik"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(message, positiveListener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service, first copying over the service's current track and
     * playback state when the service plays an equivalent list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist just receives the new one.
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Position carrying applies only when the service's list is not equal to the
                // playlist field; a service on an unrelated list is left alone and the method
                // returns without handing anything over.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // See if the service track is in the new playlist
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URI. Example: index -1, current item at position 2 of
                    // the new list gives 2.
                    if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            servicePosition = newPlaylist.indexOf(serviceTrack);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            // With no current item in the service there is nothing to locate.
                            servicePosition = -1;
                        }
                    }

                    // Now set the current track if we found it
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        // An index not found (-1) or out of range leaves the new playlist's index
                        // unchanged.
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The service's playback state is copied so the new list shows the same state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a special grant checked with
        // Settings.System.canWrite; earlier versions have no such check, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(Radio121887.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Capable unless the telephony manager reports PHONE_TYPE_NONE; if no manager is returned the
     * device is treated as capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;

        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                capable =  false;
            }
        }

        return capable;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A color of -1 means take the primary color of the toolbar theme; if that theme attribute
     * does not resolve, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // color when the toolbar theme resolves.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so their shapes take primaryColor; the
        // title and time texts use it too.
        ImageView imageView;

        imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and
     * ringtone only on a phone-capable device. Each failure shows a toast and stops; on success
     * the item, folder and type go to SetRingtoneService.
     */
    private void setItemAsSound(int position, final int type) {
        // getSoundTypeName throws for any type other than the three RingtoneManager types, so
        // callers must pass only those.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(Radio121887.this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,  Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily because it lives in the inflated controls.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the position, takes the item from the adapter, and only when both the
     * item and the service exist hands the playlist over and sends the play command.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem trackSelected = null;
        if (adapter != null) {
            trackSelected = (AudioItem)adapter.getItem(position);
        }

        if (trackSelected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the title view makes the following updatePlaybackUi look it up again and
            // reload the title from the service.
            trackTitleView = null;
            // If not bound yet, the play intent itself is used to bind and the UI update is left
            // to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when no title view exists, so it can still be saved and compared.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist and stores it under
     * PLAYLIST_MODE, where getShuffleMode reads it first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Update the current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call sees the new mode.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter, the local playlist gets it directly, and
     * it is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int idx;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                idx = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                idx = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idx = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(idx);
    }

	/**
	 * Starts an expand request: a freshly built playlist is published in the manager's static
	 * slot, then the EXPAND intent carries the resource array ids and target file name. The
	 * manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent pmIntent = new Intent("com.TordaVik.Radio121887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio121887_PlaylistManager.class);
        // The builder takes the stored shuffle mode, repeat OFF and the activity class name as
        // playlist id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio121887/radio_playlist_15";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio121887_PlaylistManager.setCurrentPlaylist(expander.build());

		pmIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio121887_track_files);
		pmIntent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio121887_track_titles);
		pmIntent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio121887_track_descriptions);
		pmIntent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio121887_track_types);
		pmIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio121887_playlist.json");
        // Asks the manager to save after expanding, so the expanded-result handler does not save
        // itself.
        pmIntent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);

        startRefreshSpinner();
	}

    /**
     * Installs the playlist in the list view, restores the saved scroll position and consumes any
     * pending auto-play request.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click listener and context menu
        // creator; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio121887));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Same auto-play rule as onServiceConnected: a specific track, else track 0 on start,
            // only when the service is stopped or paused on another list; the request is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else {
                if (autoPlayOnStart) {
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this file holds the stored shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.TordaVik.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored name takes precedence; valueOf throws if it is not a ShuffleMode constant.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        // Without a stored mode, the local playlist's mode is used, then the service's, then
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get the current mode from the service
                mode = audioService.getShuffleMode();
            } else {
                // Default to no shuffle
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Uses the activity's own preferences file; a missing value scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences p = getPreferences(0);
        if (p != null) {
            int position = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        // Save Scroll Position
        if (layoutManager != null) {
            // -1 means no row is fully visible, e.g. an empty list, and is saved as 0.
            int saveIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (saveIndex == -1) {
                saveIndex = 0;
            }

            SharedPreferences p = getPreferences(0);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", saveIndex);
                    // The playback state name and current index are saved too, when a playlist
                    // exists.
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * isSameAs compares playlists by content or identity as Playlist defines it, not by reference.
     */
    private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

    private void startRefreshSpinner() {
        // Without a refresh item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner once the item exists.
        progressStartPending = (refreshMenuItem != null) ? false : true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        }
    }

    /**
     * Removing the action view restores the item's normal icon; the pending flag is cleared too.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressStartPending = false;
    }

    private void updatePlaybackUi() {
        // Nothing changes unless the service plays this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Set title if the title view has not been looked up yet
                if (trackTitleView == null) {
                    // The title is reloaded only when the view has not been looked up, as after
                    // playTrack, onStop or a fresh start.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 shows 0:00.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }

                // The first poll is scheduled one second ahead; progressRunnable then reschedules
                // itself while playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }

            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
		Intent pmIntent = new Intent("com.TordaVik.Radio121887.PlaylistManager.action.SAVE", null, this, Radio121887_PlaylistManager.class);
		pmIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio121887_playlist.json");
        // The manager reads the playlist to save from its static slot, so it is set before the
        // SAVE intent is sent.
        Radio121887_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio121887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the key "material".
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 is the return from the system write-settings screen; if writing is
            // now allowed, the stored request continues with the storage permission step,
            // otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStorageThenSetRingtone(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id set when the menu was built; the item id is the row position. An
     * id of -1, or an unknown group, goes to the superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one path: write-settings permission first
                // if needed, then storage permission, then setItemAsSound.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(1, itemId);
                        } else {
                            requestWriteSettingsThenSetRingtone(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(2, itemId);
                        } else {
                            requestWriteSettingsThenSetRingtone(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(3, itemId);
                        } else {
                            requestWriteSettingsThenSetRingtone(3, itemId);
                        }
                    }
                    break;

                // Share builds text for the chosen row rather than the playing track, falling back
                // to the station name when the row yields no text.
                case 4:
                    // Share Station
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                String description = buildNowPlayingText(shareItem);

                                // If we don't have any description text yet, use the general text
                                if (description.length() == 0) {
                                    String stationName = LabelUtils.getLabel(this, this.stationId);
                                    description = getString(R.string.listening_to, stationName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Track info stores the item, then showDialog(3) triggers onPrepareDialog, which
                // starts the fetch for trackInfoItem.
                case 6:
                    // Track Info
                    if (this.playlist != null) {
                        AudioItem trackSelected = this.playlist.getItem(itemId);
                        if (trackSelected != null) {
                            trackInfoItem = trackSelected;
                            // Show the "getting track info" progress dialog
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it when done; the play command
                // is wrapped in a PendingIntent handed to the cache service.
                case 11:

                    // Save Track and play it when done
                    if (this.playlist != null) {
                        AudioItem trackSelected = playlist.getItem(itemId);
                        if (trackSelected != null && trackSelected.isCacheable()) {
                            if (!trackSelected.type.isLiveStream()) {
                                // A fresh request code from RequestCodes.next keeps this
                                // PendingIntent distinct from earlier ones with different extras.
                                int requestCode = RequestCodes.next();
                                Playlist localPlaylist = playlist;
                                String title = trackSelected.title;

                                Intent playActionIntent = new Intent("com.TordaVik.audio.action.PLAY", null, this, AudioService.class);
                                playActionIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", itemId);
                                playActionIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                                if (localPlaylist != null) {
                                    playActionIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", localPlaylist.id);
                                }
                                playActionIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX", Radio121887_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playActionIntent.putExtra("com.TordaVik.extra.TITLE", title);
                                }

                                // The play intent also carries a pending intent for loading the
                                // playlist file, built with another fresh request code.
                                Intent loadPlaylistIntent = Radio121887_PlaylistManager.createLoadIntent(this, "Radio121887_playlist.json");
                                playActionIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playActionIntent, 0);

                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with the same auto-play pending intent
                                    // starts it.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackSelected.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", trackSelected.uri);
                                        downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", playPendingIntent);

                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Continues caching without auto-play, either by queuing on the bound service or
                // by a DOWNLOAD intent with AUTOPLAY false.
                case 12:

                    // Continue caching the track
                    if (this.playlist != null) {
                        AudioItem trackSelected = playlist.getItem(itemId);
                        if (trackSelected != null && trackSelected.isCacheable()) {
                            if (!trackSelected.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", trackSelected.uri);
                                    downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", false);

                                    startService(downloadIntent);
                                } else {
                                    // Continue downloading the uri
                                    audioCacheService.queueDownload(trackSelected.uri);
                                }
                            }
                        }
                    }
                    break;
                // Stops caching only through a bound cache service; with none bound nothing
                // happens.
                case 13:

                    // Stop caching the track
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem trackSelected = playlist.getItem(itemId);
                        if (trackSelected != null) {
                            // Cancel the download of the uri
                            audioCacheService.cancelDownload(trackSelected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    // Play
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current item of the playlist the
                // service is playing.
                case 16:
                    // Pause
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Cancel on the playing row stops playback and resets its cache entry; on any
                // other row it only resets the cache entry, which needs a bound cache service. The
                // list is redrawn when either happened.
                case 18:
                    // Cancel
                    if (audioService != null && this.playlist != null) {
                        boolean cancelPlayback = this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        boolean cancelled = false;

                        if (cancelPlayback) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                // Cancel any queued or active caching
                                audioCacheService.resetItem(this.playlist.getUri(itemId), 0);
                            }

                            cancelled = true;
                        } else {
                            if (audioCacheService != null) {
                                // Cancel any queued or active caching
                                audioCacheService.resetItem(this.playlist.getUri(itemId), 0);
                                cancelled = true;
                            }
                        }

                        if (cancelled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly on a bound service or by a DELETE intent.
                case 19:
                    // Delete the cached track
                    if (this.playlist != null) {
                        AudioItem trackSelected = this.playlist.getItem(itemId);
                        if (trackSelected != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.TordaVik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.TordaVik.extra.FROM_URI", trackSelected.uri);

                                startService(deleteIntent);
                            } else {
                                audioCacheService.delete(trackSelected.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every known group counts as handled, even when its checks stopped it from acting.
            return true;
        }

        return super.onContextItemSelected(item);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved state, chooses how the playlist is
		// obtained, and applies ads and theme colors.
		super.onCreate(savedInstanceState);

        // get a LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio121887_activity_title);

        // Inflate the playback controls into the music controls stub
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        // The controls stub is inflated with the radio controls layout; an inflated id of -1 keeps
        // the layout's own ids, and a failed inflate hides the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list is assumed present; a fixed size lets RecyclerView skip relayout when item
        // contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = LabelUtils.getStationId(this);
        }

        boolean restoredTrackInfo = false;
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore track info state if any
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once so the screen does not flash empty before the
            // service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore whether the playlist can be expanded
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // The auto-play track is taken from the launch intent only on a fresh start, so
            // recreation such as rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // A fresh start not opened from the notification plays the first track once the playlist
        // and service are both ready.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, no new request is made and the result
        // arrives through PlaylistManagerReceiver.
        boolean expanding = Radio121887_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio121887_track_types, R.array.Radio121887_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; 0 is passed instead
                // when the track info dialog is open or being fetched.
                long maxAgeMillisSecs = (!showingTrackInfo && !restoredTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylistWithMaxAge(maxAgeMillisSecs);
            } else {
                // Expand from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once.
                expander.name = "Radio121887/radio_playlist_15";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio121887_track_files,
                        R.array.Radio121887_track_titles,
                        R.array.Radio121887_track_descriptions,
                        R.array.Radio121887_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                setupRecyclerAdapter();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio121887_track_types, R.array.Radio121887_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion, not a plain load, shows the spinner.
            boolean isExpanding = Radio121887_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                // Start spinner
                startRefreshSpinner();
            }
        }

        // Set this so the hardware volume control buttons work as expected
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure advertising
        AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Initialize rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may be null, leaving rotation at -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can
            // fill it each time it is shown.
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            // Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
            case 3:
                // Progress dialog while the track info is fetched
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch task and removes the dialog, so the next
                        // showDialog(3) creates it anew and starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
    public void onPause() {
        super.onPause();

        // Saving the scroll position here lets restoreScrollPosition return to it after the
        // playlist is reinstalled.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills the track info dialog from the stored fields, or starts the info fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    String titleString = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?  trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(titleString);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each field shows its heading, divider and text only when non-empty, otherwise
                // all three are hidden; artist, album, year, status and description follow this
                // rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's views are laid out,
                        // restoring the saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }

                break;
            // The fetch starts on every preparation of dialog 3; the kind of task depends on the
            // track.
            case 3:
                final AudioItem trackInfo = trackInfoItem;
                if (trackInfo != null) {
                    if (trackInfo.type.isLiveStream()) {
                        // Live streams are fetched by HtmlFetchTask unless this URI already gave
                        // no info, in which case empty info is shown at once.
                        if (isNewTrackHtml(trackInfo.uri)) {
                            trackInfoItem = trackInfo;
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new TrackInfoTask.Listener() {

                                @Override
                                public void onTrackInfo(TrackResult info) {
                                    showTrackInfo(trackInfo, info);
                                }

                            });
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{trackInfo.uri});
                        } else {
                            showTrackInfo(trackInfo, TrackResult.empty());
                        }
                    } else {
                        trackInfoItem = trackInfo;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackResult info) {
                                showTrackInfo(trackInfo, info);
                            }
                        };

                        // Bundled assets are read through an AssetFileDescriptor, other tracks
                        // through UrlInfoTask.
                        if (trackInfo.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = trackInfo.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is prefixed: folder "music" and uri "a.mp3"
                                // give "music/a.mp3"; a null or empty folder uses the uri alone.
                                String filePath = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the task is dropped and empty
                                // info is shown instead.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable(){
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(trackInfo, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask cacheTask = new UrlInfoTask(listener);
                            trackInfoTask = cacheTask;
                            cacheTask.execute(new String[]{trackInfo.uri});
                        }
                    }
                } else {
                    // With no item to fetch the progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is forced onto the toolbar with its icon; otherwise it is removed.
        if (shareMenuVisible) {
            // Add share action to the action bar
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share action from the options menu
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need it, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not reach a destroyed activity, and
        // the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            // Repeat items count as handled only with a playlist; shuffle items leave handled
            // false, so the superclass also receives them.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is reported handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saving the scroll first lets setupRecyclerAdapter return to the same row after the
            // expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String description = "";

                // The service's now-playing text is used when it has a track, even if that track
                // is from another playlist; a shareable URI is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the current track name
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackName);
                    }

                    // Append the current track URI if it can be shared
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the local current item's text is used.
                    description = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If we don't have any description text yet, use the general text
                if (description.length() == 0) {
                    // With no text from either source, the station name fills the share text.
                    String stationName = LabelUtils.getLabel(this, stationId);
                    description = getString(R.string.listening_to, stationName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);

                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

	private void loadPlaylistWithMaxAge(long maxAgeMillisSecs) {
		Intent pmIntent = new Intent("com.TordaVik.Radio121887.PlaylistManager.action.LOAD", null, this, Radio121887_PlaylistManager.class);
		pmIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio121887_playlist.json");
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		pmIntent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisSecs);

		startService(pmIntent);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 set the pending row as ringtone, notification or alarm sound when the
        // first result is a grant; a denial sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including unknown codes.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand the playlist or load it from the database if possible
        if (playlistExpandable) {
            // Only playlists from the manager reload on restart: an EXPANDED status expands again,
            // SAVED loads the file with a one-day max age, any other status does nothing.
            AdManager.refresh();
            PlaylistStatus status = Radio121887_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // Save track info if any
        if (trackInfoItem != null) {
            // The item being fetched is saved so onCreate knows a fetch was under way.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The key name must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info showing state if any
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the track info dialog state if it is visible
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            // The dialog's scroll offset is stored only while it is visible; otherwise onCreate
            // restores 0.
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

        // Remember whether the refresh progress has to be started once the action is ready
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        // Spinner, refresh-item and expandability flags are saved so the menu and reload logic
        // behave the same after recreation.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs every time the activity becomes visible, before binding and receiver registration.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds at most once; the START intent with its player type extra doubles as the bind
        // intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register to monitor the state of the audio service
            IntentFilter iFilter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
            iFilter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.TordaVik.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered with the local broadcast manager for the five audio service actions.
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // The ringtone service's result and error actions are registered the same way.
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.TordaVik.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        // All playlist manager results, including save and error, go to one receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.TordaVik.Radio121887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.TordaVik.Radio121887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.TordaVik.Radio121887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.TordaVik.Radio121887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.TordaVik.Radio121887.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // Set initial UI state
        updatePlaybackUi();
    }

	@Override
    public void onStop() {
        super.onStop();
        // Blinking stops and the time view is made visible so it is not left hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio121887_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled so its result cannot touch the list after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbind service
            unbindService(audioServiceConnection);
            // Covers a bind still pending as well, so onStart can bind again next time.
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering pairs with onStart; nulling lets the next onStart register fresh
        // receivers.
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

        // Nulling the views forces lazy lookup later; updatePlaybackUi relies on the null title
        // view to reload the title.
        trackTitleView = null;
        seekBar = null;

        // A spinner left running is stopped; the manager's result may still arrive after the next
        // start.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int controlsColor, int actionBarColor) {
        // A controls color of -1 leaves the controls background unchanged.
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;

            // Color the music controls panel
            LinearLayout controlsBackground = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBackground != null) {
                controlsBackground.setBackgroundColor(this.controlsColor);
            }
        }

        // An action bar color of -1 makes applyThemeColors fall back to the toolbar theme's
        // primary color.
        applyThemeColors(actionBarColor);
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout; audio_main must contain the music_controls
        // stub and the recycler used in onCreate.
        setContentView(R.layout.audio_main);
    }
}
