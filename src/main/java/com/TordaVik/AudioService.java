/*
 * Owns one MediaPlayer at a time for the playlist it was handed. playIndex releases any old
 * player, points a new one at an asset, a cached download or the remote uri, and prepares it
 * asynchronously; onPrepared starts playback, and onCompletion moves on through advance. Every
 * state, track or text change goes out as a local broadcast, and the service is in the foreground
 * with a notification from the start of playback until a pause or stop. A PLAY intent that names a
 * playlist the service does not hold stores its index in awaitedPlaylistId and awaitedIndex and
 * fires the screen's load intent; setPlaylist or the static hooks then deliver that playlist.
 */
package com.TordaVik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. The screens bind it (ACTION_START), hand it their
 * playlist with setPlaylist and drive it with start intents (ACTION_PLAY with EXTRA_TRACK_INDEX,
 * PAUSE, STOP, NEXT, PREVIOUS). It reports through local broadcasts and runs in the foreground
 * with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the starting state.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.TordaVik.audio.action.START";
    public static final String ACTION_PLAY = "com.TordaVik.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.TordaVik.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.TordaVik.audio.action.STOP";
    public static final String ACTION_NEXT = "com.TordaVik.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.TordaVik.audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = "com.TordaVik.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.TordaVik.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.TordaVik.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.TordaVik.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.TordaVik.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.TordaVik.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.TordaVik.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.TordaVik.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.TordaVik.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.TordaVik.extra.ERROR_MESSAGE";
    public static final String EXTRA_PLAYLIST_ID = "com.TordaVik.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.TordaVik.extra.PLAYLIST_LOAD_INTENT";

    /** The boolean extra of the notification's content intent, read by the screens. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String CHANNEL_ID = "com.TordaVik.playback";
    /**
     * A single id, so every notify and startForeground call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, reached by the playlist managers' static hooks. Main thread only. */
    private static AudioService instance;

    /**
     * Set from EXTRA_PLAYER_TYPE by onBind or by a start intent, and sent with every state
     * broadcast.
     */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Changed only through setState, which broadcasts each change.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Only has meaning while currentItem is set, which is why isStreaming checks both.
     */
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Records whether startForeground is in effect, so leaveForeground calls stopForeground only
     * once.
     */
    private boolean foreground;
    /** The id of a playlist that a PLAY intent named, and the index to play once it arrives. */
    private String awaitedPlaylistId;
    /**
     * -1 means the playlist's current index, as playOrResume handles it.
     */
    private int awaitedIndex;

    /**
     * A playlist manager loaded a playlist. The running service plays it when a PLAY intent is
     * waiting for it, and takes it in place of its own copy when it plays the same playlist.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist != null) {
            // Posted to the main looper, so instance and the service's fields are only touched on
            // the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // When no service is running, the loaded playlist is dropped.
                    if (instance != null) {
                        instance.adoptLoaded(playlist);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist (the argument is the expanded playlist). A
     * service that holds it while stopped lets it go, so that the screen hands over the expanded
     * one; a track that plays goes on until the screen hands it over with setPlaylist.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AudioService service = instance;
                    // Only a stopped service drops its copy; a playing or paused one keeps it.
                    if (service != null && service.playlist != null && service.state == PlaybackState.Stopped
                            && TextUtils.equals(service.playlist.id, playlist.id)) {
                        // With no playlist, NEXT and PREVIOUS do nothing, and a PLAY naming this
                        // id waits for the playlist again.
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any start or bind call reaches the service, and cleared in onDestroy only if
        // it still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra, playerType keeps its value; Android calls onBind only for the first
        // bind with a matching intent, so later binders' extras are not read.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent, or one without an action, does nothing.
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is missing; playOrResume then uses the playlist's current index,
            // or 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // If the service holds playlist A and PLAY names B with index 3, it records B and 3,
            // and playback starts only when B arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                playOrResume(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Advances as MANUAL, so skipping past the end without repeat leaves the current
                // track playing.
                advance(Playlist.AdvanceReason.MANUAL);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Syncs first, so that previous() steps back from the track that is actually
                // playing.
                syncPlaylistIndex();
                playlist.previous();
                // If the new index has no item, playIndex stops the service.
                playIndex(playlist.getCurrentIndex());
            }
        }
        // ACTION_START only carries the player type: the screens bind with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and removes the notification before clearing instance, so hook
        // callbacks still queued afterwards find null.
        releasePlayer();
        leaveForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() { return playlist; }

    /** Hands over a playlist without starting playback, unless auto-play is on and nothing plays. */
    public void setPlaylist(Playlist playlist) {
        // Replaced even while a track plays; that track goes on, and syncPlaylistIndex finds it in
        // the new list at the next skip.
        this.playlist = playlist;
        // A PLAY waiting for this id takes precedence over auto-play and plays awaitedIndex.
        if (playlist != null && awaitedPlaylistId != null && awaitedPlaylistId.equals(playlist.id)) {
            awaitedPlaylistId = null;
            playOrResume(awaitedIndex);
        } else if (playlist != null && autoPlay && state == PlaybackState.Stopped) {
            playOrResume(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
    public PlaybackState getState() { return state; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }
    /** True when the current item plays from its URL, not from an asset or a cached file. */
    public boolean isStreaming() { return currentItem != null && streaming; }
    public AudioItem getCurrentItem() { return currentItem; }

    /** The position in the current track in ms, or -1 when no track is playing or paused. */
    public int getPosition() {
        // Reports -1 while Preparing or Stopped.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public String getNowPlayingText() { return nowPlayingText; }
    public boolean hasTrack() { return currentItem != null; }
    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getNextAction() { return ACTION_NEXT; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Stops the player and clears the current track. */
    public void stopPlayback() {
        // stop also calls stopSelf, so once no client is bound the service ends.
        stop();
        currentItem = null;
        // Broadcasts an empty text, so the screens clear theirs.
        setNowPlayingText("");
    }

    private void awaitPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        awaitedPlaylistId = playlistId;
        awaitedIndex = index;
        // Without a load intent, the request waits until setPlaylist or onPlaylistLoaded brings
        // the playlist.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent ends the wait and is reported with an error broadcast.
                awaitedPlaylistId = null;
                sendError(e.getMessage());
            }
        }
    }

    private void adoptLoaded(Playlist loaded) {
        // A playlist without an id can match neither case.
        if (loaded.id == null) {
            return;
        }
        if (loaded.id.equals(awaitedPlaylistId)) {
            // setPlaylist clears the wait and plays awaitedIndex.
            setPlaylist(loaded);
        } else if (playlist != null && playlist != loaded && loaded.id.equals(playlist.id)) {
            if (currentItem != null) {
                int index = loaded.indexOfUri(currentItem.uri);
                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
            }
            playlist = loaded;
        }
    }

    private void playOrResume(int index) {
        if (playlist == null) {
            return;
        }
        // A negative index falls back to the current index, or to 0 when that is -1.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // The same uri as the current item with a live player is not restarted.
        if (item != null && currentItem != null && player != null && TextUtils.equals(item.uri, currentItem.uri)) {
            playlist.setCurrentIndex(index);
            // A paused track resumes from its position and the service enters the foreground
            // again.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                sendPosition();
                enterForeground();
            }
            // Playing or Preparing ends here; only Stopped falls through to a new start.
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        // Reached for a different track, or when there is no live player.
        playIndex(index);
    }

    /**
     * Moves on in the playlist by its shuffle and repeat modes and plays the item it lands on; a
     * completed list without repeat stops.
     */
    private void advance(Playlist.AdvanceReason reason) {
        syncPlaylistIndex();
        int previousIndex = playlist.getCurrentIndex();
        playlist.advance(reason);
        int index = playlist.getCurrentIndex();
        // A new valid index plays; the same index plays again only when repeat is not OFF.
        if (playlist.isValidIndex(index) && (index != previousIndex || playlist.repeatMode != Playlist.RepeatMode.OFF)) {
            playIndex(index);
        } else if (reason != Playlist.AdvanceReason.MANUAL || !playlist.isValidIndex(index)) {
            stop();
        }
        // A MANUAL skip past the last track without repeat leaves the current track playing.
    }

    /** Points the playlist at the playing item when a new playlist was handed over meanwhile. */
    private void syncPlaylistIndex() {
        if (currentItem != null) {
            AudioItem item = playlist.getItem(playlist.getCurrentIndex());
            // If the playing uri moved from index 1 to 4 in a playlist handed over meanwhile, the
            // current index becomes 4; a uri missing from the new list leaves the index as it is.
            if (item == null || !TextUtils.equals(item.uri, currentItem.uri)) {
                int index = playlist.indexOfUri(currentItem.uri);
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
        }
    }

    private void playIndex(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before the new one is made, so any callback from it fails the
        // mediaPlayer == player check.
        releasePlayer();
        // The index is set before preparing, so screens that ask during Preparing see the new
        // index.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // MediaPlayer holds a partial wake lock during playback, which keeps the CPU running with
        // the screen off; this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Broadcast before the data source is set, so it goes out even when setting the source
        // fails.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title != null ? item.title : "");
        try {
            setDataSource(item);
            // Preparing is set only after setDataSource succeeds.
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            leaveForeground(true);
            // getMessage can be null; toString gives at least the exception's class name.
            sendError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** An asset at folder/uri, else a finished download of the uri, else the uri itself. */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            streaming = false;
            // For folder "music" and uri "a.mp3", this opens "music/a.mp3"; openFd throws
            // FileNotFoundException for an asset stored compressed.
            AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // MediaPlayer keeps its own reference once setDataSource returns, so the
                // descriptor can be closed right away.
                descriptor.close();
            }
            return;
        }
        // With caching off, the track streams even if a downloaded copy exists.
        File cached = NetworkPolicy.isCacheEnabled() ? AudioCacheService.getCachedFile(this, item.uri) : null;
        streaming = cached == null;
        player.setDataSource(cached != null ? cached.getAbsolutePath() : item.uri);
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
            sendPosition();
            // false leaves the notification posted while paused; only the foreground status ends.
            leaveForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        leaveForeground(true);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores callbacks from any player other than the current one.
        if (mediaPlayer == player) {
            player.start();
            setState(PlaybackState.Playing);
            sendPosition();
            enterForeground();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            // Without a playlist, a completed track just stops.
            if (playlist != null) {
                advance(Playlist.AdvanceReason.COMPLETED);
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            releasePlayer();
            leaveForeground(true);
            setState(PlaybackState.Stopped);
            // what and extra are MediaPlayer's error codes, copied into the message.
            sendError("Unable to play " + (currentItem != null ? currentItem.uri : "") + " (" + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
        // The notification is refreshed only while in the foreground; otherwise the next
        // enterForeground builds it with the new text.
        if (foreground) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void sendPosition() {
        // getPosition's -1 is sent as 0.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0)));
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void enterForeground() {
        Notification notification = buildNotification();
        // From API 29 the media-playback type is passed, and it has to match the
        // foregroundServiceType declared for the service.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foreground = true;
    }

    private void leaveForeground(boolean removeNotification) {
        if (foreground) {
            stopForeground(removeNotification);
            foreground = false;
        }
    }

    /** The playback notification; a tap opens the screen that owns the playlist (its id is the class name). */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Created on first use; IMPORTANCE_LOW means the notification makes no sound.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.listening_to, nowPlayingText))
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.id != null) {
            try {
                // The playlist's id is used as the class name of the screen that opens.
                Intent intent = new Intent(this, Class.forName(playlist.id));
                intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
                // SINGLE_TOP reuses the screen if it is already on top instead of starting another
                // copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_IMMUTABLE only exists from API 23, so older versions get no extra flag.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
                // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose
                // intent is updated on every build.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
            } catch (ClassNotFoundException e) {
                // A playlist of a screen that is not in this app: the notification opens nothing.
            }
        }
        return builder.build();
    }
}
