/*
 * Exercises Playlist under Robolectric: expanding the Radio113745 track arrays, which fetches
 * entries from a local Shoutcast server on port 8765; saving and loading through PlaylistLoader;
 * stepping with advance and previous under each shuffle and repeat mode; and parcelling an
 * AudioItem. The describe helpers flatten a playlist or item into one pipe-joined string, so a
 * whole round trip is checked with a single assertEquals. The server field is shared with the
 * @After hook, so a test that fails midway still frees the port.
 */
package com.TordaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;
import android.os.Parcel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ShoutcastServer server;

    @After
    public void stopServer() {
        // Null when a test never started a server, or when it already stopped the server and
        // cleared the field, as the expansion test does before its last check.
        if (server != null) server.stop();
    }

    /**
     * Passes the screen's four track arrays in files, titles, descriptions, types order, with the
     * folder as the second constructor argument; the expander is returned unbuilt so the caller
     * chooses when to build.
     */
    private Playlist.PlaylistExpander expand(Resources r) {
        return new Playlist.PlaylistExpander("Radio113745", "Radio113745/radio_playlist_2").expand(
                r.getStringArray(R.array.Radio113745_track_files), r.getStringArray(R.array.Radio113745_track_titles),
                r.getStringArray(R.array.Radio113745_track_descriptions), r.getStringArray(R.array.Radio113745_track_types));
    }

    /**
     * Builds the same screen's playlist through the context constructor and withResources instead
     * of explicit ids and folder; the other tests rely on it holding three items.
     */
    private Playlist fromResources() {
        return new Playlist.PlaylistExpander(context).withResources(context, R.array.Radio113745_track_files,
                R.array.Radio113745_track_titles, R.array.Radio113745_track_descriptions, R.array.Radio113745_track_types).build();
    }

    /**
     * Joins every field the tests compare; a null field prints as "null", so nulls still compare
     * equal on both sides.
     */
    private static String describe(AudioItem i) {
        return i.uri + "|" + i.title + "|" + i.description + "|" + i.artist + "|" + i.album + "|" + i.year + "|" + i.type;
    }

    /**
     * The first line holds the playlist-wide fields, including the current index, and then comes
     * one line per item in order, so a lost or reordered item changes the string.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.folder + "|" + p.shuffleMode + "|" + p.repeatMode
                + "|" + p.getCurrentIndex() + "|" + p.description + "|" + p.author + "|" + p.category + "|" + p.imageUrl);
        for (int i = 0; i < p.size(); i++) s.append('\n').append(describe(p.getItem(i)));
        return s.toString();
    }

    @Test
    public void expandingAScreensArraysResolvesItsPlsToTheStandInsStream() throws IOException {
        // Must be listening before expansion, since the entries are fetched over HTTP from this
        // port.
        server = ShoutcastServer.start(8765);
        assertTrue(Playlist.isExpandable(context, R.array.Radio113745_track_types, R.array.Radio113745_track_files));
        Playlist p = expand(context.getResources()).build();
        // Two entries resolve to the server's stream and the third stays an asset, three items in
        // all.
        assertEquals(3, p.size());
        assertEquals("Radio113745/radio_playlist_2", p.folder);
        for (int i = 0; i < 2; i++) {
            assertEquals("http://localhost:8765/stream", p.getUri(i));
            assertTrue(p.getItem(i).type.isLiveStream());
        }
        assertTrue(p.getItem(2).isAsset());
        // Clearing the field keeps the @After hook from stopping the server a second time.
        server.stop();
        server = null;
        assertNull("a playlist that cannot be fetched fails the expansion", expand(context.getResources()).build());
    }

    @Test
    public void aSavedPlaylistLoadsBackWholeAndOnlyAMissingFileIsNotFound() throws IOException {
        Playlist p = fromResources();
        // Each field is set away from its default, so the round trip proves that every one is both
        // written and read back.
        p.id = "Radio113745";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.description = "Stations";
        p.setCurrentIndex(1);
        p.getItem(0).artist = "Artist";
        // Taken before save so that the loader's timestamp can be bounded from both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        assertFalse(loader.hasFailed() || loader.isCancelled());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // readPlaylist must rebuild an equal playlist, including the current index and the
        // per-item artist.
        assertEquals(describe(p), describe(loader.readPlaylist(context)));

        try {
            // Only a file that does not exist surfaces as FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Writes truncated JSON so that the file exists but cannot be parsed.
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"));
        out.write("{\"id\":".getBytes());
        out.close();
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException e) {
            // A parse failure must be a plain IOException, not the not-found subtype, and it must
            // leave the loader marked as failed.
            assertFalse(e instanceof FileNotFoundException);
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void advanceAndPreviousFollowTheShuffleAndRepeatModes() {
        Playlist p = fromResources();
        // With the default modes, a manual advance on a fresh list lands on the first item.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("a skip past the end stays", 2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals("the list ends", -1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // With repeat off, previous at index 0 stays at 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: completing index 2 goes to 0, and previous from 0 goes back
        // to 2.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK replays the same index on completion, yet a manual skip still moves from 1 on
        // to 2.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        Set<Integer> seen = new HashSet<Integer>();
        // Starting from index 2, the loop alternates advance and previous 200 times; under SHUFFLE
        // each step must change the index and keep it valid, and over the whole run it must reach
        // all three items.
        for (int n = 0; n < 200; n++) {
            int was = p.getCurrentIndex();
            if (n % 2 == 0) p.advance(Playlist.AdvanceReason.COMPLETED);
            else p.previous();
            assertNotEquals(was, p.getCurrentIndex());
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
            seen.add(p.getCurrentIndex());
        }
        assertEquals(3, seen.size());
    }

    @Test
    public void anAudioItemCrossesAParcelWhole() {
        // Extra fields are set so that the parcel must carry artist, album and year, not only the
        // resource-derived ones.
        AudioItem item = fromResources().getItem(0);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        // Rewinds to where writing began; without it createFromParcel would start reading at the
        // end of the data.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(describe(item), describe(AudioItem.CREATOR.createFromParcel(parcel)));
    }
}
