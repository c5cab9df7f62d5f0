package com.TordaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Each listener overload adds a different shape (the result object, a pipe-joined string, or
     * "success code title"), so the tests can tell which overload fired and in what order.
     */
    private final List<Object> heard = new ArrayList<>();
    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(TrackResult result) { heard.add(result); }

        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            heard.add(title + "|" + album + "|" + artist + "|" + year);
        }

        @Override
        public void onTrackInfo(boolean success, int code, TrackInfo info) { heard.add(success + " " + code + " " + info.title); }
    };
    private ShoutcastServer server;

    @After
    public void stopServer() {
        // Only the stats test starts a server; the other tests leave this null.
        if (server != null) server.stop();
    }

    private List<Object> run(TrackInfoTask task, Object param) throws Exception {
        task.execute(param).get();
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void theStatsTaskReadsTheServersListenersAndSong() throws Exception {
        server = ShoutcastServer.start(8765);
        server.setSongTitle("Song, with a comma");
        // Reading a byte ensures the server has counted this connection as a listener before the
        // stats are fetched, so currentListeners and the unique count are 1; bitrate 64 comes from
        // 8000 samples times 8 bits / 1000.
        try (InputStream stream = new URL("http://localhost:8765/stream").openStream()) {
            stream.read();
            TrackResult result = (TrackResult) run(new HtmlFetchTask(listener), "http://localhost:8765/stream").get(0);
            assertEquals(1, result.currentListeners);
            assertEquals(1, result.serverStatus);
            assertEquals(64, result.bitrate);
            assertEquals("Song, with a comma", result.getSongTitle());
        }
    }

    /** Answers one request with the given response, then closes its port. */
    private static String serveOnce(String response) throws Exception {
        // Port 0 lets the system pick a free port, so these tests never clash with 8765.
        ServerSocket socket = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket s = socket; Socket client = s.accept(); OutputStream out = client.getOutputStream()) {
                // After this one reply the socket closes, so a second request to the same URL
                // finds nothing listening.
                client.getInputStream().read(new byte[4096]);
                out.write(response.getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception ignored) {
            }
        }).start();
        return "http://localhost:" + socket.getLocalPort() + "/stream";
    }

    @Test
    public void noPageANon7HtmlBodyOrNoServerGiveEmpty() throws Exception {
        String missing = serveOnce("HTTP/1.0 404 Not Found\r\n\r\nNo such page");
        run(new HtmlFetchTask(listener), missing);
        run(new HtmlFetchTask(listener), serveOnce("HTTP/1.0 200 OK\r\n\r\n<html><body>Icecast status</body></html>"));
        // Reusing the 404 URL hits a closed port, covering the case where no server answers.
        run(new HtmlFetchTask(listener), missing);
        assertEquals(3, heard.size());
        for (Object result : heard) assertSame(TrackResult.empty(), result);
    }

    @Test
    public void theAssetTaskGivesTheAssetsTagsToEveryListenerShape() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Radio113745/radio_playlist_2/tone.wav");
        // The shadow returns metadata only for a data source equal to the one the task opens, so
        // it is built from the same descriptor, offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        run(new AssetInfoTask(listener), afd);
        // The TrackResult overload gets the shared empty result, while the other two overloads get
        // the tags; with no year tag, the last field is empty.
        assertSame(TrackResult.empty(), heard.get(0));
        assertEquals("Tone|Tests|Oscillator|", heard.get(1));
        assertEquals("true 0 Tone", heard.get(2));
    }
}
