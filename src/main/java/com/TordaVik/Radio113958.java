/*
 * Runs a radio screen that lists a playlist's tracks, binds to AudioService to play them, and can
 * hand tracks to other services to become ringtones, to be downloaded or to be shown as track
 * info. The playlist either comes straight from the Radio113958 resource arrays or is loaded or
 * expanded by Radio113958_PlaylistManager, which sends its result back as a local broadcast. The
 * playlist field and the bound audioService are shared by nearly every method, and most UI updates
 * run only when isPlayingCurrentPlaylist() finds the service holding this playlist. onCreate must
 * obtain broadcastManager before onStart registers the receivers. onStop unbinds and unregisters
 * what onStart set up, and three receivers turn service broadcasts into changes to the buttons,
 * title and time views.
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
 * Acts as click listener for the control buttons, as item-click listener for the track list and as
 * context-menu creator for its rows; AudioListAdapter is built with this activity in each of those
 * roles.
 */
public class Radio113958 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    /**
     * The receivers are created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart registers through it without a null check, so onCreate has to
     * run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Overwritten from PodcastPreferences in each onStart; the intents sent to AudioService carry
     * the literal player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist being shown. It is replaced when the playlist manager reports a load or an
     * expansion, and by the service's own instance when onServiceConnected finds that both
     * describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's serviceReference, so it can be null even after connecting;
     * onServiceDisconnected only clears serviceBound, and onDestroy sets this to null.
     */
    private AudioService audioService;
    /**
     * One Toast is kept and re-texted, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * -1 means not yet looked up; onCreate fills it from LabelUtils, and the share actions use its
     * label when no track text is available.
     */
    int stationId = -1;

    /**
     * Track position for a pending ringtone, notification or alarm request; -1 means no request is
     * pending. It has to survive the permission dialogs and the system settings screen.
     */
    private int pendingItemIndex = -1;
    /**
     * Static, so one helper serves every instance of this activity when isParentReachable is
     * checked.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioCacheService audioCacheService;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;

    /**
     * Starting values until applyToolbarColors assigns colors from the theme or from the toolbar
     * swatch.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;

    private View trackInfoView;
    /**
     * Contents of the track info dialog (id 2). setTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog shows them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives; onStop unbinds when either is set, so a bind still in flight is undone
     * too.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * One-time auto play: autoPlayTrack holds an index from the launching intent and
     * autoPlayOnStart asks for track 0. Whichever of onServiceConnected or refreshTrackList first
     * has both a playlist and a service consumes and clears them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    private static boolean firstRun = true;

    /**
     * Whether the track arrays need the playlist manager to expand them; it is restored from saved
     * state or recomputed from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Switches for the track context menu entries. With the values set here, only the track info
     * and share entries get added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity, so posted runnables run on the thread that created it; track-info
     * callbacks use it to change dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * refreshMenuItem exists only while the options menu shows a refresh action. progressRunning
     * remembers a spinner requested before the menu existed, and needRefreshAction decides whether
     * the refresh action stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean needRefreshAction;

    /**
     * Pending sound request code, 1 ringtone, 2 notification, 3 alarm, or -1 for none; it is also
     * used as the permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * True while the track info dialog is meant to be on screen; it is saved with the instance
     * state so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched behind progress dialog 3; it is saved as a Parcelable
     * so a fetch can resume after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * The live-stream URI whose last info fetch produced no result; isNewHtml compares against it
     * so a repeated request for that URI shows empty info without fetching again.
     */
    volatile String lastBadHtml;

    /**
     * Visibility to apply on the next blink tick; it is flipped on every tick.
     */
    private boolean blinkVisible = false;

    private AdHandle loadingTask;

    private CacheSyncTask cacheTask;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the
     * service's playlist and may start one-time auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Assumes the binder is a ServiceBinder; its reference can yield null, which the later
            // null checks on audioService allow for.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            isProgressShown();

            // Does nothing unless the service already holds this playlist; see updatePlaybackUi.
            updatePlaybackUi();

            // A paused session on this playlist blinks the elapsed time straight away, without
            // waiting for a state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: the service has a non-empty playlist matching ours, and ours is
            // replaced by its instance; it has none or an empty one, and ours is handed over; or
            // it has a different non-empty playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sharing one instance keeps the current index and playback state the same in
                    // the service and in the list adapter.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the same playlist as the service
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // isCachingEnabled() returns false, so the service gets auto play turned off
                    // here and in the branch above.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();

                // The && binds tighter than ||, so auto play is allowed only when the service is
                // stopped, or paused on another playlist. Example: the service is paused on this
                // playlist, so mayAutoPlay is false and the listener's paused track is not
                // replaced.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index from the launching intent takes precedence; both
                // auto-play requests are cleared even when mayAutoPlay is false, so they act once
                // at most.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Without an explicit index the first track is played.
                if (autoPlayOnStart) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // The audioService reference stays as it was; only the bound flag is cleared.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it tells the service which index file and
     * playlist cache file to use.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // These file names must be set before any download, reset or delete request reaches
            // the service through this binding.
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Radio113958_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // loadingTask is cleared together with the binding.
            cacheBound = false;
            loadingTask = null;
            isCachingEnabled();
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // blinkVisible starts false, so the first tick hides the time and the next one shows
            // it again; stopBlinking restores VISIBLE whatever phase the blink was in.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar, when one has been found, and the elapsed-time text from the service's
     * position in milliseconds, then reposts itself one second later while the service is still
     * playing, so the loop ends by itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService!=null) {
                if (seekBar!=null) {
                    int posMs = audioService.getPosition();
                    // A position of -1 means the service has none; the text shows 0:00 and the
                    // progress bar clamps the negative value to its minimum.
                    if (posMs!=-1) {
                        seekBar.setProgress(posMs);
                        setTimeText(TimeFormatter.format(posMs));
                    } else {
                        seekBar.setProgress(posMs);
                        setTimeText("0:00");
                    }
                    // The seek bar branch returns here, so the text-only branch below runs only
                    // when no seek bar was found.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                // Without a seek bar only the time text is kept current, and the loop reposts
                // through timeCurrentView.
                isProgressShown();
                int posMs = audioService.getPosition();
                if (posMs != -1) {
                    setTimeText(TimeFormatter.format(posMs));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The decision is left to the shared NavigationHelper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Fixed switches for this screen: seeking unsupported, progress shown, now-playing text shown,
     * caching off. Callers such as setAutoPlay(isCachingEnabled()) get these constants.
     */
    private static boolean isSeekingSupported()
    {
        return false;
    }

    private static boolean isProgressShown()
    {
        return true;
    }

    private static boolean isNowPlayingTextShown()
    {
        return true;
    }

    private static boolean isCachingEnabled()
    {
        return false;
    }

    /**
     * Worked example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". With a
     * shareable URI the result is "T (A, G) " followed by the URI. With no title, the URI alone is
     * used. A non-empty text is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item!=null) {
            StringBuilder sb = new StringBuilder();
            String title = item.title;
            // A title that is null or empty falls through to the URI-only branch further down.
            if (title!=null && title.length()>0) {
                final String END = " (";

                String artist = item.artist;
                String album = item.album;
                String genre = item.year;
                // The third part is the item's year; it is appended last after a comma.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // The parenthesised suffix is added only if at least one part is present;
                // otherwise the bare title is used. Example: title "T" with only year "Y" gives "T
                // (Y)".
                if (hasArtist || hasAlbum || hasGenre) {
                    sb.append(title);
                    sb.append(END);
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                            if (hasGenre) {
                                sb.append(", ");
                                sb.append(genre);
                            }
                        } else if (hasGenre) {
                            sb.append(", ");
                            sb.append(genre);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasGenre) {
                            sb.append(", ");
                            sb.append(genre);
                        }
                    } else if (hasGenre) {
                        sb.append(genre);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                // A shareable URI is appended after one space, so a share recipient gets both the
                // description and the link.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String path = item.uri;
                if (path!=null && path.length()>0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // An empty result is returned as "", so callers can test its length and substitute the
        // station label.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void setSoundWithPermission(int ringtoneType, int pos)
    {
        // Stored first so that the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can complete or cancel the same request.
        permissionRequestCode = ringtoneType;
        pendingItemIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request goes through the
            // confirmation dialog first; otherwise permission is asked for directly below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type code doubles as the request code, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to a
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio113958.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request, so a later
                                // permission result finds nothing to complete.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system permission prompt is shown at once, again
                // with the type code as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted: the code maps straight to a RingtoneManager type; any
            // code other than 1, 2 or 3 does nothing.
            switch (ringtoneType) {
                case 1:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete, so the pending state is cleared.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks Radio113958_PlaylistManager to expand the track arrays into a playlist, saved
     * afterwards to Radio113958_playlist.json. The answer arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast, handled in PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.TordaVik.Radio113958.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio113958_PlaylistManager.class);
        // This expander has no resource arrays attached; the resource ids travel to the service as
        // extras instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio113958/radio_playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager's static current playlist is set before the service starts, so the expansion
        // has a playlist with the right name, id and modes to work on.
        Radio113958_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113958_track_files);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113958_track_titles);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113958_track_descriptions);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113958_track_types);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113958_playlist.json");
        // Extras are the resource array ids, not the arrays themselves; the service resolves them.
        intent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays in the refresh action until the expanded or error broadcast calls
        // hideRefreshProgress.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and then may start the one-time auto play, because
     * either this method or onServiceConnected can be the first point where both playlist and
     * service exist.
     */
    private void refreshTrackList()
    {
        if (recyclerView ==null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, which keeps the
        // RecyclerView's adapter instance.
        if (recyclerView.getAdapter()==null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113958);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Now that we have the list, restore the scroll position
        restoreListScroll();

        // Same rule as in onServiceConnected: && binds tighter than ||, so auto play happens only
        // when the service is stopped, or paused on another playlist; the requests are cleared
        // either way.
        if (playlist!=null && audioService!=null) {
            if (autoPlayTrack>=0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle mode (PLAYLIST_MODE) and repeat mode
     * (REPEAT_MODE); it is separate from getPreferences, which holds the list scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.TordaVik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in order: the stored preference, then the shown playlist, then the
     * service, and SEQUENTIAL when none of these applies.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant; setShuffleMode only ever stores name() values.
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode==null) {
            if (playlist!=null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService!=null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListScroll, or to position 0 when none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs!=null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager !=null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index, to
     * this activity's own preferences.
     */
    private void saveListScroll()
    {
        if (layoutManager !=null) {
            // Remember the current scroll position
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, meaning no row is fully visible, is stored as 0 so restoreListScroll
            // always gets a valid start.
            if (firstItem==RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed!=null) {
                    ed.putInt("listIndex", firstItem);
                    if (playlist!=null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen; most
     * broadcast handling and UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService!=null && playlist !=null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load Radio113958_playlist.json, passing maxAgeMillisecs through
     * unchanged; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.TordaVik.Radio113958.PlaylistManager.action.LOAD", null, this, Radio113958_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113958_playlist.json");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. When the service has no playlist, the
        // new one is handed over without copying an index or a state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // The index and state are carried over only when the service's playlist is not
                // equal to the shown one.
                if (!servicePlaylist.equals(playlist)) {
                    // The service holds an unrelated playlist, so it keeps it and newPlaylist is
                    // not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there matches the item being
                    // played. Otherwise the playing item is found in newPlaylist by identity and
                    // then by URI, giving -1 if absent.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list marks the playing track the same way
                // the service does.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message!=null && message.length()>0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio113958_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A spinner requested before the options menu exists is remembered in progressRunning, and
     * onCreateOptionsMenu starts it once the refresh item is there.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressRunning = false;
        } else {
            // Started once the refresh action is available
            progressRunning = true;
        }
    }

    /**
     * Clears both the spinner and the deferred request, so a later menu creation does not restart
     * it.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Publishes the shown playlist through the manager's static slot before starting the SAVE
     * request for Radio113958_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.TordaVik.Radio113958.PlaylistManager.action.SAVE", null, this, Radio113958_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio113958_playlist.json");
        Radio113958_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Tints the play, pause and stop icons and the title and time texts. A color of -1 means take
     * the toolbar theme's primary color; when the theme cannot be resolved the icon color keeps
     * its previous value.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarIconColor = color;
            }
        } else {
            toolbarIconColor = color;
        }
        // The text color starts equal to the icon color and is replaced by the theme's secondary
        // color only when the toolbar theme resolves.
        toolbarTextColor = toolbarIconColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarIconColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button!=null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its pixels with the single tint
            // color.
            button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button!=null) {
            button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView
        textView = (TextView)findViewById(R.id.track_title);
        if (textView!=null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView!=null) {
            textView.setTextColor(toolbarTextColor);
        }
        button = (ImageView)findViewById(R.id.stop);
        if (button!=null) {
            button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color was found, so the controls keep their background; textColor is
        // still passed on, and -1 there falls back to the theme.
        if (color!=-1) {
            toolbarColor = color;

            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls!=null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Hands one track to SetRingtoneService as ringtone, notification or alarm sound after several
     * checks, each failing with a long toast: storage mounted, playlist present, valid position,
     * not a live stream, and for ringtones a device with a phone. Example: a live-stream item with
     * TYPE_ALARM shows unable_to_set_live_stream filled with the alarm_sound text.
     */
    private void setAsSound(int pos, int which)
    {
        if (!isExternalStorageMounted()) {
            // Can't write to external storage and so can't write a ringtone file
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist!=null) {
            AudioItem item = null;
            if (playlist.isValidIndex(pos)) {
                item = playlist.getItem(pos);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Ringtones need telephony; notification and alarm sounds pass this check on
                    // devices without a phone.
                    if (!hasPhone() && which==RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's folder and the type; its
                        // outcome comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the text used in the error toasts; setAsSound only passes the
     * three types handled here.
     */
    private String getSoundTypeName(int which)
    {
        switch(which) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
    }

    /**
     * Binds to AudioService at most once per start through the bindRequested guard, registers the
     * three local receivers if they are not already registered, and refreshes the playback UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent asks for player type 3, and BIND_AUTO_CREATE creates the service if it
        // is not running; the connection then arrives in audioServiceConnection.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created only when its field is null, so an extra onStart without onStop
        // does not register it twice.
        if (audioReceiver==null) {
            IntentFilter bfilter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
            bfilter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bfilter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
            bfilter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
            bfilter.addAction("com.TordaVik.broadcast.ERROR");
            bfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver!=null) {
                broadcastManager.registerReceiver(audioReceiver, bfilter);
            }
        }

        if (ringtoneReceiver==null) {
            IntentFilter afilter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
            afilter.addAction("com.TordaVik.SetRingtoneService.ERROR");
            afilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver!=null) {
                broadcastManager.registerReceiver(ringtoneReceiver, afilter);
            }
        }

        if (playlistReceiver==null) {
            IntentFilter pfilter = new IntentFilter("com.TordaVik.Radio113958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pfilter.addAction("com.TordaVik.Radio113958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pfilter.addAction("com.TordaVik.Radio113958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pfilter.addAction("com.TordaVik.Radio113958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pfilter.addAction("com.TordaVik.Radio113958.PlaylistManager.broadcast.ERROR");
            pfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver!=null) {
                broadcastManager.registerReceiver(playlistReceiver, pfilter);
            }
        }

        // If the service is bound, set up the user interface
        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll position is saved here, so returning to the screen or recreating it restores the
     * same rows.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListScroll();

        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED one reloads the file, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio113958_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int and is widened to long
                // for loadPlaylist.
                long maxAge = 24 * 60 *60 * 1000; // 24 hrs
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Undoes onStart: stops blinking, saves an expandable playlist, cancels the cache sync task,
     * unbinds the service, unregisters the receivers and hides the refresh spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        stopBlinking();

        // Saving is skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Radio113958_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask !=null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when the connection has not yet arrived, since bindService was already
        // called; both flags are cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are dropped so they are looked up again after restart; setting
        // trackTitleView to null also lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any track info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask!=null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls and list, restores saved state, chooses how to obtain the playlist and
     * applies the default toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers receivers through broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113958_activity_title);

        // The controls stub is replaced with radio_controls; with NO_ID as inflated id the
        // inflated root keeps the id it has in that layout.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub!=null) {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View audioControls = audioControlsStub.inflate();
            if (audioControls == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already set, and each routes its clicks to onClick.
        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton==null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton!=null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId==-1) {
            stationId = LabelUtils.getStationId(this);
        }
        boolean restoreInfo;
        // restoreInfo becomes true when the track info dialog was showing or a fetch was pending;
        // it later sets the playlist load's max age to 0.
        if (savedInstanceState != null) {
            restoreInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means progress dialog 3 was up; onPrepareDialog restarts the fetch
            // for it when the dialog is shown again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem!=null) {
                restoreInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is shown again at once rather than waiting for a service
            // broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText!=null) {
                setTrackTitle(statusText);
            }

            // The refresh spinner, refresh action and expandable flag are restored, so a manager
            // that is still busy shows the same state.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent!=null) {
            // Auto play from the intent applies only on a fresh start, never on recreation; -1
            // means no track was requested.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the notification does not auto play, so returning to the screen keeps the
        // current session.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // The manager is already loading or expanding, so this screen waits for its broadcast
        // instead of asking again; the expandable flag is recomputed only on a fresh start.
        if (Radio113958_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState==null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio113958_track_types,
                    R.array.Radio113958_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner now; a plain load does not.
            if (Radio113958_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Playlist was not loading or expanding
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio113958_track_types,
                R.array.Radio113958_track_files);
            // Expandable arrays are loaded from the saved file, normally with a max age of
            // 86,400,000 ms, and with 0 when a track info dialog is showing or pending.
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = !showingTrackInfo && !restoreInfo ? 24 * 60 * 60 * 1000 : 0; // 24 hrs
                loadPlaylist(maxAge);
            } else {
                // Non-expandable arrays are turned into a playlist right here, without the
                // manager, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio113958/radio_playlist_9";
                expander = expander.withResources(this,
                    R.array.Radio113958_track_files,
                    R.array.Radio113958_track_titles,
                    R.array.Radio113958_track_descriptions,
                    R.array.Radio113958_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }

        // Hardware volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adContainer);

        // Records the current rotation; a missing display leaves -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Keys written here must match those read in onCreate, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem !=null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the options menu: share is always shown as an action when allowed, and the refresh
     * item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        // Keeping refreshMenuItem lets showRefreshProgress attach the spinner; a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument variant to finish the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId()) {
            // This screen has no current-track view to jump to, so the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before the expansion replaces the list, so
            // refreshTrackList can restore it afterwards.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Without a playlist the repeat items return false and are passed on to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            // The share text comes from the service when it has a track, from the shown playlist's
            // current item otherwise, and falls back to the station label.
            case R.id.share:
                String nowPlaying = "";
                // The service's now-playing text is wrapped in listening_to unless it is the
                // no_track placeholder, and a shareable URI is appended after a space.
                if (audioService!= null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s!=null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, s);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 !=null && item2.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // Example: nothing playing and no current index gives listening_to filled with the
                // station's label.
                if (nowPlaying.length()==0) {
                    nowPlaying = getString(R.string.listening_to, LabelUtils.getLabel(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntent);
                break;

            // The shuffle items change the mode and still return false, so the base class handles
            // them too.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService!=null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                result = false;
                break;
        }
        // Items not handled here, or handled with false, go on to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the user to allow changing system settings before a sound can be set; OK opens the
     * system screen with request code 50, and onActivityResult continues the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int pos)
    {
        permissionRequestCode = ringtoneType;
        pendingItemIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for the package named in the URI.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TordaVik"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // After the settings screen, a pending request goes back through
                // setSoundWithPermission, which checks the storage permission next.
                if (permissionRequestCode!=-1 && pendingItemIndex !=-1) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Completes a storage permission request by its code, 1, 2 or 3, using the position stored
     * earlier; a denied permission just drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes passed on to the base
        // class.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Before Android M no runtime check exists, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the service's path for it.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Routes the control and indicator clicks. Play, pause and stop go to the service as intents;
     * previous and next go to the service only while it plays this playlist, and otherwise just
     * move the list's selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play intent carries the playlist's current index, or 0 when there is no
                    // playlist; the playlist is handed to the service first so the index refers to
                    // it.
                    int index = playlist!=null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService!=null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService!=null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist!=null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist!=null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist.ShuffleMode shuffleMode = null;
                String shuffleString = null;
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleString = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleString = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, shuffleString);
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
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
                return;
            }
        }
    }

    /**
     * Looks the time view up lazily, so calls before inflation or after onStop still find it once
     * it exists.
     */
    private void setTimeText(String s)
    {
        if (timeCurrentView==null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView!=null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Marks pos as current, hands the playlist to the service with auto play off and sends a PLAY
     * intent for that index. Nothing is sent when the adapter has no item at pos or the service
     * reference is missing.
     */
    private void playTrack(int pos)
    {
        if (playlist!=null) {
            playlist.setCurrentIndex(pos);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter!=null ? (AudioItem) adapter.getItem(pos) : null;
        if (item!=null) {
            if (audioService!=null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", pos);
                startService(serviceIntent);

                // The title view is looked up again when the service reports the new title
                trackTitleView = null;
                // Without a live binding the same intent is bound to again; otherwise
                // updatePlaybackUi sees the null title view and writes the service's now-playing
                // text.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Only acts once the time view exists, and leaves the time visible whatever phase the blink
     * stopped in.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Puts the seek bar and the time text back at zero, looking the seek bar up if needed.
     */
    private void resetProgress()
    {
        if (seekBar==null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar!=null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Turns AudioService broadcasts into UI changes, but only while the service plays this
     * screen's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.TordaVik.extra.STATE");
                intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must send an
                // AudioService.PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new now-playing text, switches to the pause button and
                    // resets the progress to 0:00.
                    case Preparing:
                        if (audioService!=null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and blanks the title, unless the title already shows
                    // the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText !=null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole playback UI, which also starts the one-second
                    // progress loop.
                    case Playing: {
                        isSeekingSupported();
                        isProgressShown();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused keeps the progress and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Any state change redraws the list so the rows show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar!=null) {
                    int seekPosition = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    isProgressShown();
                    int seekPosition = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
                String text = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked while the service is
                // stopped and the title shows something other than no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.TordaVik.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.TordaVik.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
                if (message!=null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the shown
     * one, a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.TordaVik.Radio113958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service counts as playing ours
                // when it holds no playlist or one matching the old one.
                boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio113958_PlaylistManager.getCurrentPlaylist();
                if (temp!=null) {
                    // The new playlist always starts with repeat OFF and takes its shuffle mode
                    // from getShuffleMode.
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's track is carried over first, then the list is rebuilt, which
                    // may start one-time auto play.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    // When the service was on the old playlist, it is given the new instance so
                    // both share it.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekingSupported();
                    isProgressShown();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.TordaVik.Radio113958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist could not be loaded, so it is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.TordaVik.Radio113958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio113958_PlaylistManager.getCurrentPlaylist();
                if (temp!=null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.TordaVik.Radio113958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.TordaVik.Radio113958.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
                if (statusName!=null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Accepts SetRingtoneService's success and error broadcasts without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.TordaVik.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

    /**
     * Brings the title, the time text and the play/pause buttons in line with the service, but
     * only while it plays this playlist.
     */
    private void updatePlaybackUi()
    {
        if (audioService!=null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when no title view is cached, which playTrack and
                // onStop force by clearing it.
                if (trackTitleView==null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int posMs = audioService.getPosition();
                String posText = posMs != -1 ? TimeFormatter.format(posMs) : "0:00";
                setTimeText(posText);
                // Starts the one-second progress loop while playing; progressRunnable reposts
                // itself until playback stops.
                if (audioService.isPlaying() && timeCurrentView!=null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is kept even when the view is missing, so it is saved with the instance state and
     * shown again in onCreate.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView==null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView!=null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public void onItemClick(int pos)
    {
        if (pos<0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menus are used when creating the AudioListAdapter
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
        // and the item id holds the track position; onContextItemSelected reads them back.
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item!=null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAsSound.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id holds the position of the track in the playlist
        int itemId = menuItem.getItemId();
        // Dispatches on the group id with the item id as position; groups not handled here go to
        // the base class.
        if (itemId != -1) {
            switch(menuItem.getGroupId()) {
                // Sound groups first need permission to write system settings, then the storage
                // permission in setSoundWithPermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Shares the selected row's description, falling back to the station label, as
                // plain text.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist!=null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item!=null) {
                                String nowPlaying = getNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, LabelUtils.getLabel(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent!=null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Sets the pending item and shows progress dialog 3; onPrepareDialog starts the
                // fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable non-live track and plays it when done: an AudioService
                // PLAY intent with index, playlist id, manager prefix, title and a nested pending
                // reload of the playlist file is wrapped in a PendingIntent.
                case 11:
                    if (playlist!=null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item!=null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the system does not merge it with another
                            // one for the same service.
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = item.title;
                            Intent autoPlayIntent = new Intent("com.TordaVik.audio.action.PLAY", null,
                                    this, AudioService.class);
                            autoPlayIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                autoPlayIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", pl.id);
                            }
                            autoPlayIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio113958_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.TordaVik.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio113958_PlaylistManager.createLoadIntent(this, "Radio113958_playlist.json");
                            autoPlayIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            // A bound cache service gets the download call directly; otherwise a
                            // DOWNLOAD intent starts the service with the same pending play
                            // intent.
                            if (autoPlayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.TordaVik.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without auto play, through the binding when present or through
                // a DOWNLOAD intent.
                case 12:
                    if (playlist!=null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item!=null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.TordaVik.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.queueDownload(item.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist!=null && audioCacheService !=null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item!=null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Both groups play the selected track.
                case 14:
                case 15:
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the selected row is the current track of the
                // playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService!=null && playlist!=null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Stops playback first when the row is the service's current track, then resets
                // the cached item; the list is redrawn only when something changed.
                case 18:
                    if (audioService!=null && playlist!=null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService !=null) {
                                audioCacheService.resetItem(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService !=null) {
                            audioCacheService.resetItem(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the binding, or through a DELETE intent when not
                // bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.TordaVik.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.TordaVik.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.delete(item.uri);
                            }
                        }
                    }
                    break;
                default :
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        // Handled groups report true even when their conditions did nothing.
        return true;
    }

    /**
     * Applies the repeat mode to the service and the shown playlist, stores its name under
     * REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService!=null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist!=null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed!=null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Changes the shown playlist and the service's playlist object, and stores the name under
     * PLAYLIST_MODE, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist!=null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService!=null ? audioService.getPlaylist() : null;
        if (audioPlaylist!=null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed!=null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service plays
     * this playlist. Example: playing another screen's playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThis = playing && isPlayingCurrentPlaylist();

        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched; other ids
     * go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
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
                        })
                        .create();
                break;

            // Cancelling the progress dialog cancels the running fetch and removes the dialog so
            // it is built fresh next time.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask!=null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Null never counts as new; otherwise a URI is new unless it is the one whose last fetch
     * produced nothing.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id==2) {
            if (showingTrackInfo && trackInfoView !=null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView!=null) {
                    textView.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist !=null && trackInfoArtist.length()>0) {
                    if (header!=null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView!=null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header!=null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum !=null && trackInfoAlbum.length()>0) {
                    if (header!=null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView!=null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header!=null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear !=null && trackInfoYear.length()>0) {
                    if (header!=null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView!=null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header!=null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast !=null && trackInfoShoutcast.length()>0) {
                    if (header!=null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView!=null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header!=null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription !=null && trackInfoDescription.length()>0) {
                    if (header!=null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView!=null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description's layout, when the
                        // saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView!=null) {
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
                } else {
                    if (header!=null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id==3) {
            final AudioItem item = pendingTrackItem;
            if (item!=null) {
                // For a live stream a fresh URI starts an HTML fetch; a URI whose last fetch
                // produced nothing goes straight to an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener ticallbacks = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(ticallbacks);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener ticallbacks = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackResult result)
                        {
                            showTrackInfo(item, result);
                        }
                    };
                    // Asset tracks are read from the app's assets, inside the playlist's folder
                    // when it names one.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(ticallbacks);
                        infoTask = assetTask;
                        try {
                            String fromUri = item.uri;
                            final String fileName;
                            String assetsSubdir = playlist != null ? playlist.folder : null;
                            if (assetsSubdir != null && !"".equals(assetsSubdir)) {
                                fileName = assetsSubdir + "/" + fromUri;
                            } else {
                                fileName = fromUri;
                            }
                            // openFd fails with IOException for a missing asset; the catch clears
                            // the fetch state.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler!=null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track has its info read from its URI.
                        UrlInfoTask cacheInfoTask = new UrlInfoTask(ticallbacks);
                        infoTask = cacheInfoTask;
                        cacheInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing is pending, so the progress dialog is removed after this method returns.
                if (handler!=null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the trackInfo fields for dialog 2. A real result adds the stream's song title and a
     * block of server figures; an empty or null one leaves the item title only.
     */
    private void setTrackInfo(AudioItem item, TrackResult result)
    {
        String scInfo;
        // TrackResult.empty() is compared by reference, so only that shared value and null count
        // as no result.
        if (result != null && result != TrackResult.empty()) {
            String nl = System.getProperty("line.separator");

            // Example: item title "T" and song title "S" give "T", a blank line, then "S".
            trackInfoTitle = result.getSongTitle().length()>0 ? item.title + nl + nl + result.getSongTitle() : item.title;
            // The status line reads online when serverStatus is non-zero, followed by lines for
            // listeners, peak, maximum and bitrate.
            scInfo =
                getString(result.serverStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                nl +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                nl +
                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                nl +
                getString(R.string.metadata_max_listeners, result.maxListeners) +
                nl +
                getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            scInfo = "";
        }
        // Artist, album and year are always cleared, so their sections are hidden; the description
        // comes from the item.
        trackInfoShoutcast = scInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a task's callback: the fetch state is cleared at once, and the dialog
     * changes are posted to the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        infoTask = null;
        pendingTrackItem = null;
        if (handler!=null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that produced nothing has its URI remembered, so asking again
                    // shows empty info without a new fetch.
                    if (item.type.isLiveStream() && (result == null || result == TrackResult.empty()) && isNewHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist off the main thread, and redraws
     * the list afterwards when any entry changed. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio113958 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean needRefresh = false;

            // Needs a playlist and a bound cache service; otherwise it returns false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheReadAllowed = NetworkPolicy.isCacheEnabled();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    needRefresh = false;

                    // The loop checks isCancelled on each item, so cancel(true) from onStop stops
                    // it between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only while cache reads are allowed
                                // and its file exists. Example: file deleted gives setPinned false
                                // and a refresh.
                                if (cacheItem.pinned) {
                                    if (!(cacheReadAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                // Uses the state read before the changes above: queued entries are
                                // requeued when downloads are allowed, and a PLAYING or STREAMING
                                // entry that is not the service's current item becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The service's current item takes its live state: STREAMING, PLAYING
                            // or PAUSED; a stopped current item is skipped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only pinning is reconciled; playback states are
                    // left as they are.
                    int size = activity.playlist.size();
                    needRefresh = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheReadAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // True when any entry changed, so onPostExecute knows to redraw the list.
            return needRefresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needRefresh = (Boolean) result;
            // A cancelled task or an empty result leaves the list untouched.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
