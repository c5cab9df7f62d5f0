/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService plus an optional bound AudioCacheService. The playlist is either
 * built straight from string-array resources or loaded and expanded by the
 * Radio113956_PlaylistManager service. The manager's results arrive as local broadcasts in
 * PlaylistManagerReceiver, which replaces currentPlaylist, lines it up with the service's playlist
 * and redraws the list. AudioServiceReceiver turns playback broadcasts into title, time, seek bar
 * and play/pause changes, but only while the service holds this playlist. Receivers and the
 * service binding are set up in onStart and released in onStop. Context-menu entries share tracks,
 * show a track-info dialog filled by a background task, manage cached downloads and set ringtones
 * after write-settings and storage permission checks.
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu callback. The adapter is built in refreshList with this activity passed for those
 * roles.
 */
public class Radio113956 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    /**
     * Read only in onCreateOptionsMenu: true keeps the share item and shows it in the toolbar,
     * false removes it from the menu.
     */
    private boolean shareAction = true;

    /**
     * These four flags gate both the context-menu entries and their handlers in
     * onContextItemSelected. With the values set here only the share entry is offered among them,
     * next to the track info entry. The ringtone entry also needs hasTelephony().
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private static boolean enabled = true;

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is
     * recreated for a configuration change, and reset to false in onPause.
     */
    private boolean retaining;
    /**
     * Holds the display rotation read at the end of onCreate; it stays -1 when no display was
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Station label id, -1 until onCreate fills it from LabelUtils.getStationId. Both share paths
     * use it to build fallback text when a track yields no text.
     */
    int labelId = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist currentPlaylist;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, only on a fresh start. -1
     * means no request. Whichever of onServiceConnected or refreshList first has both a playlist
     * and the service resets it to -1, so the request is used at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to start
     * once the playlist and the service are both ready, and is cleared after the first attempt.
     */
    private boolean autoPlayFirst;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved in
     * instance state and compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHandle cacheRequest;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceConnected is true between onServiceConnected and unbind or disconnect. serviceBinding
     * is set just before bindService, so onStart will not bind twice and onStop still unbinds when
     * the connection callback has not arrived yet.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. While it is null the cache actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * True when the track resources can be refreshed. It decides whether the refresh menu item
     * exists, whether onStop saves the playlist, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private Toast toast = null;
    /**
     * needRefreshAction keeps the refresh menu item. progressWhenReady records a spinner that was
     * asked for before that menu item existed, and onCreateOptionsMenu starts it later.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and list position waiting on a
     * permission step. Both are -1 when nothing is pending, and every denial, cancel or completion
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track info dialog state. showingTrackInfo marks an open dialog, and the trackInfo strings
     * fill its sections; all of these survive recreation through onSaveInstanceState.
     * trackInfoItem is the track whose info is being fetched, and trackInfoTask is the running
     * fetch.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * URL of the last live stream whose status lookup produced no result. isNewHtml returns false
     * for it, so asking again shows the dialog without fetching. It is volatile because it is read
     * and written from posted callbacks, and it is kept in instance state.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    /**
     * primaryColor is replaced by applyToolbarColor and tints the play, pause and stop icons and
     * the title and time text. secondaryColor is derived from it there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Radio113956_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Radio";
        return activityType;
    }

    /**
     * Builds the analytics event prefix. Worked through: "Radio" is not empty, so it becomes
     * "Radio_", is lowercased to "radio_" and gets "event" appended, giving "radio_event". The
     * null branch cannot fire with a literal.
     */
    private static String eventPrefix()
    {
        String eventPrefix = "Radio";
        if(eventPrefix != null && eventPrefix.length() > 0)
            eventPrefix += "_";
        if(eventPrefix == null)
            eventPrefix = "";
        eventPrefix = eventPrefix.toLowerCase() + "event";
        return eventPrefix;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        boolean parentReachable = navigationHelper.isReachable(this, "material");
        return parentReachable;
    }

    @Override
    protected boolean isDetailActivity()
    {
        boolean detailActivity = false;
        return detailActivity;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean handle = false;
        return handle;
    }

    // <editor-fold defaultstate="collapsed" desc="Service connections">
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Takes the service from the binder and marks the connection. An empty service playlist
        // gets ours. A service playlist that isSameAs ours replaces our instance, so the list and
        // the service share one object and one current index. Then any pending autoplay request is
        // carried out.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceConnected = true;

            // updatePlaybackUi does nothing unless the service holds this playlist. It runs before
            // the playlist hand-off, so a fresh service is drawn after the next state broadcast.
            updatePlaybackUi();

            // Update the UI based on the playback state
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                // A connection that finds this playlist paused starts the time text blinking, the
                // same as a Paused broadcast would.
                if(blinkRunner != null)
                    blinkRunner.start();
            }

            // Set playlist if not set and playing
            if(currentPlaylist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none at all. The service takes ours
                // with autoplay off, so starting playback is left to playTrack.
                if(audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // A service playlist for another station is left in place here, so the
                    // activity does not take over playback that is already going on elsewhere.
                    if(currentPlaylist.isSameAs(audioPlaylist))
                    {
                        currentPlaylist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // If a new Activity instance was created, the adapter will be null
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Auto-start?
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()));
                // Autoplay is allowed only when the service is stopped, or paused on a different
                // playlist. Example: launched with AutoPlayTrack 2 while the service is stopped,
                // track 2 plays and both flags are cleared, so refreshList will not start it
                // again. The flags are also cleared when autoplay is not allowed.
                if(autoPlayTrack >= 0)
                {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The index file and the playlist cache file name are set as soon as the service is
            // bound, before any download or lookup call can reach it.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Radio113956_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Dropping cacheRequest ties any pending cache request to the lost binding.
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    // </editor-fold defaultstate="collapsed" desc="Service connections">

    // <editor-fold defaultstate="collapsed" desc="Controls blinking">
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity. showTrackInfo and onPrepareDialog post
     * dialog changes through it so they run as later messages on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current-time text between visible and hidden, so repeated runs from
     * BlinkController make it blink while paused. A run can leave it hidden, so every place that
     * stops the blinker also sets the view back to VISIBLE.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    // </editor-fold defaultstate="collapsed" desc="Controls blinking">

    private Runnable progressRunnable = new Runnable()
    {
        // Updates the seek bar and time text from the service position, then reposts itself after
        // 1000 ms while the service reports playing, so the display moves once a second. It stops
        // rescheduling on pause or stop. Position -1 means none: the text shows 0:00 and -1 is
        // passed straight to the seek bar. Without a seek bar the loop runs on the time view
        // instead.
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if(audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // <editor-fold defaultstate="collapsed" desc="Save/restore position">
    private SharedPreferences getPrefs()
    {
        // Named preference file that holds the shuffle and repeat modes. It differs from
        // getPreferences, the per-activity file used for the list position.
        return getSharedPreferences("com.TordaVik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row together with the playlist's playback state and current
     * index. It runs in onPause and before a refresh, so refreshList can scroll back to the same
     * row afterwards. Without a layout manager nothing is written.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and it is stored as 0 so restoring scrolls to the top.
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0; // New or empty playlist?
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved. refreshList calls it right after
     * the adapter gets the playlist.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }
    // </editor-fold defaultstate="collapsed" desc="Save/restore position">

    // <editor-fold defaultstate="collapsed" desc="Save/restore shuffle mode">
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Shuffle mode resolves in this order: the stored PLAYLIST_MODE name, the current
        // playlist's mode, the service's mode, then SEQUENTIAL. A stored name that matches no
        // ShuffleMode constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(modeName != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);

        if(shuffleMode == null)
        {
            if(currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to both our playlist and the service's playlist, which can be separate
     * objects, so the change holds whichever one plays next. It then stores the mode name and
     * shows the message only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffleMode;

        if(audioService != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null)
                audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }
    // </editor-fold defaultstate="collapsed" desc="Save/restore shuffle mode">

    // <editor-fold defaultstate="collapsed" desc="Save/restore repeat mode">
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }
    // </editor-fold defaultstate="collapsed" desc="Save/restore repeat mode">

    // <editor-fold defaultstate="collapsed" desc="Permissions">
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * First permission step for setting a ringtone. It remembers the type and position, then asks
     * the user. OK opens the system write-settings screen with request code 50, and
     * onActivityResult continues from there. Cancel, back or any other button clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // showConfirmDialog gives this one listener to both buttons, so the which value is
                // what tells OK apart from Cancel.
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TordaVik"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone type codes that setRingtoneWithPermission uses as
     * storage-permission request codes. A grant finishes the job with the remembered position. The
     * pending values are cleared afterwards whatever the outcome, so a denial ends the request.
     * They must be read before that reset.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        switch(requestCode)
        {
            case 1:
                // An empty results array, which Android gives when the request is interrupted,
                // counts as not granted.
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data)
    {
        // Code 50 is the return from the write-settings screen. The grant is judged by calling
        // canWriteSettings again, not by the result code. A grant moves on to the storage
        // permission step, and a refusal drops the pending request.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingPosition != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, result, data);
    }
    // </editor-fold defaultstate="collapsed" desc="Permissions">

    private void showToast(String message)
    {
        // A single Toast is created once and reused, with its text replaced and shown again on
        // each call. Null or empty messages are ignored.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int color)
    {
        // -1 means "use the theme": the primary color is read from the toolbar theme attribute.
        // When that attribute does not resolve (0), primaryColor keeps its previous value. Any
        // other color is taken as given.
        if(color == -1)
        {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeAttr != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));

                this.primaryColor = color;
            }
        }
        else
            this.primaryColor = color;

        // The secondary color starts as the primary color and is replaced by a theme-derived value
        // only when the toolbar theme resolves.
        this.secondaryColor = this.primaryColor;
        int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(themeAttr != 0)
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr),
                    this.primaryColor);

        // SRC_IN keeps each icon's shape and replaces its pixels with the primary color. Views
        // missing from the inflated controls layout are skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
            currentTime.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean hasTelephony()
    {
        // Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony. A missing
        // manager leaves the result true.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isMounted;
    }

    // <editor-fold defaultstate="collapsed" desc="Playlist support">
    private boolean isPlayingThisPlaylist()
    {
        // Despite the name, this only checks that the service holds a playlist that isSameAs ours;
        // it is true while paused or stopped too. Receivers and UI updates use it to ignore
        // playback of other playlists.
        boolean isPlaying = (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, accepting a copy no older than maxAge
     * milliseconds. onCreate passes 0 when track info was showing or being fetched. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.TordaVik.Radio113956.PlaylistManager.action.LOAD", null, this,
                Radio113956_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113956_playlist.json");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a fresh build of the playlist from the track resource arrays, which the manager saves
     * to the JSON file afterwards. Completion arrives as PLAYLIST_EXPANDED, or as an ERROR
     * broadcast with ERROR_EXPANDING status; each of them stops the spinner started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.TordaVik.Radio113956.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113956_PlaylistManager.class);
        // The expander built here carries name, modes and id but no resources. It is published
        // through the manager's static holder before the service starts, because the intent
        // carries only resource ids and flags.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio113956/radio_playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF for every newly built playlist; the stored repeat mode is not applied
        // here.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio113956_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113956_track_files);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113956_track_titles);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113956_track_descriptions);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113956_track_types);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113956_playlist.json");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Publishes currentPlaylist through the manager's static holder and then asks it to write the
     * JSON file. The holder has to be set first, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.TordaVik.Radio113956.PlaylistManager.action.SAVE", null, this,
                Radio113956_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113956_playlist.json");
        Radio113956_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls back to the saved row. Without a RecyclerView nothing happens.
     */
    private void refreshList()
    {
        // We need a RecyclerView to do anything
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, currentPlaylist, R.layout.audio_list_row_radio113956));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();

        // Pending autoplay runs here only when both playlist and service exist. Otherwise the
        // request waits for onServiceConnected.
        if(currentPlaylist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Precedence makes this "stopped, or (paused and on another playlist)". Example:
                // the service is paused on this same playlist, so nothing starts and the pause is
                // kept.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if(autoPlayFirst)
            {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            else
                return;
            autoPlayFirst = false;
        }
    }

    /**
     * Gives the service the new playlist instance while keeping its place. If the service holds an
     * unrelated playlist, the method returns without touching it. A matching but separate instance
     * gets the service's current track selected, then the service's playback state is copied over
     * and the service switches to the new instance. A service with no playlist just receives it.
     */
    private void syncWithServicePlaylist(Playlist playlist)
    {
        if(audioService != null && playlist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null)
            {
                Playlist.ensureLoaded();
                // equals here compares against currentPlaylist rather than the argument; the
                // callers always pass currentPlaylist, so they coincide.
                if(!audioPlaylist.equals(currentPlaylist))
                {
                    if(!audioPlaylist.isSameAs(playlist))
                        return;

                    // Keep the track the audio service is on selected in the new playlist
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new playlist,
                    // first as an item and then by URI, so a reloaded list whose objects differ
                    // still finds the same track.
                    if(currentIndex == -1 || (!AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())))
                    {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if(audioServiceItem != null)
                        {
                            // Look for the item
                            currentIndex = playlist.indexOf(audioServiceItem);
                            if(currentIndex == -1)
                                currentIndex = playlist.indexOfUri(audioServiceItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // A failed search leaves -1, which is not a valid index, so the new playlist
                    // keeps its own current index.
                    if(playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }
    // </editor-fold defaultstate="collapsed" desc="Playlist support">

    // <editor-fold defaultstate="collapsed" desc="Refresh actions">
    private void startRefreshSpinner()
    {
        progressWhenReady = true;
        if(refreshMenuItem != null)
        {
            progressWhenReady = false;
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        }
    }

    /**
     * Putting a null action view back restores the refresh item's normal icon. The deferred
     * request is cleared as well, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshSpinner()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressWhenReady = false;
    }
    // </editor-fold defaultstate="collapsed" desc="Refresh actions">

    private void updatePlaybackUi()
    {
        // Only acts while the service holds this playlist. It sets the title only when
        // trackTitleView is null, and playTrack and onStop null it for that reason. It writes the
        // current time or 0:00 and, while playing, starts the one-second progress loop. The
        // play/pause buttons are set last.
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if(position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                if(audioService.isPlaying())
                {
                    if(currentTimeView != null)
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Marks the row as current and starts it in the service. This needs the adapter to return an
     * item for the position and a non-null audioService, otherwise nothing is sent. The service
     * gets our playlist first so the TRACK_INDEX extra refers to it.
     */
    private void playTrack(int position)
    {
        if(currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                    .getClass());
            serviceIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Look the title view up again on the next update
            trackTitleView = null;

            // The service is sent the play intent either way. Binding here only matters when the
            // connection dropped after audioService was set.
            if(!serviceConnected)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // Update the UI for starting the track
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view is found, so onSaveInstanceState still
        // saves the latest title.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily and kept, since the controls are inflated from a stub and
        // can be missing.
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Second permission step: external storage. The type code (1, 2, 3) doubles as the request
     * code, so onRequestPermissionsResult can map it back to a ringtone type. When the system says
     * a rationale is due, a confirm dialog comes first. With the permission already held, the
     * ringtone is set at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int typeToSet, int position)
    {
        pendingRequestCode = typeToSet;
        pendingPosition = position;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio113956.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, typeToSet);
        }
        else
        {
            // A type outside 1 to 3 matches no case and only clears the pending values.
            switch(typeToSet)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which value. Back or an
        // outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, item not a
     * live stream, and telephony for the ringtone type. Each failure shows its own long toast.
     * Passing all of them starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            if(currentPlaylist != null)
            {
                AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist
                        .getItem(position) : null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                .LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other type throws
     * IllegalArgumentException; the shown callers pass only the three constants.
     */
    private String getRingtoneLabel(int ringtoneType)
    {
        int ringtoneLabelId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        String ringtoneLabel = getString(ringtoneLabelId);
        return ringtoneLabel;
    }

    private void setPlayPauseVisibility(boolean show)
    {
        // Example: show is true but the service holds another playlist, so isPlaying is false and
        // the play button stays visible. Play and pause are always shown one at a time.
        boolean isPlaying = (show && isPlayingThisPlaylist());
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewHtml(String html)
    {
        // False for null and for the URL that last gave no server status, so that stream is not
        // fetched again.
        boolean isNew = html != null && (!html.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Example: title "Song", album "Album", artist "Artist" and no year gives "Song (Album,
     * Artist)". With a link, a space and the URL are appended. Without a title only the URL is
     * used. A non-empty result is wrapped in the listening_to text.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";

        if(item != null)
        {
            String track = item.title;
            if(track != null && track.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example with only a year: "Song" and year "1999" give "Song (1999)". With no
                // album, artist or year, no brackets are added.
                if(hasAlbum || hasArtist || hasYear)
                {
                    track += " (";
                    if(hasAlbum)
                    {
                        track += album;
                        if(hasArtist)
                            track += ", " + artist;
                        if(hasYear)
                            track += ", " + year;
                    }
                    else if(hasArtist)
                    {
                        track += artist;
                        if(hasYear)
                            track += ", " + year;
                    }
                    else
                    {
                        if(hasYear)
                            track += year;
                    }
                    track += ")";
                }

                boolean hasLink = item.hasShareableUri();
                if(hasLink)
                {
                    // With a title the link is added only when hasShareableUri is true, but
                    // without a title the raw URI is used either way.
                    if(track.length() > 0)
                        track += " ";
                    track += item.uri;
                }
                text = track;
            }
            else
            {
                String trackUrl = item.uri;
                if(trackUrl != null && trackUrl.length() > 0)
                    text = item.uri;
            }
        }

        // An empty result is returned as "", not wrapped, so callers can fall back to the station
        // label.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackResult result)
    {
        // The task and item references are cleared at once, not in the posted runnable, so a
        // recreation in between does not start the fetch again.
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The waiting dialog is removed, not dismissed, so the next showDialog builds
                    // it anew and onPrepareDialog starts a fresh fetch.
                    removeDialog(DIALOG_WAITING_FOR_INFO);

                    // TrackResult.empty() is compared by identity and handled like null, which
                    // means no server status section.
                    if(result != null && result != TrackResult.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        // Example: a station titled "Radio X" with song "Tune" gives "Radio X", a
                        // blank line, then "Tune". An empty song title leaves just the station
                        // title.
                        if(title.length() > 0)
                            trackInfoTitle = audioItem.title + nl + nl + result.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Any nonzero serverStatus counts as online.
                        String onlineStatus = getString(result.serverStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        // Five lines: online status, current and unique listeners, peak, maximum
                        // and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = onlineStatus + nl + getString(R.string
                                .metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    // A live stream that produced no status has its URL recorded, so the next
                    // request for it skips the fetch and shows only title and description.
                    if (audioItem.type.isLiveStream() && (result == null || result == TrackResult.empty()) && isNewHtml(audioItem.uri))
                        lastBadHtml = audioItem.uri;
                }
            });
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Broadcast receivers">
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while the service holds another playlist. After a state change
         * the whole list is redrawn so row indicators follow playback.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the playlist isn't the selected playlist, ignore the update
            if(!isPlayingThisPlaylist())
                return;

            if("com.TordaVik.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.TordaVik.extra.STATE");
                intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
                // The STATE extra has to name a PlaybackState constant. A missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch(state)
                {
                // Preparing shows the pause button early, stops any blinking, makes the time text
                // visible again and resets the progress display to zero while the stream opens.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    setPlayPauseVisibility(true);
                    if(blinkRunner != null && currentTimeView != null)
                    {
                        blinkRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // updatePlaybackUi refreshes title and time and restarts the progress loop
                    // that stopped when playback paused.
                    updatePlaybackUi();
                    setPlayPauseVisibility(true);
                    if(blinkRunner != null && currentTimeView != null)
                    {
                        blinkRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    setPlayPauseVisibility(false);
                    if(blinkRunner != null)
                        blinkRunner.start();
                    break;
                case Stopped:
                    // onStop drops the cached seek bar, so it is looked up again here before being
                    // reset.
                    if(seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    setPlayPauseVisibility(false);
                    if(blinkRunner != null && currentTimeView != null)
                    {
                        blinkRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // On stop, the title is blanked unless it already shows the no_track text.
                    if(statusText != null && (!statusText.equals(getString(R.string.no_track))))
                        setTrackTitle("");
                    break;
                default:
                    break;
                }

                // Refresh the entire list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.TordaVik.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The seek bar and the time label both take the broadcast position directly. A
                    // missing extra reads as 0, shown as the formatted zero time.
                    int seekPosition = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, a new text is dropped and
                // the title blanked unless the title already reads no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if(statusText != null && (!statusText.equals(getString(R.string.no_track))))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.TordaVik.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing done here
            }
            else if("com.TordaVik.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title. A missing message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.TordaVik.Radio113956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needsPlaylist is computed before currentPlaylist is replaced, so it compares the
                // service's playlist with the old instance.
                boolean needsPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist));
                // A loaded playlist always starts with repeat OFF and takes the shuffle mode from
                // getShuffleMode, so the stored shuffle choice survives reloads.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio113956_PlaylistManager.getCurrentPlaylist();
                if(playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The order matters: the service is given the new instance while it keeps its
                    // place, the list redraws from it, and then it is written back to the JSON
                    // file.
                    syncWithServicePlaylist(currentPlaylist);
                    refreshList();
                    savePlaylist();
                    if(needsPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    // Update the UI after loading the playlist
                    updatePlaybackUi();
                    // Like onServiceConnected, a load that finds this playlist paused starts the
                    // blink.
                    if(audioService != null && isPlayingThisPlaylist())
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if(blinkRunner != null)
                                blinkRunner.start();
                        }
                    }
                }
            }
            else if("com.TordaVik.Radio113956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Download the playlist
                expandPlaylist();
            }
            else if("com.TordaVik.Radio113956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as a load, but without savePlaylist, because the expand request
                // already asked the manager to save. The spinner stops even when no playlist came
                // back.
                boolean needsPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio113956_PlaylistManager.getCurrentPlaylist();
                if(playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(currentPlaylist);
                    refreshList();
                    if(needsPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if("com.TordaVik.Radio113956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.TordaVik.Radio113956.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING needs action, to stop the spinner. A status name that
                // matches no PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.TordaVik.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    // </editor-fold defaultstate="collapsed" desc="Broadcast receivers">

    // <editor-fold defaultstate="collapsed" desc="Lifecycle events">
    @Override
    protected void setContentView()
    {
        // The shared audio_main layout is used; onCreate inflates the radio controls into its
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate comes first so the layout exists for every findViewById that follows.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113956_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout and does not take one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is wired to onClick. A button absent from the controls layout is skipped.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // Set the list layout
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // R.id.recycler must exist in the layout; it is used here without a null check. The rows
        // do not change the RecyclerView's own size, so setHasFixedSize lets it skip relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(labelId == -1)
            labelId = LabelUtils.getStationId(this);

        // gettingTrackInfo is true when the info dialog was open or a fetch was still running
        // before recreation. In that case the playlist is loaded with a maximum age of 0.
        boolean gettingTrackInfo = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, before the service reconnects and sends fresh
            // state.
            if(statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            // Autoplay from the launch intent applies only to a fresh start, so rotating does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // If a playlist refresh is not in progress, then do playlist setup
        if(!Radio113956_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113956_track_types,
                    R.array.Radio113956_track_files);
            if(playlistExpandable)
            {
                // This playlist can be updated, so show a refresh action
                needRefreshAction = true;

                // Accept a cached playlist up to 24 hours old unless track info is pending
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist directly from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio113956/radio_playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio113956_track_files, R.array.Radio113956_track_titles,
                        R.array.Radio113956_track_descriptions, R.array.Radio113956_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                // This path builds the playlist synchronously and fills the list directly; no
                // manager broadcast follows.
                currentPlaylist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // Only determine expandability on a fresh start
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113956_track_types,
                        R.array.Radio113956_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the spinner while the playlist is being expanded
            if(Radio113956_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarColor take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is forced into the toolbar when enabled, and removed otherwise.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Show/hide the refresh menu item
        if(needRefreshAction)
        {
            // Keeping the refresh item lets startRefreshSpinner replace its action view later, and
            // a spinner requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            // With no refresh action the item is removed and the reference cleared, so spinner
            // calls become no-ops.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Ads are loaded again into the same content ad layout once the base class signals a
        // delayed load.
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // -1 means no swatch was found, so the controls background stays unchanged. The title
        // color is still applied, and -1 there falls back to the theme color.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(titleColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        switch(menuItem.getItemId())
        {
        case R.id.share:
        {
            // Share text comes from the first source that yields text: the service's now-playing
            // title plus a shareable URI, then the selected row via getListeningText, then the
            // station label. Example: now playing "Tune" with no shareable URI gives the
            // listening_to text around "Tune".
            String shareText = "";
            // This uses whatever track the service has, even one from another playlist.
            if(audioService != null && audioService.hasTrack())
            {
                // Use the current title if there is one
                String track = audioService.getNowPlayingText();
                if(track != null && track.length() > 0 && (!track.equals(getString(R.string.no_track))))
                    shareText = getString(R.string.listening_to, track);

                AudioItem item = audioService.getCurrentItem();
                if(item != null && item.hasShareableUri())
                {
                    if(shareText.length() > 0)
                        shareText += " ";
                    shareText += item.uri;
                }
            }
            else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
            {
                shareText = getListeningText(currentPlaylist.getCurrentItem());
            }

            // No text? Share the app label instead
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to, LabelUtils.getLabel(this, labelId));

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            handled = true;
            break;
        }
        case R.id.refresh:
            // Save the list position and expand to get the newest data
            saveListState();
            expandPlaylist();

            // Analytics event details
            eventPrefix();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The shuffle items leave handled false, so the result also comes from the base class.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat items are handled only when a playlist exists. Without one, the choice
            // passes on to the base class.
            if(currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if(audioService != null)
            {
                // The stop item sends the service's stop action when the service is bound; the
                // item counts as handled either way.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                        .getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // playerType is read again on each start, so preference changes made elsewhere are picked
        // up.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and player
        // type 3 go in the binding intent.
        if(!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, which keeps every start and stop pair balanced.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TordaVik.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.TordaVik.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.TordaVik.Radio113956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.TordaVik.Radio113956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.TordaVik.Radio113956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.TordaVik.Radio113956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.TordaVik.Radio113956.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Redraws playback state right away; it has an effect only when audioService is still set
        // from an earlier binding.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is not saved while the manager is saving or expanding, so two writes of the
        // JSON file do not overlap.
        if(playlistExpandable && (!Radio113956_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also runs when the bind is still pending, which is why serviceBinding is
        // checked too.
        if(serviceConnected || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink may leave the time text hidden, so it is made visible again after stopping.
        if(blinkRunner != null)
            blinkRunner.stop();
        if(currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        // Cached views are dropped and looked up again on the next update.
        trackTitleView = null;
        seekBar = null;
        // A stop also clears any deferred spinner request, and a refresh still running is shown
        // again on restart by onCreate's path or by the expand broadcast.
        stopRefreshSpinner();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving here keeps the scroll position even when the activity is killed without onStop.
        saveListState();

        retaining = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item being fetched is saved so onCreate can treat the fetch as pending after
        // recreation.
        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is open and its view exists. Otherwise
        // the last stored trackInfoScrollY is not written.
        if(showingTrackInfo && trackInfoView != null)
        {
            View inflated = trackInfoView.findViewById(R.id.scrollview);
            if(inflated != null)
            {
                trackInfoScrollY = inflated.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react to a restart. EXPANDED status means a newer expansion
        // finished while the activity was stopped, so it is fetched again; SAVED reloads from the
        // file. Other statuses change nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio113956_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                // The playlist was expanded, so get it now
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                // Reload, accepting a cached copy up to 24 hours old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change recreation. The base class's retained object is passed
        // through unchanged.
        retaining = true;

        Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    @Override
    public void onDestroy()
    {
        // Any running metadata fetch is cancelled, and the service reference is dropped before the
        // base class tears down.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }
    // </editor-fold defaultstate="collapsed" desc="Lifecycle events">

    // <editor-fold defaultstate="collapsed" desc="Actions">
    // <editor-fold defaultstate="collapsed" desc="ItemClickListener">
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
            return;

        playTrack(position);

        // Analytics event details
        eventPrefix();
        getActivityTitleForAnalytics();
    }
    // </editor-fold defaultstate="collapsed" desc="ItemClickListener">

    // <editor-fold defaultstate="collapsed" desc="ContextMenuListener">
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id is the action code (1 ringtone, 2 notification, 3 alarm, 4 share,
        // 6 track info) and its item id is the row position. onContextItemSelected reads both
        // back. Invalid positions give an empty menu.
        if(currentPlaylist != null && currentPlaylist.isValidIndex(position))
        {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Add a context menu item for showing track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if(notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if(alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if(shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id carries the row position; -1 goes to the base class.
        int position = item.getItemId();
        if(position != -1)
        {
            switch(item.getGroupId())
            {
            case 1: // Set ringtone
            {
                if(ringtoneAllowed)
                {
                    // Setting a ringtone goes through two gates: write-settings first, then
                    // storage permission. Both remember the type and position while the user
                    // decides.
                    if(canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            }
            case 2: // Set notification sound
            {
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            }
            case 3: // Alarm notification
            {
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            }
            case 4: // Share
            {
                if(shareAllowed)
                {
                    // Share text comes from getListeningText, falling back to the station label
                    // when that text is empty.
                    Intent shareIntent = null;
                    if(currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if(audioItem != null)
                        {
                            String shareText = getListeningText(audioItem);
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, LabelUtils.getLabel(this, labelId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }
            case 6: // Show track info
            {
                if(currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if(audioItem != null)
                    {
                        // Only the item is recorded here; onPrepareDialog of the waiting dialog
                        // starts the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_WAITING_FOR_INFO);
                    }
                }
                break;
            }
            case 11: // Play from the cache, downloading first
            {
                if(currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
                    {
                        // Two separate request codes keep the autoplay and load PendingIntents
                        // apart, since PendingIntents with the same code and matching intents
                        // would replace each other.
                        int cacheRequest = RequestCodes.next();

                        Playlist playlist = currentPlaylist;
                        String trackTitle = audioItem.title;

                        // The autoplay intent carries what the audio service needs to start this
                        // track once the download finishes: index, player type, playlist id,
                        // manager prefix, title and a PendingIntent that loads the saved playlist
                        // file.
                        Intent autoplayIntent = new Intent("com.TordaVik.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoplayIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                        if(playlist != null)
                            autoplayIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", playlist.id);
                        autoplayIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113956_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && (!trackTitle.isEmpty()))
                            autoplayIntent.putExtra("com.TordaVik.extra.TITLE", trackTitle);
                        Intent loadListIntent = Radio113956_PlaylistManager.createLoadIntent(this,
                                "Radio113956_playlist.json");
                        autoplayIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadListIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, cacheRequest,
                                autoplayIntent, 0);

                        if(pendingIntent != null)
                        {
                            // A bound cache service gets the download call directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // autoplay PendingIntent.
                            if(audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                // Start the download and set up autoplay when the track is downloaded
                                Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            // Analytics event details
                            eventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: // Download
            {
                if(currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    // Live streams and items that are not cacheable are skipped. Without the bound
                    // service, a DOWNLOAD intent with AUTOPLAY false starts the download instead.
                    if(audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
                    {
                        if(audioCacheService != null)
                            audioCacheService.queueDownload(audioItem.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: // Stop downloading
            {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if(currentPlaylist != null && audioCacheService != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if(audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 14:
            case 15: // Play
            {
                playTrack(position);
                eventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: // Pause
            {
                // Pause only acts when this row is the current track of the playlist the service
                // holds.
                if(audioService != null && currentPlaylist != null)
                {
                    boolean needsPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position);
                    if(needsPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: // Stop
            {
                if(audioService != null && currentPlaylist != null)
                {
                    boolean needsPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position);
                    if(needsPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                                .getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: // Reset
            {
                // The playing row has its playback stopped and its cache entry reset. Any other
                // row only has its cache entry reset, which needs the bound service. The list
                // redraws whenever something changed.
                if(audioService != null && currentPlaylist != null)
                {
                    boolean needsPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position);
                    boolean updateList = false;

                    if(needsPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null)
                            audioCacheService.resetItem(currentPlaylist.getUri(position), 0);
                        updateList = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.resetItem(currentPlaylist.getUri(position), 0);
                        updateList = true;
                    }

                    // If the playlist or cache changed, then refresh the list
                    if(updateList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: // Delete file
            {
                if(currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if(audioItem != null)
                    {
                        // Deletion goes through the bound cache service when it exists, and
                        // through a DELETE intent otherwise.
                        if(audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.TordaVik.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.delete(audioItem.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);

        // Every recognised group returns true, including those whose guards stopped any action.
        return true;
    }
    // </editor-fold defaultstate="collapsed" desc="ContextMenuListener">

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;

        switch(view.getId())
        {
        case R.id.play:
            if(audioService != null)
            {
                // The service gets our playlist before the play intent, so the track index refers
                // to it. Without a playlist the index is 0.
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.TordaVik.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Analytics event details
                eventPrefix();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if(audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService
                        .getClass());
                startService(pauseIntent);
            }
            break;
        case R.id.next:
            // When the service holds this playlist, it moves tracks itself. Otherwise only the
            // selection moves and the list redraws.
            if(isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(currentPlaylist != null)
            {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.prev:
            if(isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.indicator_shuffle:
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast. Example: stored SEQUENTIAL
            // becomes SHUFFLE with the shuffle-on message.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
        }
        case R.id.indicator_repeat:
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. A missing playlist counts as OFF, so
            // the first tap selects ONE_TRACK.
            switch(currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF)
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
            default:
                break;
            }
            break;
        default:
            break;
        }
    }
    // </editor-fold defaultstate="collapsed" desc="Actions">

    // <editor-fold defaultstate="collapsed" desc="Navigation">
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    // </editor-fold defaultstate="collapsed" desc="Navigation">

    // <editor-fold defaultstate="collapsed" desc="Dialogs">
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case DIALOG_AUDIO_TRACK_INFO:
            {
                // Both OK and cancel clear showingTrackInfo, so recreation does not reopen a
                // dialog the user closed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_WAITING_FOR_INFO:
            {
                // Cancelling the waiting dialog stops the fetch and removes the dialog, so the
                // next request builds it anew.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAITING_FOR_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
        case DIALOG_AUDIO_TRACK_INFO:
        {
            // A closed dialog or a missing view leaves the stale content untouched.
            if(!showingTrackInfo || trackInfoView == null)
                break;

            // Show or hide the title
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            // An empty title shows the track_has_no_title text. Each later section is shown only
            // when its text is non-empty, and its heading, rule line and text are hidden together
            // otherwise.
            if(titleView != null)
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));

            // Show or hide the artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if(artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if(artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if(artistView != null)
                    artistView.setVisibility(View.GONE);
            }

            // Show or hide the album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if(albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if(albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if(albumView != null)
                    albumView.setVisibility(View.GONE);
            }

            // Show or hide the year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if(yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if(yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if(yearView != null)
                    yearView.setVisibility(View.GONE);
            }

            // Show or hide the server status
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if(shoutcastView != null)
                    shoutcastView.setVisibility(View.GONE);
            }

            // Show or hide the description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                    {
                        // The scroll is posted so it runs after layout, when the content height is
                        // known; scrolling earlier would be clamped.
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
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if(descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
            }

            break;
        }
        case DIALOG_WAITING_FOR_INFO:
        {
            // Every show of the waiting dialog starts a fetch for trackInfoItem. Without an item
            // the dialog is removed, posted because this runs inside the show.
            final AudioItem audioItem = trackInfoItem;
            if(audioItem == null)
            {
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    });
                }
                break;
            }
            // For live streams, the server status is read from the stream URL through HtmlFetchTask,
            // unless the URL is the one held in lastBadHtml. For other tracks, metadata is read
            // from the bundled asset or from the track URL.
            if(audioItem.type.isLiveStream())
            {
                // Check for changed HTML
                boolean isNew = isNewHtml(audioItem.uri);
                if(!isNew)
                {
                    // No update necessary
                    showTrackInfo(audioItem, TrackResult.empty());
                    break;
                }

                // Load the stream's server status
                trackInfoItem = audioItem;
                // The listener hands the fetched server status to showTrackInfo.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackResult result)
                    {
                        showTrackInfo(audioItem, result);
                    }
                };

                // The task is kept in trackInfoTask so cancel and onDestroy can stop it.
                HtmlFetchTask loader = new HtmlFetchTask(callback);
                trackInfoTask = loader;
                loader.execute(audioItem.uri);
            }
            else
            {
                trackInfoItem = audioItem;
                TrackInfoTask.Listener itemCallback = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackResult result)
                    {
                        // The fetched result is not passed on. showTrackInfo therefore shows the
                        // title and description without server status.
                        showTrackInfo(audioItem, (TrackResult)null);
                    }
                };

                // Read metadata from the asset file
                if(audioItem.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(itemCallback);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        AssetManager assetManager = getAssets();
                        String audioTrack = audioItem.uri;
                        // A playlist folder prefixes the asset path. Example: folder "music" and
                        // URI "a.mp3" open "music/a.mp3".
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        if(folder != null && !"".equals(folder))
                            audioTrack = folder + "/" + audioTrack;
                        AssetFileDescriptor afd = assetManager.openFd(audioTrack);
                        assetInfoTask.execute(afd);
                    }
                    catch(IOException e)
                    {
                        // A missing asset clears the fetch state and shows the dialog with
                        // whatever the item itself provides.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if(handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Show the dialog without metadata
                                    showTrackInfo(audioItem, (TrackResult)null);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Read metadata from the track URL
                    UrlInfoTask itemMetadataTask = new UrlInfoTask(itemCallback);
                    // Non-asset tracks have their metadata read from the track URL.
                    trackInfoTask = itemMetadataTask;
                    itemMetadataTask.execute(audioItem.uri);
                }
            }
            break;
        }
        }
    }
    // </editor-fold defaultstate="collapsed" desc="Dialogs">

    // <editor-fold defaultstate="collapsed" desc="Cached track sync">
    final class CacheSyncTask extends AsyncTask
    {
        Radio113956 radio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if(radio.currentPlaylist != null && radio.audioCacheService != null)
            {
                boolean useCache = NetworkPolicy.isCacheEnabled();
                boolean autoDownload = NetworkPolicy.isDownloadAllowed();

                if(radio.audioService != null)
                {
                    // When the service holds another playlist, needsPlaylist is false and
                    // audioItem is AudioItem.empty(), so the current-track branch further down
                    // never runs.
                    boolean needsPlaylist = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem audioItem = needsPlaylist ? radio.audioService.getCurrentItem() : AudioItem
                            .empty();

                    int count = radio.currentPlaylist.size();
                    for(int i = 0; i < count && (!isCancelled()); i++)
                    {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean cached = false;
                            boolean isTrack = item.isSameAs(audioItem);
                            if(radio.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if(cacheItem.pinned)
                                {
                                    // A pinned entry stays cached only when caching is enabled and
                                    // its named file exists. Otherwise it is unpinned.
                                    cached = useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(!cached)
                                    {
                                        radio.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry whose file exists becomes pinned; one
                                    // whose file is missing returns to NONE.
                                    cached = useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(cached)
                                        radio.audioCacheService.setPinned(uri, true);
                                    else
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if(autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if(item.isCacheable() && (!item.type.isLiveStream()))
                                        radio.audioCacheService.queueDownload(item.uri);
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState
                                        .STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track is reset to STOPPED.
                                    if(!needsPlaylist || (!isTrack))
                                    {
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service leaves its state as it is.
                            if(needsPlaylist && isTrack)
                            {
                                CacheItem.CacheState newState;
                                if(radio.audioService.isPlaying())
                                {
                                    if(radio.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else if(radio.audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                radio.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only pinning is checked. Pinned items whose file still
                    // exists are skipped, and other states are left alone.
                    int count = radio.currentPlaylist.size();
                    for(int i = 0; i < count && (!isCancelled()); i++)
                    {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean cached = false;
                            if(radio.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if(cacheItem.pinned)
                                {
                                    cached = useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(cached)
                                        continue;
                                    radio.audioCacheService.setPinned(uri, false);
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cached = useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(cached)
                                        radio.audioCacheService.setPinned(uri, true);
                                    else
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(radio.currentPlaylist != null)
            {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            // changed tells onPostExecute whether a redraw is needed.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task does not touch the list.
            if(isCancelled())
                return;
            Boolean changed = (Boolean)result;
            if(changed && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    // </editor-fold defaultstate="collapsed" desc="Cached track sync">
}
