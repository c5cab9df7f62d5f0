package com.TordaVik;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON (contract): issue "Playback, cache and ringtone services" fills the bodies. */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.TordaVik.audio.action.START";
    public static final String ACTION_PLAY = "com.TordaVik.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.TordaVik.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.TordaVik.audio.action.STOP";
    public static final String ACTION_NEXT = "com.TordaVik.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.TordaVik.audio.action.PREVIOUS";

    public int playerType;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setAutoPlay(boolean autoPlay) { }
    public PlaybackState getState() { return PlaybackState.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public AudioItem getCurrentItem() { return null; }
    public int getPosition() { return -1; }
    public String getNowPlayingText() { return ""; }
    public boolean hasTrack() { return false; }
    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getNextAction() { return ACTION_NEXT; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public void stopPlayback() { }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder(this); }
}
