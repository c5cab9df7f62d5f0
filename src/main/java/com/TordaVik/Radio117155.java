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
 * Serves as the click listener for its own transport buttons and as both item-click listener and
 * context-menu creator for AudioListAdapter, which is why refreshPlaylistAdapter passes this
 * activity to the adapter three times.
 */
public class Radio117155 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds "radio_event" by lower-casing the type name and appending "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio117155_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Asks the static NavigationHelper shared by all instances whether the parent screen can
        // be reached, using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean initialized = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Group ids for context-menu entries. The ringtone, notification and alarm groups also serve
     * as the permission request code and as pendingRequestType, so onRequestPermissionsResult
     * switches on the same values; the item id of every entry carries the playlist row position.
     */
    static final int RINGTONE_MENU_GROUP = 1;
    static final int NOTIFICATION_MENU_GROUP = 2;
    static final int ALARM_MENU_GROUP = 3;
    static final int AUDIO_SHARE_MENU_GROUP = 4;
    static final int AUDIO_TRACK_INFO_MENU_GROUP = 6;
    static final int PLAY_AND_CACHE_FROM_WEB_MENU_GROUP = 11;
    static final int DOWNLOAD_FILE_MENU_GROUP = 12;
    static final int CANCEL_DOWNLOAD_FILE_MENU_GROUP = 13;
    static final int PLAY_FROM_CACHE_MENU_GROUP = 14;
    static final int PLAY_FROM_WEB_MENU_GROUP = 15;
    static final int PAUSE_PLAYBACK_MENU_GROUP = 16;
    static final int STOP_PLAYBACK_MENU_GROUP = 17;
    static final int QUEUE_FILE_MENU_GROUP = 18;
    static final int DELETE_FILE_MENU_GROUP = 19;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each id once
     * and onPrepareDialog refreshes it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service currently holds a playlist that isSameAs the one shown, so playback started from
     * another screen never changes this screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.TordaVik.extra.STATE");
                intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or does not name a PlaybackState
                // constant, so the sender must always put a valid state name in the intent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the display for a fresh start: title from the service,
                    // pause button showing, blinking stopped with the time left visible, and seek
                    // bar and time back at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets progressBar to null, so a Stopped broadcast after a restart
                        // looks the seek bar up again before resetting it.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Blanks any title except the no-track string, which is left in place; an
                        // error message shown earlier is blanked too.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi reads the position from the service and restarts the
                        // one-second progress poll, which stops itself once the service no longer
                        // reports playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            // While paused the blinker toggles the elapsed-time view on and off;
                            // the other states stop it and force the view back to VISIBLE.
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows reflect the playback state of their track, so every state change redraws
                // the whole list; playlistView is set in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra is used both as the seek bar progress and, through
                // TimeFormatter, as the elapsed-time text; when onStop has cleared progressBar
                // only the text is updated, and a missing extra shows position 0.
                if (progressBar != null) {
                    int progress = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An absent or empty now-playing text becomes the no-track string. A non-empty
                // text is replaced by an empty title while the service is stopped and the title
                // does not already show the no-track string, matching what the Stopped branch
                // does.
                String s = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);
            } else if ("com.TordaVik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TordaVik.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                final String errorMessage = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TordaVik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager service. The finished playlist is read from
     * Radio117155_PlaylistManager.getCurrentPlaylist(), not from the intent extras, so this must
     * run after the manager has stored its result there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TordaVik.Radio117155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the list
                // shown until now. It is true when the service is bound and either holds no
                // playlist or holds one that isSameAs the old list. Example: a bound service with
                // no playlist gives true, so the new list is handed to it.
                boolean playing = audioService != null && (!(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Repeat is forced to OFF on every load, while shuffle comes from the stored
                // PLAYLIST_MODE preference through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio117155_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the adapter refresh so the service's current index and playback
                    // state are copied into the new list before its rows are drawn; savePlaylist
                    // then writes that list back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking time display when the service is paused on this list,
                    // the same as the Paused branch of AudioServiceReceiver does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.TordaVik.Radio117155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resources through
                // expandPlaylist, which also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.TordaVik.Radio117155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (!(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio117155_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner is stopped even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.TordaVik.Radio117155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TordaVik.Radio117155.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and valueOf throws for any other string.
                // Only ERROR_EXPANDING has an effect here, ending the spinner that expandPlaylist
                // started.
                String code = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
                if (code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Replaced by applyThemeColors, which onCreate calls with -1 to read the toolbar theme.
     */
    private int  themeColor = -536870913;
    private int  themeAccentColor = -536870913;
    private int  toolbarBackgroundColor;
    /**
     * -1 means not yet set; onCreate fills it from LabelUtils.getStationId, and both share paths
     * pass it to LabelUtils.getLabel to build the fallback message.
     */
    int          accentColor = -1;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
     * recreation, and the receivers compare it with the no-track string.
     */
    private String		statusText;
    private ImageButton	playButton;
    private ImageButton	pauseButton;
    private ImageButton	stopButton;
    /**
     * These views are looked up lazily; onStop sets trackTitleView and progressBar back to null,
     * so the helpers find them again with findViewById before use.
     */
    private TextView	trackTitleView;
    private SeekBar     progressBar;
    private TextView	timeCurrentView;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding completes asynchronously after
     * onStart, so nearly every caller checks it for null first.
     */
    private AudioService	audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBindPending is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean			serviceBound = false;
    private boolean			serviceBindPending = false;
    private boolean			cacheServiceBound;

    private AudioServiceReceiver          audioServiceReceiver;
    private SetRingtoneReceiver		setRingtoneReceiver;
    private PlaylistManagerReceiver		playlistManagerReceiver;
    private LocalBroadcastManager       localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * autoPlayOnStart is true only for a fresh launch that did not come from the notification;
     * autoPlayTrack is the AutoPlayTrack launch extra, -1 for none. Both are consumed once, by
     * refreshPlaylistAdapter or by onServiceConnected.
     */
    private boolean	autoPlayOnStart;
    private int     autoPlayTrack = -1;

    protected RecyclerView			playlistView;
    protected LinearLayoutManager	layoutManager;

    /**
     * The list on screen. The manager broadcasts replace it, and onServiceConnected swaps in the
     * service's own instance when isSameAs says the two match, so both then share one current
     * index.
     */
    private Playlist	playlist;
    private AdHandle activeTask;

    /**
     * refreshMenuItem exists only once the options menu has been created with the refresh entry
     * kept. progressWhenReady records a spinner requested before that, so onCreateOptionsMenu can
     * show it as soon as the item is found.
     */
    private MenuItem		refreshMenuItem;
    private boolean         progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean         refreshNeeded;

    // This info is persisted across suspend/resume
    AudioItem	pendingTrackInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info came back empty. isDifferentFromLastBad then skips
     * fetching that uri again and an empty result is shown at once. Saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; its OK button and cancel clear it, and onPrepareDialog
     * fills the views only when it is set.
     */
    boolean trackInfoShowing;

    /**
     * Contents of the info dialog, written by setTrackInfo and saved and restored across
     * recreation so onPrepareDialog can rebuild the dialog.
     */
    String		trackInfoTitle;
    String		trackInfoAlbum;
    String		trackInfoArtist;
    String		trackInfoYear;
    String      trackInfoShoutcast;
    String      trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState, reapplied by
     * onPrepareDialog and reset to 0 for each new result.
     */
    int			trackInfoScrollY;
    private View    trackInfoView;

    /**
     * Whether the track resources need the playlist manager to expand them; decides between
     * loading and building in onCreate and whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;

    /**
     * Remember which menu action and row are waiting on a permission, -1 meaning none. They
     * outlive the trip to the system settings screen or the permission prompt and go back to -1
     * after every outcome.
     */
    private int				pendingRequestType = -1;
    private int             pendingItemIndex = -1;
    private boolean			retainingConfiguration;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Only the two share flags start true, so by default the context menu offers track info and
     * share, and the toolbar keeps its share action.
     */
    private boolean				ringtoneMenuEnabled = false;
    private boolean				notificationMenuEnabled = false;
    private boolean				alarmMenuEnabled = false;
    private boolean             shareMenuEnabled = true;
    private boolean				shareOptionEnabled = true;
    /**
     * Flipped by each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean				titleBlinkVisible = false;

    /**
     * Polls the playback position once a second. Each run posts itself again only while the
     * service reports playing, so a pause or stop ends the loop without removing any callback. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        progressBar.setProgress(ms);
                        setTimeText(TimeFormatter.format(ms));
                    } else {
                        progressBar.setProgress(ms);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when it exists, otherwise on the time view, so
                        // the delay runs on the UI thread either way.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setTimeText(TimeFormatter.format(ms));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time view between visible and invisible. Callers of stop() set
     * the view back to VISIBLE because the blinker may halt on an invisible frame.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private int displayRotation = -1;

    /**
     * Before API 23 the permission to modify system settings is granted at install, so this
     * returns true; from API 23 the user must allow it on a system screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds each managed dialog once; later showDialog calls reuse it, so the content is filled
     * in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            // Cancelling the progress dialog abandons the fetch: the task is cancelled, the
            // pending item forgotten and the dialog removed, so the next request builds a fresh
            // one and starts a new fetch.
            case DIALOG_GETTING_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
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
     * For the info dialog, fills every section from the trackInfo fields. For the progress dialog,
     * starts the fetch, so showing DIALOG_GETTING_TRACK_INFO_PROGRESS is what actually loads info
     * for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title falls back to the track_has_no_title string, so
                        // the title view is never left blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, shoutcast and description each use the same heading,
                    // line and text triple, hidden entirely when the value is null or empty.
                    // setTrackInfo sets artist, album and year to empty strings, so after a fresh
                    // result those three sections stay hidden.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out; it
                                // restores the position saved across recreation, which
                                // showTrackInfo resets to 0 for a new result.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int	y = trackInfoScrollY;
                                        scrollView.scrollTo(0, y);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO_PROGRESS: {
                final AudioItem item = pendingTrackInfoItem;
                // No item to fetch, for example after recreation once the result already arrived.
                // The removal is posted so it runs after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    break;
                }

                // For a live stream the page at the uri is fetched by HtmlFetchTask, unless the
                // uri equals lastBadHtml, in which case an empty result is shown at once. Example:
                // a stream that returned nothing before opens the dialog with only its title and
                // description.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        HtmlFetchTask loader = new HtmlFetchTask(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                    break;
                }

                pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackResult result) {
                        showTrackInfo(item, result);
                    }
                };

                // Asset items are opened from the APK assets, prefixed by the playlist folder when
                // one is set: folder "radio" and uri "a.mp3" open "radio/a.mp3". If openFd throws,
                // the task is dropped and the dialog still appears with an empty result.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            // Posted so showTrackInfo runs after this prepare call has finished
                            // with the progress dialog.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is read from its url by UrlInfoTask.
                    UrlInfoTask task = new UrlInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
                break;
            }
        }
    }

    /**
     * When WRITE_EXTERNAL_STORAGE is already granted, the ringtone action runs at once. Otherwise
     * the permission is requested, after a rationale dialog when the platform asks for one, and
     * the action resumes in onRequestPermissionsResult from pendingItemIndex. requestType doubles
     * as the request code.
     */
    private void requestStoragePermission(int requestType, final int itemIndex) {
        // Stored before any dialog or prompt because the callbacks read these fields, not the
        // arguments.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still equals requestType here, so the result
                                // comes back under the same menu group code.
                                ActivityCompat.requestPermissions(Radio117155.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Any answer other than OK drops the pending action.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            return;
        }
        // Each menu group maps to the type code that setRingtoneFromTrack and getRingtoneTypeName
        // accept: ringtone 1, notification 2, alarm 4. Other groups do nothing.
        switch (requestType) {
            case RINGTONE_MENU_GROUP:
                setRingtoneFromTrack(itemIndex, 1);
                break;

            case NOTIFICATION_MENU_GROUP:
                setRingtoneFromTrack(itemIndex, 2);
                break;

            case ALARM_MENU_GROUP:
                setRingtoneFromTrack(itemIndex, 4);
                break;
        }
        // Reached only when the permission was already granted, so the pending values are cleared
        // right after running the action.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user to open the system screen for modifying settings for this package, using
     * request code 50. onActivityResult then checks canWriteSettings again and continues with the
     * storage check from the saved pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.TordaVik"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user can come back from the settings screen without granting, so the permission is
        // checked again rather than trusting resultCode; a refusal drops the pending action. Every
        // code, 50 included, still reaches the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything registers receivers, since onStart and onStop use it without a
        // null check.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio117155_activity_title);

        // Inflates the transport controls into the music_controls stub; with setInflatedId(NO_ID)
        // the inflated root keeps the id declared in radio_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and their clicks come to onClick in this activity.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Filled only once; it is reused when building the share fallback text.
        if (accentColor == -1) {
            accentColor = LabelUtils.getStationId(this);
        }

        boolean showingTrackInfo = false;
        // Restoring a pending info request counts as showing info, which sets the maximum playlist
        // age to 0 further down.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            // Key spelling matches onSaveInstanceState; the value is the uri whose info fetch last
            // came back empty.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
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
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra counts only on a fresh start; after recreation it is -1, so a
            // rotation does not start a track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A relaunch from the notification or a recreation must not start playback by itself.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the playlist manager is loading or expanding in the background its
        // result arrives by broadcast; otherwise load or build the playlist here.
        boolean playlistManagerIsExpanding = Radio117155_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistManagerIsExpanding) {
            // Expandable track resources need the manager; otherwise the playlist is built here on
            // the main thread.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio117155_track_types, R.array.Radio117155_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // maxAge is 0 while an info dialog is being restored and 86,400,000 ms (24 hours)
                // otherwise; the value reaches the manager as MAX_AGE_MILLISECS.
                long maxAge = trackInfoShowing || showingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist directly from the four string arrays, with AUTOMATIC
                // expansion, repeat OFF and the stored shuffle mode. The id is the class name, the
                // same id expandPlaylist gives its placeholder.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio117155/radio_playlist_16";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio117155_track_files, R.array.Radio117155_track_titles, R.array.Radio117155_track_descriptions, R.array.Radio117155_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                // The service is not bound yet here, because onStart binds it, so any autoplay
                // waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy and its broadcast will deliver the playlist. The
            // expandable flag is recomputed only on a fresh start, since after recreation it came
            // from the saved state.
            if ((savedInstanceState == null)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio117155_track_types, R.array.Radio117155_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner again if an expansion is still running, for example after a
            // rotation.
            if (Radio117155_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);

        // Records the current display rotation when the screen is created.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown in the toolbar with its own icon; with sharing disabled
        // it is removed from the menu.
        if (shareOptionEnabled) {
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

        // The refresh entry is kept only for expandable playlists. If showRefreshAction ran before
        // the menu existed, progressWhenReady is set and the spinner is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text plus the current item's shareable
            // uri, then the text for the playlist's current item, then listening_to with the
            // station label. Example: now-playing "Song" with a shareable uri u gives
            // listening_to("Song") followed by a space and u.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String label = LabelUtils.getLabel(this, accentColor);
                    message = getString(R.string.listening_to, label);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                consumed = true;
                break;
            }

            // This action always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding because the list will be replaced
                // when the manager answers.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }

            case R.id.stop: {
                // Stop goes through startService with the service's own stop action rather than a
                // direct call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.TordaVik.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service holds this list it changes track itself; otherwise only the
                // local current index moves and the list redraws, so a later Play starts from the
                // new position.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle: {
                // Two-state toggle between SEQUENTIAL and SHUFFLE; setShuffleMode stores the
                // choice and shows the message as a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String s = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, s);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String s = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, s);
                }
                break;
            }

           case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a null
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            }
       }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index means no row, so nothing is played.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, so onContextItemSelected gets the row back from
     * getItemId and the action from the group id. Invalid positions get no menu at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(AUDIO_TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone-capable device, matching the check
        // setRingtoneFromTrack makes for type 1.
        if (ringtoneMenuEnabled && isCellularDevice()) {
            menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(AUDIO_SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // An item id of -1 carries no row, so the item is left to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    // Write-settings comes first, then storage: when settings cannot be written
                    // yet the user goes to the settings screen, and onActivityResult later calls
                    // requestStoragePermission with the same group and row.
                    if (canWriteSettings()) {
                        this.requestStoragePermission(RINGTONE_MENU_GROUP, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(RINGTONE_MENU_GROUP, itemIndex);
                    }
                }
                break;

            case NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(NOTIFICATION_MENU_GROUP, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, itemIndex);
                    }
                }
                break;

            case ALARM_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(ALARM_MENU_GROUP, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(ALARM_MENU_GROUP, itemIndex);
                    }
                }
                break;

            // Shares the text built for that row, falling back to listening_to with the station
            // label when the row yields no text.
            case AUDIO_SHARE_MENU_GROUP:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            String message = getNowPlayingText(track);

                            if (message.length() == 0) {
                                String label = LabelUtils.getLabel(this, accentColor);
                                message = getString(R.string.listening_to, label);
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

            case PLAY_AND_CACHE_FROM_WEB_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    // Only cacheable, non-live items can be downloaded and played.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // A new code from RequestCodes.next() for each PendingIntent keeps an
                        // older PendingIntent with the same intent but other extras from being
                        // returned in its place, since PendingIntent matching ignores extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;

                        // The PLAY intent carries the row, playlist id, manager action prefix,
                        // optional title and a second PendingIntent for the manager's load intent;
                        // the cache service fires it when the download allows playback.
                        Intent playIntent = new Intent("com.TordaVik.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX", Radio117155_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.TordaVik.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio117155_PlaylistManager.createLoadIntent(this, "Radio117155_playlist.json");
                        playIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // Goes through the bound cache service when it is available, otherwise
                            // sends the same request as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", pi);

                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case DOWNLOAD_FILE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // AUTOPLAY false; with one it is queued directly.
                        if (audioCacheService == null) {
                            intent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TordaVik.extra.FROM_URI", track.uri);
                            intent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_FILE_MENU_GROUP:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case PLAY_FROM_CACHE_MENU_GROUP:
            case PLAY_FROM_WEB_MENU_GROUP:
                playTrack(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_PLAYBACK_MENU_GROUP:
                // Pause and stop act only when the row is the service's current track on this same
                // playlist; autoplay is switched off first so the service does not move on by
                // itself.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case STOP_PLAYBACK_MENU_GROUP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case QUEUE_FILE_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean queued = false;
                    // For the service's current track playback is stopped before its cache entry
                    // is reset to 0; for any other row only the reset happens, which needs the
                    // bound cache service. The list redraws only when something was reset or
                    // stopped.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.resetItem(playlist.getUri(itemIndex), 0);
                        }
                        queued = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.resetItem(playlist.getUri(itemIndex), 0);
                        queued = true;
                    }
                    if (queued) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_FILE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.TordaVik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TordaVik.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(track.uri);
                        }
                    }
                }
                break;

            case AUDIO_TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        // Sets the item first because onPrepareDialog reads pendingTrackInfoItem
                        // to start the fetch when the progress dialog is shown.
                        pendingTrackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, even one that ended up doing nothing, reports the item as consumed.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type from the podcast preferences, read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // Binds with a START intent; BIND_AUTO_CREATE creates the service if it is not
            // running, and the connection arrives later in onServiceConnected.
            Intent intent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start with a filter listing exactly the actions its
        // onReceive checks; onStop unregisters it and sets the field to null, so the next onStart
        // registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TordaVik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TordaVik.Radio117155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TordaVik.Radio117155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TordaVik.Radio117155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TordaVik.Radio117155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TordaVik.Radio117155.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again once the
        // connection exists.
        updatePlaybackUi();
    }

    /**
     * Refreshes the title, elapsed time, progress poll and buttons, but only when the service is
     * bound and holds this playlist; otherwise the UI is left as it is.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when the title view has not been looked
                // up since onStop or playTrack cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int ms = audioService.getPosition();
                if (ms != -1) {
                    setTimeText(TimeFormatter.format(ms));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Starts the progress poll, which keeps posting itself while the service
                        // reports playing.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped: a manager status of EXPANDED runs another expansion, SAVED
        // loads the saved file if it is at most 24 hours old, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio117155_PlaylistManager.readStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and the current track whenever the screen leaves the
        // foreground.
        saveListPosition();

        retainingConfiguration = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The blinker is stopped and the time view made visible so the screen never returns on an
        // invisible frame.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Saves the playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio117155_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds while a bind is still pending as well as when it completed, then clears both
        // flags so onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Receivers are unregistered and cleared here so onStart registers fresh ones and no
        // broadcast reaches a stopped screen.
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

        // Forces these views to be looked up again after a restart; until then the progress poll
        // and the position broadcast update only the time text.
        trackTitleView = null;
        progressBar = null;

        // Drops any running spinner; the menu item stays, and onCreate or onRestart shows the
        // spinner again if needed.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and forgets the pending item so no result is delivered to
        // this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour; otherwise the controls bar takes the toolbar background.
        // The foreground colour goes to applyThemeColors, where -1 again means use the theme.
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * With -1 the colour is the primary colour of the theme named by toolbar_theme, and without
     * such a theme themeColor keeps its previous value. The accent starts as that colour and
     * becomes the theme's secondary colour when the theme exists. Play, pause and stop are tinted
     * with SRC_IN, and the title and time text take the same colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to the first row when no position has been saved yet.
            int	position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, 0 when none is fully visible as with an empty
            // list, together with the playback state name and current index, in this activity's
            // private preferences; commit writes them synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist. It then restores the
     * scroll position and, if the service is already bound, consumes the pending autoplay request.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio117155));
        } else {
            AudioListAdapter adapter = ((AudioListAdapter) playlistView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so autoplay runs when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this very playlist is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not a track was played, so a later refresh never starts it
                // again.
                autoPlayTrack = -1;
            } else {
                // No request to autoplay; the flag is already false, so returning early leaves it
                // that way.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    // A fresh launch without an AutoPlayTrack extra starts from the first track.
                    playTrack(0);
                }
            }
            // Cleared after the first refresh with a bound service, so later list reloads never
            // autoplay.
            autoPlayOnStart = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // AudioItem goes into the Bundle as a Parcelable; onCreate reads it back under the same
        // key and restarts the fetch through the progress dialog.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // offset is saved.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Both buttons share one listener, which tells OK from Cancel by the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.TordaVik.Radio117155.PlaylistManager.action.SAVE", null, this, Radio117155_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio117155_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is filled before
        // startService delivers the SAVE request.
        Radio117155_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps the type code to its display string and throws for any code other than 1, 2 or 4.
     */
    private String getRingtoneTypeName(int type) {
        int messageId;
        switch (type) {
            case 1:
                messageId = R.string.ringtone;
                break;

            case 2:
                messageId = R.string.notification_sound;
                break;

            case 4:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String message = getString(messageId);
        return message;
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount or a missing card counts as unavailable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private void setTimeText(String text) {
        // Looks the view up again when onCreate or onStop left it null; when the layout has no
        // such view the text is dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing and on this list.
        // Example: the service playing another screen's playlist leaves play visible here.
        boolean show = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the maximum age decides
     * how old a saved file may be.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.TordaVik.Radio117155.PlaylistManager.action.LOAD", null, this, Radio117155_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio117155_playlist.json");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the title view is missing, so it can be saved and shown
        // later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null uri counts as not different, so no fetch is started for it.
        return url != null && !url.equals(lastBadHtml) ? true : false;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service to turn a file name into a path; null or empty names are
        // never available.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The request codes are the menu groups used in requestStoragePermission, so a grant resumes
     * the matching ringtone type from pendingItemIndex. The pending values are cleared after every
     * result, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(pendingItemIndex, 1);
                }
                break;
            }

            case NOTIFICATION_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(pendingItemIndex, 2);
                }
                break;
            }

            case ALARM_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(pendingItemIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist and the
     * playback state, returning whether anything changed so onPostExecute can redraw the list.
     * radio must be assigned before execute because doInBackground reads it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio117155  radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // Cache and download policy are read once per pass, so a change during the loop
                // takes effect on the next pass.
                boolean cacheEnabled = NetworkPolicy.isCacheEnabled();
                boolean downloadEnabled = NetworkPolicy.isDownloadAllowed();

                if (radio.audioService != null) {
                    // playing here means the service holds this playlist; the current item is only
                    // taken from the service in that case.
                    boolean playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    AudioItem currentItem = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    // The loop checks isCancelled on each row so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (radio.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                            // A pinned entry is unpinned when caching is off or its file has gone.
                            // An unpinned DOWNLOADED entry is pinned when caching is on and the
                            // file exists, and otherwise drops to NONE.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                    radio.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.audioCacheService.setPinned(uri, true);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries are queued again only when downloads are allowed and
                            // the item is cacheable and not live. PLAYING or STREAMING marks on
                            // rows that are not the service's current item on this list become
                            // STOPPED.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playing || !isCurrentItem)) {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item gets STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves its state alone.
                        if (playing && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and download reconciliation runs;
                    // continue skips entries that need no change, so changed is set only after an
                    // update.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (radio.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setPinned(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.audioCacheService.setPinned(uri, true);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object item) {
            Boolean	result = (Boolean)item;
            // Redraws only when the pass was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && result.booleanValue() && radio.playlistView != null) {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored PLAYLIST_MODE wins; without it the mode comes from the playlist, then the
        // service, then SEQUENTIAL. valueOf throws when the stored name is not a ShuffleMode
        // constant.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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

    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone-capable device; only PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE? true : false;
    }

    private void playTrack(int index)
    {
        // The local current index is set first, so it is kept even when the method returns early
        // below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter; no adapter, no item at that index, or no bound
        // service means nothing is played.
        AudioListAdapter pl = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = pl != null ? (AudioItem) pl.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // Autoplay is switched off before the play request, as in the other playback paths here.
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the title view lets updatePlaybackUi write the service's now-playing text into
        // it.
        trackTitleView = null;

        // When the service is not bound yet, the play intent is reused to bind so the connection
        // later updates the UI; otherwise the UI is refreshed now.
        if (!serviceBound) {
            serviceBindPending = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    // Makes the service use the given playlist, carrying over its current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Compares with the playlist field, not the argument. When the service holds a
                // distinct object, its current index is carried over only if its list isSameAs the
                // new one; a different list returns before the hand-over at the end.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service list has no index or it no longer points at the service's
                    // current item, that item is looked up in the new list by identity, then by
                    // uri, giving -1 if neither finds it. Example: the current item at row 5 of
                    // the old list, moved to row 2 in the new one, gives index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold leaves its own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so the new
                // rows show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Cleared before the dialog work so onSaveInstanceState stops saving the item and a
        // recreation does not start the fetch again.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Task callbacks may arrive off the UI thread, so the dialog swap is posted to the
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Compares by identity with TrackResult.empty(), so only that instance or null
                    // counts as no result. A live stream with no result records its uri in
                    // lastBadHtml, and the next request for it skips the fetch.
                    if (item.type.isLiveStream() && (result == null || result == TrackResult.empty()) && isDifferentFromLastBad(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackResult trackResult) {
        String shoutcast;
        // A real result puts its description under the title after a blank line and builds the
        // listener lines, with serverStatus != 0 read as online. TrackResult.empty() keeps only the item
        // title.
        if (trackResult != null && trackResult != TrackResult.empty()) {
            // The platform line separator, so a title "Station" with song "Tune" becomes Station,
            // a blank line, then Tune; an empty song title keeps only the item title.
            String RN = System.getProperty("line.separator");
            trackInfoTitle = trackResult.getSongTitle().length() > 0
                    ? item.title + RN + RN + trackResult.getSongTitle()
                    : item.title;

            int statusId = trackResult.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

            // Five lines in order: server status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each from its formatted string resource.
            shoutcast = getString(statusId) + RN +
                    getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + RN +
                    getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + RN +
                    getString(R.string.metadata_max_listeners, trackResult.maxListeners) + RN +
                    getString(R.string.metadata_bitrate, trackResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        // Artist, album and year are always blanked, which hides their sections in the dialog; the
        // description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and for type 1 that the device can make calls. Each failure shows
     * a toast and stops; otherwise SetRingtoneService gets the item, the playlist folder and the
     * type code.
     */
    private void setRingtoneFromTrack(int itemIndex, int type) {
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex)) {
            audioItem = playlist.getItem(itemIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (!isCellularDevice() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context so the request does not hold a reference to this activity.
        Intent intent = new Intent("com.TordaVik.Radio117155.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio117155_PlaylistManager.class);

        // Builds a placeholder with the same name, modes and id as the list made in onCreate and
        // puts it in the manager's static slot before startService; the intent then names the four
        // array resources for the manager to fill it from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio117155/radio_playlist_16";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio117155_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio117155_track_files);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio117155_track_titles);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio117155_track_descriptions);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio117155_track_types);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio117155_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the receiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING.
        showRefreshAction();
    }

    private void hideRefreshAction() {
        // Removing the action view brings back the normal refresh icon; progressWhenReady is
        // cleared so onCreateOptionsMenu will not start the spinner again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void showRefreshAction() {
        // Replaces the refresh icon with an indeterminate ProgressBar. When the menu does not
        // exist yet, progressWhenReady remembers the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        }
        progressWhenReady = refreshMenuItem == null;
    }

    /**
     * Example: title "T", artist "A", year "1999" and no album give "T (A, 1999)", then a space
     * and the uri when it is shareable, all wrapped in listening_to. With no title the uri alone
     * is used; with neither, or a null item, the result is the empty string rather than
     * listening_to with an empty text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                            if (hasYear) {
                                title += ", ";
                                title += year;
                            }
                        } else if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    String url = audioItem.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }
                text = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        String message = (text.length() > 0) ? getString(R.string.listening_to, text) : "";
        return message;
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file opened with mode 0 (MODE_PRIVATE), holding the PLAYLIST_MODE
        // and REPEAT_MODE choices.
        return getSharedPreferences("com.TordaVik.AudioActivity", 0);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on both the shown playlist and the service's playlist, which may be the
        // same object after onServiceConnected, then stored by name; menu callers pass a null
        // message and get no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
             servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service takes the mode through its own setter while the shown playlist takes it in
        // the field; the name is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private ServiceConnection audioServiceConnection = new  ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service object, read through serviceReference,
            // so the service is used by direct calls.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // A service already paused on this list makes the time display blink at once, as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // An empty service takes this playlist. A service already on an equivalent list keeps
            // its own instance, which replaces the shown one and is given to the adapter, so both
            // share the current index and state.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                   audioService.setPlaylist(playlist);
                   audioService.playerType = 3;
                   audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                   playlist = p;
                   audioService.playerType = 3;
                   audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // Autoplay is allowed when the service is stopped, or paused on another list; a
                // service that is playing, or paused on this list, is left alone.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack outranks autoPlayOnStart; both flags are cleared so
                // refreshPlaylistAdapter will not repeat the autoplay.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // As soon as the cache service connects, it is given the shared index file and this
            // screen's playlist cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Radio117155_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Losing the cache service also drops the active ad task reference.
            activeTask = null;
        }
    };

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the one already on screen
            // instead of queueing behind it; empty or null text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
