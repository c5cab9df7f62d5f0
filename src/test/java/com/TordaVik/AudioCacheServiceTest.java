/*
 * Robolectric tests of AudioCacheService's download and delete commands against a local
 * ShoutcastServer on port 8765. Each test hands the service its start intents itself, polls until
 * the item leaves QUEUED, then checks the item state, the cached file and the autoplay service
 * start. setUp makes a fresh server and service for every test, and tearDown stops the server so
 * the port is free for the next one.
 */
package com.TordaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The playlist URL on the local server; the first test expects its cached copy to name the
     * server's stream.
     */
    private static final String PLS = "http://localhost:8765/listen.pls";

    private final Application context = RuntimeEnvironment.getApplication();
    private ShoutcastServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = ShoutcastServer.start(8765);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Does the host's part: hands the started service a DOWNLOAD intent as a screen's case 11 or 12 sends it. */
    private void download(String uri, PendingIntent autoPlay) throws InterruptedException {
        // EXTRA_AUTOPLAY follows from whether a PendingIntent was given, so passing null asks for
        // a download with no autoplay.
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay != null)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay);
        service.onStartCommand(intent, 0, 1);
        // Polls at most 500 times 20 ms, about 10 s. The loop stops as soon as the state leaves
        // QUEUED, whether the download succeeded or failed, so the caller's assertion tells the
        // two apart.
        for (int i = 0; i < 500 && service.getItem(uri).state == CacheItem.CacheState.QUEUED; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void aDownloadIsIndexedThenStartsAutoplayAndDeleteDropsIt() throws Exception {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        download(PLS, PendingIntent.getService(context, RequestCodes.next(), play, PendingIntent.FLAG_IMMUTABLE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(PLS).state);
        File file = AudioCacheService.getCachedFile(context, PLS);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("File1=http://localhost:8765/stream"));
        // The autoplay start can be recorded after the item is DOWNLOADED, so this waits up to 100
        // times 20 ms for Robolectric to see a started service before taking it.
        for (int i = 0; i < 100 && shadowOf(context).peekNextStartedService() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(AudioService.ACTION_PLAY, shadowOf(context).getNextStartedService().getAction());

        // DELETE needs only the URI; afterwards neither the index entry nor the cached file may
        // remain.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, PLS), 0, 2);
        assertFalse(service.contains(PLS) || file.exists());
    }

    @Test
    public void aFailedDownloadLeavesNoFile() throws Exception {
        String missing = "http://localhost:8765/missing.mp3";
        download(missing, null);
        // A path the server does not serve ends in NONE rather than DOWNLOADED, and getCachedFile
        // then gives null.
        assertEquals(CacheItem.CacheState.NONE, service.getItem(missing).state);
        assertNull(AudioCacheService.getCachedFile(context, missing));
    }
}
