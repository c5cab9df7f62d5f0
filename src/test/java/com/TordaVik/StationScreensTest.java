/*
 * Runs the same tests once for each station screen in SCREENS, and the runner names each run Radio
 * plus the number. setUp gives every test a fresh Shoutcast server on port 8765 and a new Host.
 * Each test launches its screen, drives it through views, menus and dialogs, and uses host.pump or
 * host.await to let the looper and services catch up before it asserts. The private helpers read
 * view text, fake clicks by id, build a row's context menu and pick an entry by its group.
 * tearDown closes the host before stopping the server.
 */
package com.TordaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import shoutcast.ShoutcastServer;

/**
 * Each station screen, started from its launcher entry, doing each of its jobs. The test does the host's
 * part and no more: it runs the services that the screen starts, binds AudioService, and registers media
 * info for what the player opens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest {
    /**
     * Numeric suffixes; each becomes Radio plus the number for the launched screen, its resource
     * names and its playlist manager.
     */
    private static final String[] SCREENS = { "113745", "113747", "113753", "113764", "113766", "113769", "113953",
            "113954", "113956", "113958", "117155", "117157", "121885", "121886", "121887", "121888" };
    /**
     * The address the server from setUp serves; resolved playlist entries must equal it.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> list = new ArrayList<Object[]>();
        for (String screen : SCREENS) {
            list.add(new Object[] { screen });
        }
        return list;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShoutcastServer server;
    private Host host;
    private Activity activity;

    public StationScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = ShoutcastServer.start(8765);
        host = new Host(STREAM);
    }

    @After
    public void tearDown() {
        // The host is closed first, while the server it may still be reading from is up.
        host.close();
        server.stop();
    }

    @Test
    public void opensWithItsTitleStationsAndControls() throws Exception {
        activity = host.launch("Radio" + screen);
        // The expected title is looked up by name, Radio<number>_activity_title, because each
        // screen has its own string.
        assertEquals(app.getString(resource("string", "Radio" + screen + "_activity_title")),
                String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        RecyclerView recycler = host.recycler();
        assertEquals("Live stream", rowTitle(0));
        assertEquals("Tone", rowTitle(2));
        // The .pls entry came back from the playlist manager resolved to the stream it names.
        assertEquals(STREAM, item(1).uri);
        assertTrue(item(1).type.isLiveStream());
        // A fresh launch plays the first station, so pause shows in place of play.
        host.await(() -> host.audio.isPlaying() && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertNotNull(activity.findViewById(R.id.time_current));
        assertEquals(3, recycler.getAdapter().getItemCount());
    }

    @Test
    public void playsPausesStopsAndSkipsThroughTheAudioService() throws Exception {
        activity = host.launch("Radio" + screen);
        host.recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        awaitState(AudioService.PlaybackState.Playing);
        // The host's state history must record Preparing, and record it before Playing.
        assertTrue(host.states.indexOf("Preparing") >= 0 && host.states.indexOf("Preparing") < host.states.indexOf("Playing"));
        assertEquals("Live stream", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        View time = activity.findViewById(R.id.time_current);
        // Moves the main looper on by 62 s of fake time; the pattern accepts 1:01 to 1:03, so one
        // second of slack either side of 1:02 still passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertTrue(text(R.id.time_current), text(R.id.time_current).matches("1:0[1-3]"));
        // While playing, the time view is still visible after a half-second tick.
        assertEquals(View.VISIBLE, visibilityAfterHalfASecond(time));
        activity.findViewById(R.id.pause).performClick();
        awaitState(AudioService.PlaybackState.Paused);
        // The time text blinks while paused, and only then.
        assertTrue(visibilityAfterHalfASecond(time) != visibilityAfterHalfASecond(time));
        // next and prev go through the activity's click handler; each await waits for both the new
        // index and playing.
        click(R.id.next);
        host.await(() -> host.audio.getPlaylist().getCurrentIndex() == 1 && host.audio.isPlaying());
        click(R.id.prev);
        host.await(() -> host.audio.getPlaylist().getCurrentIndex() == 0 && host.audio.isPlaying());
        activity.findViewById(R.id.stop).performClick();
        awaitState(AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferencesWithTheirToasts() throws Exception {
        activity = host.launch("Radio" + screen);
        // The preferences file where the activity keeps its modes, stored as enum names.
        android.content.SharedPreferences prefs = app.getSharedPreferences("com.TordaVik.AudioActivity", Context.MODE_PRIVATE);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // Tapping the repeat indicator moves on from the current mode: from OFF to ONE_TRACK with
        // its toast, and next from ONE_TRACK to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("the indicator goes on from the current mode", "ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // The shuffle indicator turns SHUFFLE, set through the menu above, back to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheServersListenersAndSongThenTheAssetsInfo() throws Exception {
        activity = host.launch("Radio" + screen);
        server.setSongTitle("Evening Song");
        // Opens one raw HTTP client on the stream so the server has a listener to report; reading
        // 64 bytes makes sure the server has accepted it before the stats are fetched.
        try (Socket listener = new Socket("localhost", 8765)) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            InputStream in = listener.getInputStream();
            in.read(new byte[64]);
            View info = showTrackInfo(0);
            String stats = text(info, R.id.shoutcast_text);
            assertTrue(stats, stats.contains(app.getString(R.string.metadata_status_online)));
            // Expects the listeners line formatted with the arguments 1 and 1 while the single
            // socket is open.
            assertTrue(stats, stats.contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(text(info, R.id.title_text).contains("Evening Song"));
        }
        // After the socket closes, row 2, the asset, shows its own title and description and hides
        // the server stats.
        View info = showTrackInfo(2);
        assertTrue(text(info, R.id.title_text).length() > 0);
        assertEquals("A short tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** A harmless mistake: asking a stopped server for its statistics still opens the dialog, with the title alone. */
    @Test
    public void trackInfoWithTheServerDownShowsTheTitleAlone() throws Exception {
        activity = host.launch("Radio" + screen);
        // Stopped before the dialog is asked for, so the stats request finds nothing listening.
        server.stop();
        View info = showTrackInfo(0);
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesTheStationAndWhatIsPlaying() throws Exception {
        activity = host.launch("Radio" + screen);
        // Group 4 in the first row's context menu must start a send intent whose text names the
        // station.
        select(contextMenu(0), 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Live stream"));

        // Once row 2 plays, the share text from the options menu is the listening_to string with
        // that track's title.
        host.recycler().findViewHolderForAdapterPosition(2).itemView.performClick();
        awaitState(AudioService.PlaybackState.Playing);
        shadowOf(activity).clickMenuItem(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The screens ship with their ringtone, notification and alarm entries switched off; the test switches
     * them on to run that path: the settings dialog, the storage permission, then SetRingtoneService.
     */
    @Test
    public void setsTheAssetAsRingtoneAfterThePermissionDialogsAndRefusesAStream() throws Exception {
        // Mounted storage, WRITE_SETTINGS errored through app ops and storage permission denied:
        // the starting state that makes the screen go through both permission steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch("Radio" + screen);
        // Sets every boolean field matching the ringtone, notification or alarm name pattern by
        // reflection; getDeclaredFields covers only the activity's own class, not its
        // superclasses.
        for (Field field : activity.getClass().getDeclaredFields()) {
            String name = field.getName();
            if (field.getType() == boolean.class && name.matches("(ringtone|notification|alarm)\\w*(Enabled|Allowed)")) {
                field.setAccessible(true);
                field.setBoolean(activity, true);
            }
        }

        // Group 1 on the asset row starts the ringtone path, and the positive button of the dialog
        // it shows must lead to the write-settings screen.
        select(contextMenu(2), 1);
        clickPositive();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // WRITE_SETTINGS is allowed before RESULT_OK is delivered, so the activity's check after
        // the result passes and it moves on to the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        // Reuses the request code the activity asked with, so the permission result is routed to
        // that request.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // A default ringtone URI appears once SetRingtoneService has done its work.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Group 3 on the live stream row asks for the alarm sound; a stream is refused with a
        // toast, and no service is started.
        select(contextMenu(0), 3);
        host.pump();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void refreshesByExpandingAgainAndGoesToTheCurrentTrack() throws Exception {
        activity = host.launch("Radio" + screen);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh must start this screen's own playlist manager with an action ending in
        // action.EXPAND; substring(1) drops the leading dot of the short class name.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("Radio" + screen + "_PlaylistManager", expand.getComponent().getShortClassName().substring(1));
        assertTrue(expand.getAction().endsWith("action.EXPAND"));
        // pump lets the expansion finish, so the list again holds three items with entry 1
        // resolved.
        host.pump();
        assertEquals(3, host.recycler().getAdapter().getItemCount());
        assertEquals(STREAM, item(1).uri);

        // After the refresh, going to the current track shows the no_current_track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Moves fake time on by 500 ms on the main looper and then samples visibility.
     */
    private int visibilityAfterHalfASecond(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return view.getVisibility();
    }

    private void awaitState(AudioService.PlaybackState state) throws Exception {
        host.await(() -> host.audio.getState() == state);
    }

    /**
     * Resolves a resource id from its type and name in the app's package; getIdentifier returns 0
     * when no such resource exists.
     */
    private int resource(String type, String name) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private AudioItem item(int index) {
        return (AudioItem) ((AudioListAdapter) host.recycler().getAdapter()).getItem(index);
    }

    private String rowTitle(int index) {
        return text(host.recycler().findViewHolderForAdapterPosition(index).itemView, R.id.row_title);
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Calls the activity's onClick with a throwaway view carrying the id, so the handler runs
     * whether or not the real control is visible; the activity must implement
     * View.OnClickListener.
     */
    private void click(int id) throws Exception {
        View view = new View(activity);
        view.setId(id);
        ((View.OnClickListener) activity).onClick(view);
        host.pump();
    }

    /**
     * Fills a fresh menu builder from the row's own context-menu listener.
     */
    private ContextMenuBuilder contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        host.recycler().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Runs the first entry of the given group as a context item selection and lets queued work
     * finish; a screen without that group fails with its name in the message.
     */
    private void select(ContextMenuBuilder menu, int group) throws Exception {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.pump();
                return;
            }
        }
        fail("Radio" + screen + ": no context menu entry of group " + group);
    }

    /**
     * Dismisses any open dialog, then selects group 6 on the row and waits until a dialog is
     * showing with its title view; returns the scroll view that holds the info fields.
     */
    private View showTrackInfo(int index) throws Exception {
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
            // Robolectric prepares a managed dialog only when it creates it, so the next one is made anew.
            activity.removeDialog(2);
        }
        select(contextMenu(index), 6);
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.scrollview);
    }

    /**
     * Waits for a showing support AlertDialog, then clicks its positive button and pumps so the
     * follow-up work runs.
     */
    private void clickPositive() throws Exception {
        host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }
}
