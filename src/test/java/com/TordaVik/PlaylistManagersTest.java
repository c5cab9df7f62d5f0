/*
 * Parameterized Robolectric tests run once for each playlist manager class named in managers().
 * The constructor loads the manager class by name and takes its action prefix from its static
 * no-argument helper returning String; listen registers for that prefix's broadcasts, and run
 * calls onHandleIntent directly, idles the looper and turns what was heard into ACTION:STATUS
 * strings. The first test seeds a playlist, expands it from resource arrays against a local
 * ShoutcastServer, saves it and loads the file back. The second covers a missing file, a stale
 * file and a cancel.
 */
package com.TordaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import shoutcast.ShoutcastServer;

/**
 * Each playlist manager through its own intents and static helpers, as a screen drives it; the test does
 * the host's part (builds the IntentService and hands it the intent). The Shoutcastradio managers have no
 * screen here, so they expand Radio113745's arrays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys share this fixed prefix for every manager, while action and broadcast names use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.TordaVik.PlaylistManager.extra.";
    /**
     * The file under app.getFilesDir() that both tests save to and load from.
     */
    private static final String FILE = "test_playlist.json";

    /**
     * {0} puts the manager's name in each test's report.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<Object[]>();
        for (String m : new String[] { "Radio113745", "Radio113747", "Radio113753", "Radio113764", "Radio113766",
                "Radio113769", "Radio113953", "Radio113954", "Radio113956", "Radio113958", "Radio117155", "Radio117157",
                "Radio121885", "Radio121886", "Radio121887", "Radio121888", "Shoutcastradio_1579122974_019ae76ab7",
                "Shoutcastradio_1579122988_c10e909d69", "Shoutcastradio_1579123121_43515a26f7",
                "Shoutcastradio_1591128710_d7782d5b23", "Shoutcastradio_1591129200_cee34851b4",
                "Shoutcastradio_1604156187_05ab488471", "Shoutcastradio_1604156269_d55a98e0c3", "Shoutcastradio_App" }) {
            list.add(new Object[] { m });
        }
        return list;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private final Class<? extends IntentService> type;
    private final String prefix;
    private final List<Intent> heard = new ArrayList<Intent>();
    private ShoutcastServer server;

    @SuppressWarnings("unchecked")
    public PlaylistManagersTest(String manager) throws Exception {
        // screen names both the playlist id and the resource arrays that array() looks up.
        screen = manager.startsWith("Radio") ? manager : "Radio113745";
        // A manager class missing from the app fails every test of that parameter here.
        type = (Class<? extends IntentService>) Class.forName("com.TordaVik." + manager + "_PlaylistManager");
        // With no args, helper calls the first static no-argument method returning String, whose
        // result is used as the action and broadcast prefix.
        prefix = (String) helper(String.class);
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // A filter matches only if it holds every category the intent names, so CATEGORY_DEFAULT
        // is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Calls the manager's one static helper with this signature (the name differs from manager to manager). */
    private Object helper(Class<?> returns, Object... args) throws Exception {
        // A method is picked by static modifier, return type, parameter count and the first
        // parameter's type only, and getDeclaredMethods has no set order, so each signature the
        // tests use must be unique in the manager.
        for (Method m : type.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns && m.getParameterTypes().length == args.length
                    && (args.length == 0 || m.getParameterTypes()[0].isInstance(args[0]))) {
                // setAccessible lets a private helper be called too.
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError(type.getSimpleName() + " has no static helper returning " + returns.getSimpleName());
    }

    private int array(String name) {
        // Arrays are named screen + "_track_" + name; getIdentifier returns 0 when no such array
        // exists.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    private Intent intent(String action) {
        // Names the manager class explicitly and always passes the shared test file name.
        return new Intent(prefix + "action." + action, null, app, type).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Hands the intent to the manager as the host does, and returns the broadcasts heard, as "ACTION:STATUS". */
    private List<String> run(IntentService manager, Intent intent) throws Exception {
        heard.clear();
        // onHandleIntent is protected, so it is called by reflection on this thread instead of the
        // IntentService worker; idling the main looper then delivers the local broadcasts it sent.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> said = new ArrayList<String>();
        for (Intent b : heard) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // Strips the prefix and "broadcast.", so prefix + "broadcast.ERROR" with status
            // CANCELLED_LOADING reads ERROR:CANCELLED_LOADING, and a broadcast with no status
            // leaves the bare name.
            said.add(b.getAction().substring(prefix.length() + "broadcast.".length()) + (status == null ? "" : ":" + status));
        }
        return said;
    }

    private List<String> run(Intent intent) throws Exception {
        IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(type, intent).create();
        List<String> said = run(manager.get(), intent);
        // Each call builds and destroys its own manager; the cancel test uses the other overload
        // to keep one instance across runs.
        manager.destroy();
        return said;
    }

    private static List<String> items(Playlist p) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            // Joins with | every item field that a save and load must keep, so a list comparison
            // checks them all.
            items.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        return items;
    }

    private Intent expand() {
        // SAVE_AFTER_EXPANDING makes the manager save once it has expanded, which is why
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandingSavesThePlaylistAndLoadingItBroadcastsTheSameItems() throws Exception {
        // Fails with a clear message when the manifest does not declare the service, before any
        // other step.
        assertNotNull("declared in the manifest", app.getPackageManager().resolveService(new Intent(app, type), 0));
        // The .pls entry in the arrays is fetched from this server while expanding.
        server = ShoutcastServer.start(8765);
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "com.TordaVik." + screen;
        seed.name = screen + "/radio_playlist";
        seed.description = "about";
        seed.author = "author";
        seed.category = "genre";
        seed.imageUrl = "logo.png";
        // Hands the seed to the manager through its static void helper taking one argument; the
        // asserts below show expansion keeps its id and metadata.
        helper(void.class, seed.build());

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        // The static no-argument helper returning Playlist is read as the manager's current
        // playlist.
        Playlist expanded = (Playlist) helper(Playlist.class);
        assertEquals("com.TordaVik." + screen, expanded.id);
        assertEquals("about|author|genre|logo.png", expanded.description + "|" + expanded.author + "|" + expanded.category + "|" + expanded.imageUrl);
        assertEquals(3, expanded.size());
        assertEquals("the .pls entry is resolved to the stand-in's stream", "http://localhost:8765/stream", expanded.getUri(1));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());

        // The static helper taking a Context and a file name supplies the load intent for that
        // file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run((Intent) helper(Intent.class, app, FILE)));
        Playlist loaded = (Playlist) helper(Playlist.class);
        // A different object with field-equal items shows the playlist was read back from the
        // file, not handed over from memory.
        assertNotSame(expanded, loaded);
        assertEquals(items(expanded), items(loaded));
    }

    @Test
    public void aMissingFileIsNotLoadedAStaleOneReportsStaleAndACancelWins() throws Exception {
        // Nothing has been saved yet in this test, so loading finds no file and reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run((Intent) helper(Intent.class, app, FILE)));

        // This playlist is built straight from the screen's arrays, without seed metadata, and set
        // on the manager before SAVE writes it.
        helper(void.class, new Playlist.PlaylistExpander(app).withResources(app, array("files"), array("titles"),
                array("descriptions"), array("types")).build());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE")));
        // Sleeping 10 ms makes the file older than the 1 ms MAX_AGE_MILLISECS, so the load refuses
        // it as stale.
        Thread.sleep(10);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // The static helper taking a Context reports the file's status, still STALE after the
        // refused load.
        assertEquals(PlaylistStatus.STALE, helper(PlaylistStatus.class, app));

        Intent cancel = intent("CANCEL");
        // One manager instance is kept: onStartCommand is called directly with CANCEL, and the
        // load and expand that follow run on this same instance.
        IntentService manager = Robolectric.buildIntentService(type, cancel).create().get();
        manager.onStartCommand(cancel, 0, 1);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), run(manager, (Intent) helper(Intent.class, app, FILE)));
        // The cancel still holds after the load reported it: the expand also stops, with its own
        // status and no expanded or saved broadcast.
        assertEquals("one cancel report, nothing expanded", Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(manager, expand()));
    }
}
