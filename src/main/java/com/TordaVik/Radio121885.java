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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the playback buttons and as the item-click and context-menu
 * source for list rows; updateList builds the AudioListAdapter with this activity passed in those
 * roles.
 */
public class Radio121885 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of the activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    private int swatchColor;
    private String statusText;
    /**
     * Filled from the binder in audioServiceConnection and set to null in onDestroy. It can be
     * null before binding finishes or when the binder's reference yields null, so callers check it
     * first, directly or through isPlaybackActive.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection connects; the context-menu cache actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * These three receivers are created and registered with the local broadcast manager in onStart
     * and unregistered and set back to null in onStop, so a non-null value means the receiver is
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver on it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and set to null in onStop so a sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads the
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved with the instance state and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are written by fillTrackInfo, saved and restored across recreation, and
     * copied into the dialog by onPrepareDialog(2); an empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set from the context menu, saved as GettingTrackInfo while
     * a fetch runs, and cleared by showTrackInfo once a result arrives.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so cancelling progress dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose fetch gave no metadata. Written from a posted runnable and
     * read by isNewHtml, which lets a repeated request for the same uri skip the fetch.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager rather than being fixed; decides saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start not launched from the notification; consumed by onServiceConnected or
     * updateList, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Set in onCreate before anything reads its adapter; playTrack and the receivers use it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu has none or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * apply it; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; cleared by its OK and cancel handlers and saved
     * with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist, which may be a different object from the service's; several
     * paths compare the two with isSameAs.
     */
    private Playlist playlist;
    private AdHandle trackInfoLoader;
    /**
     * Looked up lazily and dropped in onStop; progressRunnable and the receiver update only the
     * time text while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Cached title view; playTrack and onStop clear it so updateNowPlayingUi reads the now-playing
     * text again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate resolves the station label id, which is used for the fallback share text.
     */
    int titleResId = -1;
    /**
     * Pending sound request: the menu type (1 ringtone, 2 notification, 3 alarm) and row index, -1
     * when none. They survive the round trips through the permission dialog and the system
     * settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerState = PlayerType.STREAM;
    /**
     * One Toast reused by showToast for every message.
     */
    private Toast toast = null;
    /**
     * Starting value is replaced by applyThemeColors, which onCreate calls; secondaryColor is
     * derived from it there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set when the connection reports connected and cleared on disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop; together with serviceBound it keeps
     * onStart from binding twice.
     */
    private boolean bindPending = false;

    /**
     * ringtoneEnabled, notificationEnabled and alarmEnabled gate both the matching context menu
     * entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry of the row menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * When true the share menu item is shown as a toolbar action; when false it is removed from
     * the menu.
     */
    private boolean showShareAction = true;

    /**
     * Next visibility phase of the blinking time: true means the next tick shows it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so its runnables run on the main thread; showTrackInfo and
     * onPrepareDialog post dialog work to it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent on a fresh start, -1 for none; it takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. On connect it reconciles playlists with the service,
     * refreshes the now-playing views and performs any auto play requested at launch.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException; the
            // reference it holds may still yield null, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            hasProgressText();
            updateNowPlayingUi();
            // Restarts the blinking time when the service is already paused on this activity's
            // playlist, so the paused look appears as soon as the screen binds.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // A service that already has a non-empty playlist keeps it. When that is the same
                // playlist by isSameAs, the activity takes the service's instance so its current
                // index and state match the player. When it is a different playlist, neither side
                // changes. Only an empty or missing service playlist is replaced by this
                // activity's.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(refreshCacheState());
                        refreshCacheState();
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(refreshCacheState());
                }
                refreshCacheState();
                // True when the service is stopped, or paused on a playlist that isSameAs rejects;
                // a playing service, or one paused on this same playlist, is not interrupted.
                // Example: paused on an unrelated playlist gives true, paused on this playlist
                // gives false.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the launching intent wins over auto play of track 0. Both
                // requests are cleared whether or not playback started, so a later connection does
                // not repeat them.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; onStop also resets bindPending, so the next
            // onStart binds again.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder, the same ServiceBinder cast as for the audio service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache service is told which index file and playlist cache file this screen uses
            // before the cache state is refreshed.
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Radio121885_cache.dat");
            refreshCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
            refreshCacheState();
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick sets visibility from the old blinkState and then flips it: with false the
            // time is hidden and the flag becomes true, the next tick shows it again. stopBlinking
            // forces the view visible when the blink ends.
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second: each run updates the seek bar when present and the
     * elapsed time, then reposts itself with a 1000 ms delay only while isPlaying is true, so
     * pausing or stopping ends the loop. updateNowPlayingUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 from getPosition is taken as no position, and the text shows 0:00 instead
                    // of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                hasProgressText();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A non-empty title gets a parenthesised list of its
     * non-empty artist, album and year joined by comma and space; without a title the uri stands
     * in. Example: title Song, artist Band, empty album and year 1999 give Song (Band, 1999),
     * which is then passed to R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the title stays bare, without empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When hasShareableUri is true, the URL is appended after a space. With no title the URL
                // alone is used, and a null item gives an empty description. The result is always
                // wrapped in the listening_to string.
                description = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An item without a title is described by its uri alone; if the uri is empty too,
                // the description stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // An empty description returns an empty string rather than a wrapped one; both share paths
        // take that as the cue to fall back to the station label.
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) sound once
     * WRITE_EXTERNAL_STORAGE is granted. The type and index are stored first, because the
     * permission request passes the type as its request code and onRequestPermissionsResult reads
     * the index back from pendingItemIndex.
     */
    private void checkPermissionAndSetSound(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, a confirm dialog comes first and
            // only its OK button goes on to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
                            // showConfirmDialog wires both buttons to this listener, so which
                            // tells them apart. Anything but OK forgets the pending request.
                            switch (which)
                            {
                                case -2:
                                    Radio121885.this.pendingRingtoneType = -1;
                                    Radio121885.this.pendingItemIndex = -1;
                                    break;
                                case -1:
                                    // The request code is the stored menu type (1, 2 or 3), which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions(Radio121885.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio121885.this.pendingRingtoneType);
                                    break;
                                default:
                                    Radio121885.this.pendingRingtoneType = -1;
                                    Radio121885.this.pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Radio121885.this.pendingRingtoneType = -1;
                            Radio121885.this.pendingItemIndex = -1;
                        }
                    });
                return;
            }
            // No rationale needed: ask straight away with the type as request code; the pending
            // fields stay set for onRequestPermissionsResult to use and clear.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // Permission already held: menu types 1 and 2 pass through unchanged, while 3 becomes 4,
        // the alarm value getRingtoneTypeName accepts. Other types set nothing.
        switch (type) {
            case 1: {
                this.setItemAsSound(index, 1);
                break;
            }
            case 2: {
                this.setItemAsSound(index, 2);
                break;
            }
            case 3: {
                this.setItemAsSound(index, 4);
                break;
            }
        }
        // The request is finished here, so a later onActivityResult cannot replay it, since that
        // method checks these fields for -1.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the playlist JSON, passing maxAgeMillisecs as the
     * MAX_AGE_MILLISECS extra. The outcome comes back through PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * from resources instead.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.TordaVik.Radio121885.PlaylistManager.action.LOAD", null, this, Radio121885_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio121885_playlist.json");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Takes a finished track info result and switches from progress dialog 3 to info dialog 2. The
     * pending task and item are cleared at once, so onSaveInstanceState no longer records a fetch
     * in progress.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult metaData) {
        this.pendingTask = null;
        this.pendingItem = null;
        // The dialog work is posted to handler so it runs on the main thread, whichever thread
        // delivered the result.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The fields are filled before showDialog(2) because onPrepareDialog copies
                    // them into the views; the scroll offset goes back to the top for a fresh
                    // result.
                    Radio121885.this.removeDialog(3);
                    fillTrackInfo(Radio121885.this, audioItem, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio121885.this.showDialog(2);
                    // A live stream whose fetch gave no metadata records its uri in lastBadHtml,
                    // so the next info request for that uri skips the fetch and shows the empty
                    // result at once.
                    if (audioItem.type.isLiveStream() && (metaData == null || metaData == TrackResult.empty()) && isNewHtml(audioItem.uri))
                        lastBadHtml = audioItem.uri;
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to the service's playlist, which
     * may be a different object, then stores the mode name under PLAYLIST_MODE for getPlaylistMode
     * to read back. A null or empty message shows no toast, as when called from the options menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored mode is in place before this method
                // returns.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to this activity's playlist and stores its name
     * under REPEAT_MODE. Only the repeat indicator passes a message; the options menu passes null
     * and shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Copies the fetched metadata into the fields shown by the track info dialog.
    private static void fillTrackInfo(Radio121885 radio, AudioItem item, TrackResult metaData) {
        String shoutcast;
        // TrackResult.empty() is compared by reference and treated like null, as a result with no
        // metadata.
        if (metaData != null && metaData != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Station and song title Song give Station, two line separators,
            // then Song; an empty song title leaves just the item title.
            radio.trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metaData.getSongTitle() : item.title;
            // The status block lists online or offline (a non-zero serverStatus counts as online),
            // current and unique listeners, peak listeners, max listeners and bitrate, one per
            // line.
            shoutcast = new StringBuilder()
                    .append(radio.getString(metaData.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metaData.peakListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metaData.maxListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate)))
                    .toString();
        } else {
            radio.trackInfoTitle = item.title;
            shoutcast = "";
        }
        radio.trackInfoShoutcast = shoutcast;
        // Artist, album and year are set to empty strings for both kinds of result, so
        // onPrepareDialog hides those sections.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The description comes from the playlist item, not from the fetched metadata.
        radio.trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both OK and Cancel and must tell them apart by the which value;
     * dismissing by back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is true and the service holds this activity's playlist;
        // otherwise play is shown, including when the service is busy with a different playlist.
        final boolean shouldShowPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean hasCastSupport() {
        return false;
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file at the
     * cache service's path for it exists; CacheSyncTask uses it to decide whether an entry may
     * stay pinned.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri other than the last live stream that returned no metadata. A null
     * uri gives false, so a live item with no uri skips the fetch.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Used when writing system settings is not allowed. The type and index are stored before the
     * dialog, because on OK the system settings screen opens and onActivityResult with request
     * code 50 resumes the request from these fields.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case -2:
                            Radio121885.this.pendingRingtoneType = -1;
                            Radio121885.this.pendingItemIndex = -1;
                            break;
                        case -1:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: uri selects this app's entry on the settings screen.
                            intent.setData(Uri.parse("package:com.TordaVik"));
                            Radio121885.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            Radio121885.this.pendingRingtoneType = -1;
                            Radio121885.this.pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio121885.this.pendingRingtoneType = -1;
                    Radio121885.this.pendingItemIndex = -1;
                }
            });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist at all
        // simply receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service still holds the old playlist, the new one replaces it as is.
                // Otherwise the service's list is replaced only when it is the same playlist by
                // isSameAs, and a service busy with a different playlist is left alone.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept when it still points at the
                    // service's current item; otherwise that item is located in the new playlist,
                    // first by indexOf and then by uri. Example: service index -1 while playing an
                    // item whose uri is at position 2 of the new list gives 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for the new playlist, such as -1 when the item is
                    // gone, leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state, which saveListPosition
                // later stores as playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service held the old playlist, when it held an isSameAs match, or
            // when it had none; in each case the service then holds the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused for every message; a null or empty message shows
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText((CharSequence)message);
                toast.show();
            }
        }
    }

    private static boolean hasProgressText() {
        return true;
    }

    private void applyThemeColors(int color) {
        // -1 means no color was given: the primary color is read from the toolbar theme attribute,
        // and if that attribute resolves to 0 the previous primaryColor is kept.
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // color only when the toolbar theme resolves.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and paints it in primaryColor; the title and elapsed
            // time get the same color as text.
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and for ringtones (type 1) a phone radio present; each failure shows a long
     * toast. type must be 1, 2 or 4, because getRingtoneTypeName throws on other values in the two
     * messages that call it.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work from the item, the playlist folder and the
                    // type; its outcome is broadcast as RINGTONE_SET or ERROR, which
                    // SetRingtoneReceiver is registered for in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the elapsed time view once and caches it; if the layout has no such view the text
     * is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText((CharSequence)text);
        }
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Plays the track at index. The activity playlist's current index moves first; then, if the
     * adapter has an item there and the service is known, the whole playlist is handed to the
     * service and a play intent with TRACK_INDEX is started. With no service nothing starts,
     * though the index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes updateNowPlayingUi fetch the now-playing text again, since
            // it sets the title only while titleView is null.
            titleView = null;
            // If not bound yet, the play intent also binds, with bindPending set so onStart does
            // not bind a second time; the UI then refreshes in onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText keeps the last title even while the view is missing; onSaveInstanceState stores
     * it and onCreate shows it again.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText((CharSequence)title);
        }
    }

    private static boolean refreshCacheState() {
        return false;
    }

    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Anything else, including the menu value 3, throws IllegalArgumentException, so callers
     * convert 3 to 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int str = 0;
        switch (type) {
            case 1: {
                str = R.string.ringtone;
                return this.getString(str);
            }
            case 2: {
                str = R.string.notification_sound;
                return this.getString(str);
            }
            case 4: {
                str = R.string.alarm_sound;
                return this.getString(str);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Gives radio_event; toLowerCase uses the default locale.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. A playlist built from the
     * expander is handed to the manager as its current playlist, the intent names the resource
     * arrays and asks for a save after expanding, and the refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TordaVik.Radio121885.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio121885_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio121885/radio_playlist_21";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity class name, the same id onCreate sets on a playlist it builds
        // directly.
        expander.id = this.getClass().getName();
        Radio121885_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio121885_track_files);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio121885_track_titles);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio121885_track_descriptions);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio121885_track_types);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio121885_playlist.json");
        intent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Puts the current playlist into the list and then tries the auto play recorded in onCreate.
     * The adapter is created on the first call and reused afterwards through setPlaylist. Auto
     * play runs only once both a playlist and a service are known; before the service binds, the
     * flags stay set for onServiceConnected.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio121885));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied on each list update, including after a refresh.
        restoreListPosition();
        if (playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as onServiceConnected: start only when the service is stopped, or
                // paused on a playlist that isSameAs rejects.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Both auto play requests are consumed here whether or not playback started.
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; the list position uses
     * getPreferences, a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.TordaVik.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE name that matches a ShuffleMode constant wins. A missing or unknown
     * name falls back to this playlist's mode, then the service's mode, then SEQUENTIAL. Example:
     * stored SHUFFLE gives SHUFFLE; an unknown name with no playlist and no service gives
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // Matching by name avoids ShuffleMode.valueOf, which would throw on an unknown or null
        // stored value.
        for (Playlist.ShuffleMode mode : Playlist.ShuffleMode.values()) {
            if (mode.name().equals(storedMode)) {
                shuffleMode = mode;
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition;
        // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
        if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            firstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                // With a playlist, its playback state name and current index are stored beside the
                // scroll position in the same commit.
                if (playlist != null) {
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Stops the blink and forces the time visible, since the blinker may have stopped on a hidden
     * phase; does nothing while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this activity's; controls and receivers
     * use it to leave playback of another playlist alone.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite((Context)this);
        }
        return canWriteSettings;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED; read-only or removed storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows a spinner in place of the refresh item. Before the options menu exists,
     * progressWhenReady records the request so onCreateOptionsMenu shows it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
    }

    /**
     * Restores the normal refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Refreshes title, elapsed time and buttons from the service, but only when the service holds
     * this activity's playlist. While the service plays it also schedules progressRunnable to
     * begin the once-a-second updates.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only while titleView is unset; callers clear
                // titleView to force this.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The buttons follow isPlaying even when the service has no track yet.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to save the current playlist to the JSON file. The playlist is passed
     * through setCurrentPlaylist rather than in the intent, and is set before the service is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TordaVik.Radio121885.PlaylistManager.action.SAVE", null, this, Radio121885_PlaylistManager.class);
        intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", "Radio121885_playlist.json");
        Radio121885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays the tapped row; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: each entry's group id names the action and its item id carries the row
     * position, which onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share; an invalid position gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same check setItemAsSound makes.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio121885_activity_title);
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
        // Reachability of the parent screen is delegated to the shared helper with the material
        // key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // If writing settings is now allowed, the stored request continues to the storage
            // permission check; otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    checkPermissionAndSetSound(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        // Every request code, 50 included, still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar and indicator clicks by view id. Play, pause and stop need a
     * known service; next and previous fall back to moving only the activity's playlist when the
     * service is not on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first makes the service hold this playlist, then starts at its current
                    // index, or 0 without a playlist, so pressing play can switch the service away
                    // from another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.TordaVik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service holds this playlist it handles previous; otherwise only the
                    // on-screen current index moves and the list is redrawn, with no playback
                    // started.
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // mode getPlaylistMode reports.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // starting from the playlist's mode, or OFF when there is none.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries out a context menu choice: the group id selects the action and the item id is the
     * row position set in onCreateContextMenu. Groups 1 to 3 go through the settings and storage
     * permission chain, 4 shares, 6 fetches track info, and 11 to 19 drive caching and playback of
     * the row; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item with no id did not come from the row menu, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item in pendingItem and shows progress dialog 3; onPrepareDialog
        // then starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound type first needs permission to write settings; without it the request
                // waits in the pending fields for the result of the system settings screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String description = describeItem(selectedItem);
                            // Example: an item with no title and no uri gives an empty
                            // description, so the text falls back to listening_to with the station
                            // label from titleResId.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, LabelUtils.getLabel(this, this.titleResId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
            case 11:
                // Download the track into the cache and play it when done.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each download gets its own request code from RequestCodes. The
                        // play PendingIntents for different tracks differ only in their extras,
                        // and with flags 0 Android would hand back the earlier PendingIntent with
                        // its old track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.TordaVik.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX", Radio121885_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.TordaVik.extra.TITLE", title);
                        }
                        // The playlist load intent is wrapped in a PendingIntent with its own
                        // request code from RequestCodes and carried as an extra of the play
                        // intent.
                        Intent loadIntent = Radio121885_PlaylistManager.createLoadIntent(this, "Radio121885_playlist.json");
                        playIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows an error toast and starts no download.
                        if (service != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Group 12 caches the track without playing it: queued on a bound cache service, or
            // sent as a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.TordaVik.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.TordaVik.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        audioCacheService.queueDownload(selectedItem.uri);
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service; without it nothing
            // happens.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the service is on this playlist and the row
            // is its current track, and turn off the service's auto play first.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Group 18 calls resetItem with 0 for the row's uri; if the row is the current
                // track of the service on this playlist, playback is stopped first. The list is
                // redrawn only when something changed.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.resetItem(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.resetItem(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the row's cached file, through the bound service or a DELETE
            // intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.TordaVik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.TordaVik.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                        audioCacheService.delete(selectedItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen and decides where the playlist comes from. Order matters: the control
     * stub is inflated before the buttons are looked up, the RecyclerView and layout manager exist
     * before updateList can run, and the saved state is read before the load max age is chosen.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio121885_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
            stub.setInflatedId(-1);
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
        // The station label id is resolved once; it is used for the fallback share text.
        if (titleResId == -1) {
            titleResId = LabelUtils.getStationId(this);
        }
        boolean gettingTrackInfo;
        // On recreation the track info flag, the last failed live uri, an interrupted fetch item,
        // the dialog fields and scroll offset, the title and the refresh flags are restored.
        // gettingTrackInfo becomes true when the dialog was showing or a fetch was under way.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Auto play of a specific track comes only from the launching intent and only on a
            // fresh start, not on recreation.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto play of track 0 is wanted on a fresh start unless the activity was opened from the
        // notification.
        autoPlayPending = bundle == null && !fromNotification;
        // With the manager idle, an expandable playlist is loaded from its JSON through the
        // manager, and a fixed one is built right here from the resource arrays and shown.
        // Example: a fresh start with no track info gives a max age of 86,400,000 ms (24 hours);
        // with track info showing or being fetched the max age is 0.
        if (!Radio121885_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio121885_track_types,
                    R.array.Radio121885_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Built directly with the same name, modes and id that expandPlaylist uses, so
                // updateList can show it at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio121885/radio_playlist_21";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio121885_track_files,
                        R.array.Radio121885_track_titles,
                        R.array.Radio121885_track_descriptions,
                        R.array.Radio121885_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                updateList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the expandable flags, and
            // the playlist arrives later through PlaylistManagerReceiver. If it is expanding, the
            // spinner is requested, deferred until the menu exists.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio121885_track_types,
                        R.array.Radio121885_track_files);
            }
            if (Radio121885_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys on this screen change media volume.
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // may recolor later.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog built around trackInfoView, 3 the
     * indeterminate progress dialog shown while info is fetched. Their contents are filled each
     * time they are shown, in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Closing with OK or by cancelling clears showingTrackInfo, so onSaveInstanceState
            // stops treating the dialog as open.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Radio121885.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio121885.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // When a fetch is running, cancelling the wait stops it and forgets the item;
                    // removeDialog discards the dialog so the next request builds a fresh one.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Radio121885.this.pendingTask != null) {
                                Radio121885.this.pendingTask.cancel(true);
                                Radio121885.this.pendingTask = null;
                                Radio121885.this.pendingItem = null;
                                Radio121885.this.removeDialog(3);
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
     * Shows share as a toolbar action when enabled and keeps refresh only when needRefresh is set;
     * a spinner requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here for showRefreshItem and hideRefreshItem to swap its
        // action view; without refresh it stays null and those methods only touch
        // progressWhenReady.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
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

    /**
     * Cancels a running track info fetch and drops the item and service references; the binding
     * itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for actions handled here; false passes the item on to the base class as well.
     * The shuffle items set the mode but report false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            // goto_current_track only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before the refresh so updateList restores it
                    // when the expanded playlist arrives.
                    saveListPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            // The repeat items are ignored without a playlist and then go on to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers what the service is playing: its now-playing text, unless it is
            // the no_track text, plus the item uri when shareable. Without a loaded track the
            // current playlist item is described instead, and an empty result falls back to the
            // station label. Example: now playing Song with shareable uri u gives listening_to
            // with Song, then a space and u.
            case R.id.share:
                {
                    String message = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                    String text = message.length() == 0
                            ? getString(R.string.listening_to, LabelUtils.getLabel(this, titleResId))
                            : message;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            // Stop counts as handled even when no service is known.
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

    /**
     * Saves the list position on each pause, so restoreListPosition returns to the same row later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For 2 it copies the trackInfo fields
     * into trackInfoView, hiding a section's heading, rule and text when its field is empty. For 3
     * it starts the background fetch for pendingItem, whose listener ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info is marked showing and onCreateDialog(2) has
            // inflated the view.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // fillTrackInfo sets artist, album and year to empty strings, so after it these
                // three sections are hidden.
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
                        // The scroll is posted so it runs after layout, when the text has a height
                        // to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position saved with the instance state.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio121885.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 picks a fetcher by item kind: HtmlFetchTask for live streams, AssetInfoTask
            // for bundled assets, UrlInfoTask for anything else. The started task is kept in
            // pendingTask so cancelling the dialog or destroying the activity can cancel it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live uri that already failed skips the network and shows the empty result
                    // at once.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackResult result) {
                        showTrackInfo(item, result);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are read under the playlist folder when one is set. Example:
                        // folder radio and uri a.mp3 give radio/a.mp3; an empty or missing folder
                        // gives a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(listener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed, posted so it happens after
            // this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio121885.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request made with the menu type as request code: 1 and 2 map
     * to the same sound types, 3 to alarm type 4. The row comes from pendingItemIndex, and a
     * denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int itemIndex;
        int type;
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, hence the length
                // check; 0 is PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    itemIndex = this.pendingItemIndex;
                    type = 1;
                    setItemAsSound(itemIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    itemIndex = this.pendingItemIndex;
                    type = 2;
                    setItemAsSound(itemIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    itemIndex = this.pendingItemIndex;
                    type = 4;
                    setItemAsSound(itemIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including ones handed to the base
        // class.
        pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Returning to the screen refreshes an expandable playlist: a manager status of EXPANDED
     * starts a new expansion, SAVED a reload of the JSON with a 24-hour max age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio121885_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. A fetch in progress is saved as its item under
     * GettingTrackInfo, which makes onCreate treat track info as being fetched. The scroll offset
     * is written only while the info dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerState = PodcastPreferences.getPlayerType(this);
        // bindPending blocks a second bind between this call and onServiceConnected, including one
        // started by playTrack. It is reset only in onStop, when the binding is released.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
            filter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
            filter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
            filter.addAction("com.TordaVik.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TordaVik.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TordaVik.Radio121885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TordaVik.Radio121885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TordaVik.Radio121885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TordaVik.Radio121885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TordaVik.Radio121885.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // onServiceConnected repeats this refresh once a new binding is made.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart: stops the blink, saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds the service, unregisters the receivers
     * and forgets cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();
        if (playlistExpandable && !Radio121885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService runs even while the bind is only pending, since bindService has already
        // registered the connection.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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
        // titleView is dropped so updateNowPlayingUi sets the title again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Called with the toolbar's palette swatch: a swatch other than -1 colors the control bar
     * background, and textColor, possibly -1, recolors the controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TordaVik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists replace this activity's
     * playlist, take the default repeat mode and the stored shuffle mode, and are synced to the
     * service and the list; a load that found nothing starts an expansion; an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean serviceForThis = true;
            if ("com.TordaVik.Radio121885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceForThis is decided against the old playlist, before the swap: false with
                // no service, or when the service holds a playlist isSameAs rejects. A service
                // with no playlist counts as this activity's.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceForThis = false;
                }
                final Playlist.RepeatMode repeatMode = defaultRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist currentPlaylist = Radio121885_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's static current playlist becomes this activity's playlist; null
                    // means nothing was produced and nothing changes.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Sync runs before updateList so the service's current index and state are
                    // copied onto the new playlist before the rows are drawn.
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    // audioService is non-null here, because serviceForThis is false without a
                    // service.
                    if (serviceForThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasCastSupport();
                    hasProgressText();
                    updateNowPlayingUi();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    refreshCacheState();
                }
                return;
            }
            // Nothing saved to load: rebuild the playlist from the resource arrays.
            if ("com.TordaVik.Radio121885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio121885.this.expandPlaylist();
                return;
            }
            if ("com.TordaVik.Radio121885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceForThis = false;
                }
                final Playlist.RepeatMode repeatMode = defaultRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist currentPlaylist = Radio121885_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (serviceForThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshCacheState();
                }
                // The spinner is hidden even when the manager produced no playlist.
                Radio121885.this.hideRefreshItem();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR the STATUS extra names a PlaylistStatus;
            // valueOf throws on a name that is not one, and only ERROR_EXPANDING is acted on.
            if (!"com.TordaVik.Radio121885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TordaVik.Radio121885.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio121885.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheState();
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but drops them while the service holds a
     * playlist other than this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.TordaVik.extra.STATE");
                intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws on any
                // other value and on a null extra.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the pause button, a zeroed seek bar and 0:00 while the track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasCastSupport();
                        hasProgressText();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After each state change the list is redrawn so rows can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra counts as 0; without the seek bar only the text
            // changes.
            if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                hasProgressText();
                final int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text shows no_track. A non-empty text is blanked while the
            // service is stopped and the title is not no_track, matching the blank title the
            // Stopped case sets.
            if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String text = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; an ERROR shows its message in the title line.
            if (!"com.TordaVik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.TordaVik.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Must be set before execute; doInBackground reads the playlist, both services and
         * cachedFileExists through it on the background thread.
         */
        Radio121885 owner;

        @Override
        protected Boolean doInBackground(Object ... params) {
            final Playlist playlist = owner.playlist;
            boolean fileModified = false;
            if (playlist != null && owner.audioCacheService != null) {
                // Both network policy flags are read once per run.
                boolean wifiPreferred = NetworkPolicy.isCacheEnabled();
                boolean mobileNetworkEnabled = NetworkPolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    // With the service on another playlist, currentItem is AudioItem.empty(), so
                    // no row is treated as the one playing.
                    boolean sameAsOurs = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = sameAsOurs ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            final boolean isPlaying = item.isSameAs(currentItem);
                            if (owner.audioCacheService.contains(url)) {
                                final CacheItem cacheNow = owner.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only while isCacheEnabled() is true
                                // and its file exists; otherwise it is unpinned.
                                if (cacheNow.pinned) {
                                    if (!(wifiPreferred && owner.cachedFileExists(cacheNow.fileName))) {
                                        owner.audioCacheService.setPinned(url, false);
                                        fileModified = true;
                                    }
                                }
                                else if (cacheNow.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry whose file exists becomes
                                    // pinned; without the file, or with caching off, it goes back
                                    // to NONE.
                                    if (wifiPreferred && owner.cachedFileExists(cacheNow.fileName)) {
                                        owner.audioCacheService.setPinned(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    fileModified = true;
                                }
                                final CacheItem.CacheState state = cacheNow.state;
                                // A queued entry is queued again only when isDownloadAllowed() is true and
                                // the item is cacheable and not live. PLAYING or STREAMING left on
                                // an entry that is not the service's current track becomes
                                // STOPPED.
                                if (mobileNetworkEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsOurs || !isPlaying)) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    fileModified = true;
                                }
                            }
                            // The service's current row gets a live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if (sameAsOurs && isPlaying) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setState(url, newState);
                                fileModified = true;
                            }
                        }
                    }
                }
                else {
                    // With no service, only pins are reconciled; playing states are left alone.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.contains(url)) {
                                final CacheItem cacheNow = owner.audioCacheService.getItem(url);
                                if (cacheNow.pinned) {
                                    if (wifiPreferred && owner.cachedFileExists(cacheNow.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setPinned(url, false);
                                }
                                else {
                                    if (cacheNow.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiPreferred && owner.cachedFileExists(cacheNow.fileName)) {
                                        owner.audioCacheService.setPinned(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                fileModified = true;
                            }
                        }
                    }
                }
            }
            // True when some entry was changed, which tells onPostExecute to redraw the list.
            return fileModified;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; skips the redraw after a cancel or when nothing changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
