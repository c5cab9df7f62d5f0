/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, stop, skip, shuffle, repeat, share, track info and set-as-sound
 * actions. onCreate either builds the playlist from resource arrays or asks
 * Radio113764_PlaylistManager to load or expand it, and the answer comes back as a local broadcast
 * handled by PlaylistManagerReceiver. onStart binds the service and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the two must stay
 * paired. The playlist field, the audioService reference and the two autoplay flags are shared by
 * the service connection, the receivers and refreshList. Playback requested at launch starts in
 * whichever of onServiceConnected or refreshList runs once both a playlist and a service exist.
 * Service broadcasts are dropped unless isPlayingPlaylist holds.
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

public class Radio113764 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    /**
     * Set in onCreate only for a fresh launch whose intent lacks a true fromNotification extra.
     * onServiceConnected and refreshList both clear it after acting on it, so at most one of them
     * can start playback from it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Stays -1 until onCreate fills it from LabelUtils.getStationId; it is later passed to
     * LabelUtils.getLabel to build the fallback share text when no track text exists.
     */
    int themeStyle = -1;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog's scroll view, onPrepareDialog reapplies it with a posted scrollTo, and each new
     * dialog from showTrackInfo starts again at 0.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the track info dialog, filled by fillTrackInfo and written to the saved
     * state so the dialog can be refilled after recreation; onPrepareDialog hides any section
     * whose string is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Permission request codes. Each value also records which sound is being set:
     * handleRingtonePermission and onRequestPermissionsResult map the first to a ringtone, the
     * second to a notification sound and the third to an alarm sound.
     */
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 0x00000001;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 0x00000002;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 0x00000003;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int WRITE_SYSTEM_SETTINGS_REQUEST = 0x00000032;
    /**
     * The waiting request code and playlist position of a set-as-sound action, -1 when nothing
     * waits. Both are set together and cleared together on every decline, cancel or completion.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Holds the refresh action while the menu shows it, and is null when the menu removes it or
     * has not been created yet; startRefreshAnimation then only records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist needs expanding; onCreateOptionsMenu keeps the refresh item only
     * while it is set. It is kept across recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner should run once the menu item exists; onCreateOptionsMenu
     * replays it, and it is saved under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up, set by the context menu before the progress dialog
     * shows and cleared by showTrackInfo, a failed asset open, a cancel or onDestroy. A restored
     * non-null value makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup produced no result. isNewHtml compares against it,
     * so asking again about that stream skips the network fetch and shows the plain item info.
     */
    volatile String lastBadHtml;
    /**
     * showToast reuses this single Toast, replacing its text each time instead of creating a new
     * one per message.
     */
    private Toast toast = null;
    /**
     * Defaults used until applyThemeColors replaces them with the toolbar theme or swatch colors.
     */
    private int textColor = 0xDFFFFFFF, textColorSecondary = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * The screen's playlist, null until built or loaded. onServiceConnected may swap it for the
     * service's own instance when isSameAs matches, after which local edits act on the service's
     * object.
     */
    private Playlist playlist;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart re-syncs it.
     */
    private boolean playlistExpandable;
    private AdHandle cacheState;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It can stay
     * non-null after onStop, which is why onStart calls updateNowPlaying at once.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind twice while a connection is
     * still pending.
     */
    private boolean bindPending = false;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only if
     * null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Decide which context menu entries appear and which groups onContextItemSelected acts on. As
     * initialised, ringtone, notification and alarm are off and share is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True keeps the share item in the toolbar with an icon; false removes it from the options
     * menu.
     */
    private boolean shareInMenu = true;
    private TextView titleView;
    /**
     * Last text given to setTitleText, kept even when no title view exists so it can be saved and
     * restored; the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Phase of the blink: the runnable below shows the time when this is true and hides it when
     * false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Blinks the elapsed time while paused. Each place that stops the blinker then forces the time
     * view visible so it does not stay hidden in the off phase.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is looked up lazily and dropped in onStop, so the runnable does
            // nothing while it is missing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Cancelled and cleared in onStop so a running cache sync ends with the screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread; the track info callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private ImageButton playButton, pauseButton, stopButton;

    // types of sound we know how to set
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Passed to setAsSound and named by getSoundTypeName, which throws for any other value.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 otherwise. It takes priority
     * over autoPlayOnStart and is reset to -1 once onServiceConnected or refreshList has acted on
     * it.
     */
    private int autoPlayTrack = -1;
    private static boolean showHints = true;

    /**
     * Shared across instances; isParentReachable asks it whether a parent screen can be navigated
     * to.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Connects the UI to AudioService. On connect it refreshes the controls, restarts the blinker
     * when our playlist is paused, reconciles the local playlist with the service's, and runs any
     * pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object, read once per connection;
            // every later use checks audioService for null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service is already doing.
            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist())
            {
                // we have a connection and it's playing our playlist
                AudioService.PlaybackState ps = audioService.getState();
                if (ps == AudioService.PlaybackState.Paused)
                {
                    // make sure the blinker is running
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null)
            {
                // we have a local playlist
                if (audioService != null)
                {
                    // we have a connection
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service playlist counts as none, so the local playlist is pushed to
                    // the service instead.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // and it has a playlist
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            // it's our playlist

                            // use the service's copy
                            playlist = servicePlaylist;

                            // and update the player type
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // and update the ui
                            RecyclerView recyclerView = Radio113764.this.recyclerView;
                            AudioListAdapter adapter;
                            // The adapter is pointed at the service's instance too, so the list
                            // and playback share one Playlist object and row highlighting follows
                            // the index the service advances.
                            if (recyclerView != null)
                            {
                                adapter = (AudioListAdapter)recyclerView.getAdapter();
                            }
                            else
                            {
                                adapter = null;
                            }
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // initialize the service with our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // A specific track takes precedence over the plain autoplay flag. Both are
                    // cleared so a reconnect does not start playback again. As in refreshList,
                    // playback starts only when the service is stopped, or paused on another
                    // playlist.
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // For example, a launch with AutoPlayTrack 2 while the service is stopped
                    // plays track 2 and leaves the flags at -1 and false; if the service is
                    // already playing, nothing starts but both flags are still cleared.
                    if (autoPlayTrack >= 0)
                    {
                        // caller requested playback at specific track
                        if (mayAutoPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    }
                    else if (autoPlayOnStart)
                    {
                        // caller requested playback
                        if (mayAutoPlay) playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        // Only serviceBound is reset here; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it gives the service the shared index file name
     * and this screen's playlist cache file name; disconnect clears the bound flag and cacheState.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setIndexFile("audio_cache.dat");
            cacheService.setPlaylistCacheFileName("Radio113764_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheState = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio113764_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared NavigationHelper using the key
     * "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases a fixed word and appends a suffix, giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False for null and for the uri recorded in lastBadHtml. For example, after a stream at uri U
     * returned no info, asking about U again skips the fetch and shows the item's own fields at
     * once.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * setAsSound refuses to continue unless the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a manager reporting
     * PHONE_TYPE_NONE gives false. The result hides the ringtone menu entry and makes setAsSound
     * refuse ringtones.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Builds the "listening to" text for an item. With a title, the result is the title, then any
     * of artist, album and year in parentheses joined by ", ", then the uri if the item has one.
     * For example, title "Song", artist "Ann", year "1999", with no album and no uri, gives "Song
     * (Ann, 1999)". Without a title the uri is used alone, and a null item gives an empty string.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";
        String title = null;
        // The do/while(false) lets the no-title case break out early with text set to the uri or
        // left empty.
        do
        {
            if (item != null)
            {
                title = item.title;
                if (title == null || title.length() <= 0)
                {
                    if (item.uri != null && item.uri.length() > 0)
                    {
                        text = item.uri;
                    }
                    break;
                }

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title is left as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }

                    }
                    title += ")";
                }
                // The uri goes after the parentheses, separated by a space, only when the item
                // reports it as shareable.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
        } while (false);
        // Non-empty text is wrapped in the listening_to format; an empty result lets callers fall
        // back to the station label.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Syncs title, elapsed time and play/pause buttons with the service, but only when it holds
     * our playlist. The title is pulled only while titleView is null, which playTrack and onStop
     * force, so a new track gets a fresh lookup; at other times the title is set by the receiver.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    String trackTitle = audioService.getNowPlayingText();
                    setTitleText(trackTitle);
                }
                // A position of -1 means nothing is loaded and is shown as 0:00.
                int pos = audioService.getPosition();
                String time = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(time);
                // Starts the once-a-second updater only while playing; it reposts itself and stops
                // on the first run that finds playback halted.
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Reads the service position once a second, writing it to the seek bar when one is held and
     * always to the time text. It reposts itself on the seek bar or time view while the service
     * plays.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        setTimeText(time);
                    }
                    else
                    {
                        // -1 means we have nothing to play
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        String time = TimeFormatter.format(pos);
                        setTimeText(time);
                    }
                    else
                    {
                        // -1 means we have nothing to play
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * statusText is recorded even when no title view exists, so the text is still saved and
     * restored across recreation; the view is looked up on first use.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * The time view is looked up on first use and cached until onStop drops it.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows exactly one of play and pause: pause while our playlist plays, play otherwise. The
     * flag is forced false when the service holds another playlist, so playback from elsewhere
     * shows play here.
     */
    private void updatePlayButtons(boolean playing)
    {
        playing = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks index as current, then hands the playlist and index to the service through a play
     * intent. It needs an adapter item at index and a connected service; otherwise only the local
     * current index changes.
     */
    private void playTrack(int index)
    {
        // set the current track
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // pass the track to the service
        RecyclerView recyclerView = this.recyclerView;
        AudioListAdapter adapter = recyclerView != null ? (AudioListAdapter)recyclerView.getAdapter() : null;
        AudioItem data = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (data != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateNowPlaying fetch the now-playing text for
            // the new track.
            titleView = null;
            // serviceBound can be false while audioService is still set, for example after
            // onServiceDisconnected, so the play intent is also used to bind again.
            if (!serviceBound)
            {
                // service is not bound, connect the ui
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
     * telephony for ringtones; each failure shows a long toast and stops. On success the item, the
     * playlist folder and the sound type go to SetRingtoneService, whose outcome comes back as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int position, int soundType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE)
                    {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
                    startServiceIntent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", item);
                    startServiceIntent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startServiceIntent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(startServiceIntent);
                }
                else
                {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display name for toast messages; any value other than the three
     * constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        switch (soundType)
        {
            case SOUND_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(nameId);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager: a fresh
     * expander is published through the manager's static setter, then an EXPAND intent carries the
     * four resource ids, the JSON file name and a save-after-expanding flag. The PLAYLIST_EXPANDED
     * or ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.TordaVik.Radio113764.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113764_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio113764/radio_playlist_11";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the saved preference through getPlaylistMode, while repeat always
        // starts at OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio113764_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113764_track_files);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113764_track_titles);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113764_track_descriptions);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113764_track_types);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113764_playlist.json");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillisecs. onCreate
     * passes one day, 86,400,000 ms, normally and 0 when a track info dialog or lookup is being
     * restored. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.TordaVik.Radio113764.PlaylistManager.action.LOAD", null, this,
                Radio113764_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113764_playlist.json");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the saved position. With both a playlist and a service it also runs pending autoplay,
     * using the same stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshList()
    {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113764);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    // caller requested playback at specific track
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayOnStart)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(0);
                    }
                }
                // Cleared even when a specific track was used or playback was refused, so launch
                // autoplay is attempted at most once.
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE in a named file, separate from the activity-private
     * preferences that store the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.TordaVik.AudioActivity", 0);
    }
    
    /**
     * Publishes the current playlist through the manager's static setter and starts a SAVE to the
     * JSON file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.TordaVik.Radio113764.PlaylistManager.action.SAVE", null, this,
                Radio113764_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113764_playlist.json");
        Radio113764_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Takes the shuffle mode from the first available source: saved preference, local playlist,
     * service, then SEQUENTIAL. Because the preference wins, a mode chosen through setPlaylistMode
     * persists across launches.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        do
        {
            if (mode != null)
            {
                break;
            }

            if (playlist != null)
            {
                mode = playlist.shuffleMode;
                break;
            }

            if (audioService != null)
            {
                mode = audioService.getShuffleMode();
                break;
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        } while (false);

        return mode;
    }

    /**
     * Writes the mode to both the local and the service playlist, which may be separate objects,
     * then stores its name. A null or empty toast shows nothing, which the options menu items use.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE,
     * and shows the toast only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        // save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Replaces the refresh action with an indeterminate ProgressBar; with no menu item yet it only
     * sets progressPending so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            pending = false;
        }
        else
        {
            // the menu isn't ready yet, start once it is
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Restores the plain refresh icon and clears the pending flag so a later menu rebuild does not
     * restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        // handle the click
        if (view != null)
        {
            int id = view.getId();

            // Play hands the local playlist to the service and resumes at its current index, or 0
            // without a playlist, even when the service held another playlist.
            if (id == R.id.play)
            {
                // start playing
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
                    intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // pause playing
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                // stop playing
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // skip to previous track
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // update the playlist itself
                    playlist.previous();

                    // then update the adapter
                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter;
                    if (recyclerView != null)
                    {
                        adapter = recyclerView.getAdapter();
                    }
                    else
                    {
                        adapter = null;
                    }
                    if (adapter != null)
                    {
                        // and make it show the current item
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String text = getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // skip to next track
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // update the playlist itself
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // then update the adapter
                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter;
                    if (recyclerView != null)
                    {
                        adapter = recyclerView.getAdapter();
                    }
                    else
                    {
                        adapter = null;
                    }
                    if (adapter != null)
                    {
                        // and make it show the current item
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String text = getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // toggle shuffle mode
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // toggle repeat mode
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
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
     * Negative positions are ignored; any other row starts playing at that index.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the position, which
     * onContextItemSelected reads back. The groups added here are 6 for track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share; track info is offered only when the item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // add submenu items to set as either ringtone, notification or alarm sound
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
            {
                // only allow ringtones if we have telephony
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113764_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id
        // from the layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, which is used without a null check.
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hideAd = false;
        if (themeStyle == -1)
        {
            // get the current theme
            themeStyle = LabelUtils.getStationId(this);
        }

        // Restores what onSaveInstanceState wrote. An open track info dialog or a pending lookup
        // sets hideAd, which later makes the playlist load accept only a file of age 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hideAd = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                hideAd = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay applies only to a fresh launch: with a saved state both values end as -1 and
        // false. A fromNotification launch does not autoplay from the start, yet an AutoPlayTrack
        // extra is still honoured.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlayOnStart = savedInstanceState == null &&
                    !intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            autoPlayOnStart = savedInstanceState == null;
        }

        // When the manager is idle, an expandable playlist is requested from the saved file
        // (expanded on a NOT_LOADED reply), and a plain one is built from the resource arrays and
        // shown at once.
        if (!Radio113764_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113764_track_types,
                            R.array.Radio113764_track_files);
            if (!playlistExpandable)
            {
                // build the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio113764/radio_playlist_11";
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio113764_track_files,
                                R.array.Radio113764_track_titles,
                                R.array.Radio113764_track_descriptions,
                                R.array.Radio113764_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                this.playlist = resources.build();
                refreshList();
            }
            else
            {
                needRefreshAction = true;
                // if the app isn't busy, a playlist up to a day old is good enough
                long delay = (!showingTrackInfo && !hideAd) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(delay);
            }
        }
        else
        {
            // While the manager is busy, its pending reply will supply the playlist; on a fresh
            // launch the expandable flag is recomputed because no saved value exists.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Radio113764_track_types, R.array.Radio113764_track_files);
            }
            if (Radio113764_PlaylistManager.isExpanding(this))
            {
                // expansion is already running, show its progress
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's primary color.
        applyThemeColors(-1);
    }

    /**
     * Binds to AudioService unless a bind is live or pending, then registers the three receivers.
     * The connection callback arrives later, so updateNowPlaying here uses the audioService still
     * held from before onStop, if any.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending)
        {
            // service is not bound, connect the ui
            bindPending = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed without delivering this
            // intent to onStartCommand; playback is started with startService elsewhere.
            Intent intent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            // Service broadcasts this screen mirrors onto its controls; CATEGORY_DEFAULT is also
            // added to the filter.
            IntentFilter filter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
            filter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
            filter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
            filter.addAction("com.TordaVik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null)
        	{
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        	}
        }
        if (ringtoneReceiver == null)
        {
            // Results of the set-as-sound service.
            IntentFilter filter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TordaVik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null)
        	{
            	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        	}
        }
        if (playlistReceiver == null)
        {
            // Replies from the playlist manager for load, save, expand and errors.
            IntentFilter filter = new IntentFilter("com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TordaVik.Radio113764.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null)
        	{
            	localBroadcastManager.registerReceiver(playlistReceiver, filter);
        	}
        }
        updateNowPlaying();
    }

    /**
     * Saves the list position on every pause so the list can scroll back after a refresh or
     * recreation.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves what onCreate restores. The pending item is written only when non-null, so a restored
     * null means no lookup was running, and the scroll offset is read from the dialog only while
     * it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            // we were getting track info
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart: stops the blinker and shows the time, saves an expandable playlist unless
     * the manager is already saving or expanding, cancels the cache task, unbinds, unregisters
     * every receiver and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (playlistExpandable)
        {
            // make sure playlist gets saved
            if (!Radio113764_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means bindService was called with this connection; both are reset so the
        // next onStart binds again.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these forces fresh lookups after a restart, and a null titleView lets
        // updateNowPlaying refill the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Loads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);
    }

    /**
     * Cancels any running track info lookup and forgets its item, then drops the service reference
     * before the base teardown.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Mirrors service broadcasts onto the controls, and ignores every broadcast while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
    
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action))
            {
                // update the indicator
                String stateString = intent.getStringExtra("com.TordaVik.extra.STATE");
                intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState)
                {
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
    
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
    
                    case Preparing:
                        if (audioService != null)
                        {
                            String text = audioService.getNowPlayingText();
                            setTitleText(text);
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
    
                    // Stopped stops the blinker over "0:00"; only Paused starts it.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it is null or already shows the
                        // no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
    
                }
                // Every state change redraws the list so the row indicators follow playback.
                RecyclerView recyclerView = Radio113764.this.recyclerView;
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when absent and is formatted by TimeFormatter,
                    // as in progressUpdater.
                    int pos = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                }
                else
                {
                    int pos = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                }
    
            }
            else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is blanked unless the current status is null or no_track, matching the
                // Stopped handling.
                String title = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTitleText(title);
    
            }
            else if ("com.TordaVik.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to update
            }
            else if ("com.TordaVik.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Clears the task fields at once, then posts the swap from spinner to info dialog to the main
     * thread handler. A live stream with no result records its uri in lastBadHtml so the next
     * request skips the fetch.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(Radio113764.this, item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // == compares identity with the object TrackResult.empty() returns.
                    if (item.type.isLiveStream() && (result == null || result == TrackResult.empty()))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Artist, album and year are always reset to empty, so those dialog sections stay hidden; only
     * the title, the stream status block and the description are filled.
     */
    private static void fillTrackInfo(Radio113764 activity, AudioItem item, TrackResult result)
    {
        String listeners = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        String nl = System.getProperty("line.separator");
        // Without a result only the item's title is used and the status block stays empty.
        if (result == null || result == TrackResult.empty())
        {
            activity.trackInfoTitle = item.title;
            listeners = "";
        }
        else
        {
            // add the description to the title
            String description = result.getSongTitle();
            if (description.length() > 0)
            {
                // For example, title "Song" and description "Live set" become "Song", a blank
                // line, then "Live set", joined with the platform line separator. getSongTitle
                // must not return null.
                activity.trackInfoTitle = item.title + nl + nl + description;
            }
            else
            {
                activity.trackInfoTitle = item.title;
            }
            // we have real stream info, show it 
            int listenerCount = result.currentListeners;
            int totalListeners = result.uniqueListeners;
            String statusString = activity.getString(result.serverStatus != 0 ? 
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            // Five lines joined by the platform separator: online or offline, current and unique
            // listeners, peak, maximum and bitrate, each from its own format string.
            listeners = statusString + nl +
                        activity.getString(R.string.metadata_current_listeners, listenerCount, totalListeners) + nl +
                        activity.getString(R.string.metadata_peak_listeners, result.peakListeners) + nl + 
                        activity.getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                        activity.getString(R.string.metadata_bitrate, result.bitrate);
        }
        activity.trackInfoShoutcast = listeners;

        // The description section always comes from the item itself, not from the lookup result.
        listeners = item.description;
        activity.trackInfoDescription = listeners;
    }

    /**
     * False without a cache service or with an empty path; otherwise true only when the service's
     * resolved path exists on disk.
     */
    private static boolean isCachedFile(Radio113764 activity, String filePath)
    {
        boolean result = false;
        // sanity check the filePath
        AudioCacheService cacheService = activity.cacheService;
        do
        {
            if (cacheService == null)
            {
                break;
            }
            if (filePath == null || filePath.length() <= 0)
            {
                break;
            }

            File f = new File(cacheService.getFilePath(filePath));
            result = f.exists();
        } while (false);
        return result;
    }

    /**
     * Reconciles each playlist item's cache entry with disk and playback: unpins entries whose
     * file is gone or whose cache is disabled, pins downloads still on disk, requeues queued
     * downloads when downloading is allowed, and sets playing, streaming, paused or stopped
     * states. The activity field must be set before execute, since doInBackground reads it without
     * a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio113764 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = NetworkPolicy.isCacheEnabled();
                boolean autoDownload = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // With another playlist in the service, items are compared against
                    // AudioItem.empty() to decide isCurrentItem.
                    boolean isCurrentService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentService ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every pass, so a cancel from onStop ends the loop
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentTrack);
                        if (activity.cacheService.contains(uri))
                        {
                            // check for changed cache conditions
                            CacheItem entry = activity.cacheService.getItem(uri);
                            if (entry.pinned)
                            {
                                // make sure the file hasn't been removed
                                if (!cacheEnabled || !isCachedFile(activity, entry.fileName))
                                {
                                    // cached file has been removed or cache has been disabled
                                    activity.cacheService.setPinned(uri, false);
                                    dataChanged = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // hasn't been pinned yet ...
                                if (!cacheEnabled || !isCachedFile(activity, entry.fileName))
                                {
                                    // ... and the file is gone or cache has been disabled
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    // ... and the file is still there
                                    activity.cacheService.setPinned(uri, true);
                                }
                                // A downloaded, unpinned entry always changes: either reset to
                                // NONE or pinned.
                                dataChanged = true;
                            }
                            CacheItem.CacheState state = entry.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    // pick up missed updates if they've been enabled
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING)
                            {
                                // no track is playing or this track isn't playing
                                if (!isCurrentService || !isCurrentItem)
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves it alone.
                        if (isCurrentService && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pin and download checks run; playback states are
                    // left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri))
                        {
                            // check for changed cache conditions
                            CacheItem entry = activity.cacheService.getItem(uri);
                            if (entry.pinned)
                            {
                                // make sure the file hasn't been removed
                                if (!cacheEnabled || !isCachedFile(activity, entry.fileName))
                                {
                                    // cached file has been removed or cache has been disabled
                                    activity.cacheService.setPinned(uri, false);
                                    dataChanged = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // hasn't been pinned yet ...
                                if (!cacheEnabled || !isCachedFile(activity, entry.fileName))
                                {
                                    // ... and the file is gone or cache has been disabled
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    // ... and the file is still there
                                    activity.cacheService.setPinned(uri, true);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this unboxing does not meet null.
            boolean dataChanged = (Boolean)result;

            if (!isCancelled() && dataChanged)
            {
                // refresh the display if the data has changed
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Share is either forced into the toolbar with an icon or removed; refresh is kept only while
     * needRefreshAction holds, and a pending spinner starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super call is the base class's own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left unhandled go to the base class; the two shuffle items leave handled false, so
     * they also reach it after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId())
        {
            // The current-track item only shows a no_current_track toast.
            case R.id.goto_current_track:
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // simulate pressing the stop button
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The list position is saved first so refreshList can scroll back once the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text plus a shareable uri when it has a track,
            // then the local current item through buildListeningText, then the station label. For
            // example, now-playing "Song" with shareable uri U shares listening_to("Song"), a
            // space and U.
            case R.id.share:
                String listeningText = "";
                Intent shareIntent;
                String shareText = null;
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, title); 
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (listeningText.length() > 0)
                        {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0)
                {
                    listeningText = getString(R.string.listening_to, LabelUtils.getLabel(this, themeStyle));
                }
                shareText = listeningText;
                shareIntent =  new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Context items carry the playlist position as their item id and the action as their group id,
     * as added in onCreateContextMenu. Every known group returns true, even when its guard skipped
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // allow menu items to set sounds
        int id = item.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent intent = null;
        switch (group)
        {
            // Ringtone, notification and alarm first need write-settings access. With it, the
            // storage permission step runs; without it, the user is asked to open the settings
            // screen first. The request code passed along names the sound kind.
            case 1:
                // set as ringtone
                if (ringtoneAllowed)
                {
                    boolean hasWriteSettingsPermission = canWriteSettings();
                    if (hasWriteSettingsPermission)
                    {
                        handleRingtonePermission(PERMISSION_REQUEST_READ_EXTERNAL_STORAGE, id);
                    }
                    else
                    {
                        handleWriteSettingsPermission(PERMISSION_REQUEST_READ_EXTERNAL_STORAGE, id);
                    }
                }
                break;

            case 2:
                // set as notification
                if (notificationAllowed)
                {
                    boolean hasWriteSettingsPermission = canWriteSettings();
                    if (hasWriteSettingsPermission)
                    {
                        handleRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                    else
                    {
                        handleWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;

            case 3:
                // set as alarm
                if (alarmAllowed)
                {
                    boolean hasWriteSettingsPermission = canWriteSettings();
                    if (hasWriteSettingsPermission)
                    {
                        handleRingtonePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, id);
                    }
                    else
                    {
                        handleWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, id);
                    }
                }
                break;

            // Shares the chosen row's listening text, or the station label when that text is
            // empty; a missing item or playlist shows an error toast instead.
            case 4:
                // show share dialog
                if (shareAllowed)
                {
                    String listeningText = "";
                    Intent shareIntent;
                    String shareText = null;
                    int menuId = R.string.error_could_not_get_selected_item;
                    if (playlist != null)
                    {
                        AudioItem data = playlist.getItem(id);
                        if (data != null)
                        {
                            listeningText = buildListeningText(data);
                            if (listeningText.length() == 0)
                            {
                                listeningText = getString(R.string.listening_to, LabelUtils.getLabel(this, themeStyle));
                            }
                            shareText = listeningText;
                            shareIntent =  new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            intent = shareIntent;
                        }
                        else
                        {
                            menuId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, menuId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        menuId = R.string.error_no_playlist;
                        Toast.makeText(this, menuId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // pendingTrackInfoItem must be set before showDialog, because onPrepareDialog for the
            // progress dialog reads it to choose and start the lookup.
            case 6:
                // show track metadata
                if (playlist != null)
                {
                    AudioItem data = playlist.getItem(id);
                    if (data != null)
                    {
                        pendingTrackInfoItem = data;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            // Queues a download directly when the cache service is bound, else sends a DOWNLOAD
            // intent with AUTOPLAY false; live streams and non-cacheable items are skipped.
            case 12:
                // start downloading without autoplay
                if (playlist != null)
                {
                    AudioItem data = playlist.getItem(id);
                    if (data != null && data.isCacheable() && !data.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // use the service instance
                            cacheService.queueDownload(data.uri);
                        }
                        else
                        {
                            intent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TordaVik.extra.FROM_URI", data.uri);
                            intent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                // cancel the download
                if (playlist != null && cacheService != null)
                {
                    AudioItem data = playlist.getItem(id);
                    if (data != null)
                    {
                        cacheService.cancelDownload(data.uri);
                    }
                }
                break;

            // Deletes through the bound cache service when present, else through a DELETE intent.
            case 19:
                // delete cached file
                if (playlist != null)
                {
                    AudioItem data = playlist.getItem(id);
                    if (data != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(data.uri);
                        }
                        else
                        {
                            intent = new Intent("com.TordaVik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TordaVik.extra.FROM_URI", data.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Builds a pending PLAY intent for this track and playlist, carrying a pending LOAD of
            // the saved playlist, and hands it to the cache service to fire after the download.
            // Each PendingIntent gets its own RequestCodes.next() code, so they do not replace one
            // another.
            case 11:
                // start downloading with autoplay
                if (playlist != null)
                {
                    AudioItem data = playlist.getItem(id);
                    if (data != null && data.isCacheable() && !data.type.isLiveStream())
                    {
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = data.title;
                        Intent autoIntent = 
                            new Intent("com.TordaVik.audio.action.PLAY", null, this, AudioService.class);
                        autoIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", id);
                        autoIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            autoIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX", Radio113764_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            autoIntent.putExtra("com.TordaVik.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio113764_PlaylistManager.createLoadIntent(this, "Radio113764_playlist.json");
                        // let the service reload the playlist when it starts playing
                        PendingIntent pi = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        autoIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT", pi);
                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, autoIntent, 0);
                        if (playIntent != null)
                        {
                            // use either the service instance or an intent to start the service
                            if (cacheService != null)
                            {
                                cacheService.download(data.uri, false, true, playIntent);
                            }
                            else
                            {
                                intent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TordaVik.extra.FROM_URI", data.uri);
                                intent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                                intent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Resets the row's cache entry; when it is the current track of our playlist in the
            // service, playback is stopped first. The list redraws only when something was reset
            // or stopped.
            case 18:
                boolean changed = false;
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                        {
                            cacheService.resetItem(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.resetItem(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView recyclerView = Radio113764.this.recyclerView;
                        if (recyclerView != null)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                // refresh the list
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Pause and stop below act only on the current track of our playlist in the service.
            case 16:
                // pause the current track
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentService = playlist.isSameAs(servicePlaylist);
                    if (isCurrentService && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                // stop the current track
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentService = playlist.isSameAs(servicePlaylist);
                    if (isCurrentService && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Both groups play the selected row.
            case 14:
            case 15:
                // start playing the selected track
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Below Android M the write-settings check is skipped and access is assumed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request, then asks the user to open the write-settings screen. OK
     * launches it for a result; any other answer or a cancel clears the pending pair.
     * onActivityResult continues with handleRingtonePermission once access is granted.
     */
    private void handleWriteSettingsPermission(int soundType, int id)
    {
        pendingPermissionRequest = soundType;
        pendingPermissionPosition = id;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings screen at the com.TordaVik package.
                        intent.setData(Uri.parse("package:com.TordaVik"));
                        startActivityForResult(intent, WRITE_SYSTEM_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio113764.this.pendingPermissionRequest = -1;
                        Radio113764.this.pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Radio113764.this.pendingPermissionRequest = -1;
                Radio113764.this.pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, the rationale dialog or a direct request follows,
     * using soundType as the request code so onRequestPermissionsResult can finish; with it,
     * setAsSound runs at once and the pending pair is cleared.
     */
    private void handleRingtonePermission(int soundType, int id)
    {
        pendingPermissionRequest = soundType;
        pendingPermissionPosition = id;
        int permissionCheck = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // If we should give explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio113764.this, 
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio113764.this.pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio113764.this.pendingPermissionRequest = -1;
                                Radio113764.this.pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio113764.this.pendingPermissionRequest = -1;
                        Radio113764.this.pendingPermissionPosition = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                // ask for the permission directly
                ActivityCompat.requestPermissions(this, 
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // we have permission, perform the operation
            switch (soundType)
            {
                case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                    setAsSound(id, SOUND_TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(id, SOUND_TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setAsSound(id, SOUND_TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * soundType here is the request code. Only a granted first result continues with the saved
     * position, and the pending pair is cleared in every case, including unknown codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int soundType, String permissions[], int[] grantResults)
    {
        // if request is cancelled, the result arrays are empty
        switch (soundType)
        {
            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionPosition, SOUND_TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionPosition, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionPosition, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(soundType, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * On return from the settings screen, access is checked again; the sound step resumes only
     * when both pending values are set, and a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SYSTEM_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1)
                {
                    handleRingtonePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog refilling them
     * before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the showing flag so the saved state no longer
                        // restores the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog so the next
                // request builds a fresh one; with no task running nothing is cleared.
                p.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = p;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For track info, fills each section and hides its heading, line and text together when the
     * string is empty. For the progress dialog, starts the lookup for pendingTrackInfoItem: a
     * network fetch for live streams, an asset read, or a uri lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Filling is skipped unless showTrackInfo opened the dialog and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title text instead.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                            trackInfoTitle : getString(R.string.track_has_no_title); 
                    textView.setText(text);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // set the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem pendingItem = pendingTrackInfoItem;
                // Without a pending item there is nothing to look up, so the spinner is removed on
                // the next handler turn.
                if (pendingItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                    break;
                }
                // A live stream is fetched only when its uri differs from the last one that gave
                // no result; otherwise the plain item info shows at once.
                if (pendingItem.type.isLiveStream())
                {
                    if (isNewHtml(pendingItem.uri))
                    {
                        pendingTrackInfoItem = pendingItem;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackResult result)
                            {
                                showTrackInfo(pendingItem, result);
                            }
                        });
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{pendingItem.uri});
                    }
                    else
                    {
                        showTrackInfo(pendingItem, TrackResult.empty());
                    }
                    break;
                }
                pendingTrackInfoItem = pendingItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackResult result)
                    {
                        showTrackInfo(pendingItem, result);
                    }
                };
                if (pendingItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String name = pendingItem.uri;
                        // Assets live under the playlist folder when one is set: folder "tracks"
                        // and uri "a.mp3" open "tracks/a.mp3", while a null or empty folder opens
                        // "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String filename = folder != null && !"".equals(folder) ? 
                            folder + "/" + name : name;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // show what we know about the track without the file's metadata
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    fillTrackInfo(Radio113764.this, pendingItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Items that are neither live streams nor assets are looked up through
                    // UrlInfoTask by their uri.
                    UrlInfoTask cacheTask = new UrlInfoTask(listener);
                    trackInfoTask = cacheTask;
                    cacheTask.execute(new String[]{pendingItem.uri});
                }
                break;
        }
    }

    /**
     * Returning to an expandable playlist refreshes ads and re-syncs it: an EXPANDED manager
     * status expands again, and a SAVED one loads the file if it is under a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio113764_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long delay = 24 * 60 * 60 * 1000L;
                loadPlaylist(delay);
            }
        }
    }

    /**
     * A first argument other than -1 is used as the controls' background color, then the swatch
     * color sets the text and icon tint.
     */
    @Override
    protected void onToolbarSwatchReady(int stateSetIndex, int swatchColor)
    {
        if (stateSetIndex != -1)
        {
            toolbarColor = stateSetIndex;
            LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (contentAdLayout != null)
            {
                contentAdLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    /**
     * With -1, the toolbar theme's primary color is used when that attribute resolves, else the
     * previous textColor stays. The secondary color is derived from the primary through the same
     * theme, and play, pause, stop, title and time are tinted with the primary.
     */
    private void applyThemeColors(int newColor)
    {
        // choose contrasting primary and secondary colors
        if (newColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = newColor;
            }
        }
        else
        {
            textColor = newColor;
        }
        textColorSecondary = textColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            textColorSecondary = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        // use the primary color for the buttons, etc.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Takes playlists published by the manager. LOADED and EXPANDED both adopt the manager's
	 * current playlist with repeat OFF and the saved shuffle mode, sync it with the service and
	 * redraw; LOADED also saves it and refreshes the controls, EXPANDED stops the spinner.
	 * NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
        @Override
		public void onReceive(Context context, Intent intent) 
		{
            String action = intent.getAction();
            if ("com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the
                // previous local playlist; a service without a playlist also counts.
                boolean isCurrentService = audioService != null &&
                    (audioService.getPlaylist() == null || 
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio113764_PlaylistManager.getCurrentPlaylist();
                do
                {
                    // A null playlist from the manager leaves the screen unchanged.
                    if (list == null)
                    {
                        break;
                    }
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio113764.this, playlist);
                    refreshList();
                    savePlaylistFile();
                    if (isCurrentService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        // we have a connection and it's playing our playlist
                        AudioService.PlaybackState ps = audioService.getState();
                        if (ps == AudioService.PlaybackState.Paused)
                        {
                            // make sure the blinker is running
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                } while (false);
            }
            else if ("com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // need to expand the playlist
                expandPlaylist();
            }
            else if ("com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as for LOADED, taken against the playlist held before the expansion.
                boolean isCurrentService = audioService != null &&
                    (audioService.getPlaylist() == null || 
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio113764_PlaylistManager.getCurrentPlaylist();
                do
                {
                    if (list == null)
                    {
                        break;
                    }
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio113764.this, playlist);
                    refreshList();
                    if (isCurrentService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                } while (false);
                stopRefreshAnimation();
            }
            else if ("com.TordaVik.Radio113764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.TordaVik.Radio113764.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        }
    }

    /**
     * The gate for most UI updates: true only when there is a connected service and a local
     * playlist that isSameAs as the service's.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Moves the service onto newPlaylist while keeping the track the service is on. Both receivers
     * assign the new list to activity.playlist before calling this, so the equals test below
     * compares the service's copy with the new list itself. If the service holds a different
     * playlist (not isSameAs), this returns without handing anything over, and that playback
     * carries on undisturbed.
     */
    private static void syncPlaylist(Radio113764 activity, Playlist newPlaylist)
    {
        if (activity.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.ensureLoaded is called before the comparisons below.
                Playlist.ensureLoaded();
                if (!servicePlaylist.equals(activity.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // sync the new playlist with the service's playlist
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(oldIndex), activity.audioService.getCurrentItem()))
                    {
                        AudioItem oldItem = activity.audioService.getCurrentItem();
                        oldIndex = -1;
                        if (oldItem != null)
                        {
                            // find the old audio item's index in the new playlist
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1)
                            {
                                oldIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        }
                    }
                    // An index not valid in the new list, including -1, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(oldIndex))
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes over the service's playback state so saveListPosition records
                // it.
                newPlaylist.playbackState = activity.audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives this one.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

	/**
	 * Registered in onStart for the results of the SetRingtoneService requests that setAsSound
	 * sends.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent) 
		{
            // neither result needs any handling here
            String action = intent.getAction();
            if ("com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.TordaVik.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
	}

}
