/*
 * Robolectric tests of AudioService's playback commands. setUp records every state, now-playing
 * and error broadcast sent through LocalBroadcastManager, builds a two-item playlist of a stream
 * and a file, binds the service to reach its instance and hands it the playlist. Each test sends a
 * start intent through send, which idles the main looper so posted callbacks and broadcasts have
 * run before the assertions read the recorded lists. ShadowMediaPlayer gives every source a 60 s
 * duration and no preparation delay, so preparing succeeds without real media.
 */
package com.TordaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * setUp types index 0 as STREAM and index 1 as FILE; the tests pick tracks by these indexes.
     */
    private static final String[] URIS = { "http://localhost:8765/stream", "tone.wav" };

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * All three broadcast kinds land here in arrival order; received filters them by action.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Playlist playlist = new Playlist();
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The notification's content intent must open this class, as the first test checks.
        playlist.id = AndromoActivity.class.getName();
        playlist.folder = "Radio113745/radio_playlist_2";
        // MediaInfo(60000, 0) is a 60 s duration with a zero preparation delay, so prepare
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (int i = 0; i < URIS.length; i++) {
            AudioItem item = new AudioItem();
            item.uri = URIS[i];
            item.title = "Track " + i;
            item.type = i == 0 ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
            playlist.items.add(item);
        }
        // The host's part: create the service and bind it as a screen does, then hand it the playlist.
        Intent bind = new Intent(AudioService.ACTION_START, null, context, AudioService.class);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind returns a ServiceBinder whose serviceReference leads back to the instance; the
        // tests drive that instance directly rather than through the controller.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Commands that take no track index are sent with -1.
        Intent intent = new Intent(action, null, context, AudioService.class).putExtra("com.TordaVik.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Idling runs the work the service posted and delivers its local broadcasts, so the
        // recorded lists are complete when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    private List<String> states() {
        return received(AudioService.BROADCAST_STATE_CHANGED, "com.TordaVik.extra.STATE");
    }

    @Test
    public void playPreparesThenPlaysTheItemInTheForeground() {
        send(AudioService.ACTION_PLAY, 1);
        // The state extra is a display string, and the list holds every state broadcast in the
        // order sent.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("[Track 1]", received(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, "com.TordaVik.extra.NOW_PLAYING_TEXT").toString());
        // Index 1 is a FILE item, so the service plays without streaming.
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent gives back the Intent that the PendingIntent wraps, so its target class
        // and extras can be read.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.id, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseAndStopSendTheirStates() {
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_PAUSE, -1);
        // A paused player still reports a position of zero or more; after stop the position is -1.
        assertTrue(service.isPaused() && service.getPosition() >= 0);
        send(AudioService.ACTION_STOP, -1);
        assertEquals("[Preparing, Playing, Paused, Stopped]", states().toString());
        assertTrue(service.isStopped() && service.getPosition() == -1);
        // Besides broadcasting Stopped, the service stops itself, which Robolectric records.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAtTheLastItemFollowsTheRepeatMode() {
        // At the last item, NEXT under the initial repeat mode adds no states and index 1 stays
        // current; after ALL_TRACKS it wraps to index 0 and adds a second Preparing, Playing.
        send(AudioService.ACTION_PLAY, 1);
        send(AudioService.ACTION_NEXT, -1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_NEXT, -1);
        assertEquals("[Preparing, Playing, Preparing, Playing]", states().toString());
        assertEquals(URIS[0], service.getCurrentItem().uri);
    }

    @Test
    public void aPlayForAnUnloadedPlaylistLoadsItThenPlays() {
        // With no playlist set, the PLAY intent carries the playlist id and a PendingIntent that
        // starts the loading service, which the service fires instead of playing.
        service.setPlaylist(null);
        Intent load = new Intent().setClassName(context, "com.TordaVik.Radio113745_PlaylistManager");
        Intent play = new Intent(AudioService.ACTION_PLAY).putExtra("com.TordaVik.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play.putExtra("com.TordaVik.extra.TRACK_INDEX", 1), 0, 1);
        // Robolectric only records the started service, so this checks that the load intent was
        // sent, not that a manager ran.
        assertEquals(load.getComponent(), shadowOf(context).getNextStartedService().getComponent());
        // onPlaylistLoaded is static; handing it the playlist whose id the PLAY intent named lets
        // the service carry out the deferred play of index 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }

    @Test
    public void aMissingAssetEndsInError() {
        playlist.items.get(1).uri = "missing.wav"; // an asset in playlist.folder
        send(AudioService.ACTION_PLAY, 1);
        // Exactly one error broadcast, and the service ends stopped rather than left preparing.
        assertEquals(1, received(AudioService.BROADCAST_ERROR, "com.TordaVik.extra.ERROR_MESSAGE").size());
        assertTrue(service.isStopped());
    }
}
