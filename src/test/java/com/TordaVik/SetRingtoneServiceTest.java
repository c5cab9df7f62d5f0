/*
 * Runs SetRingtoneService's onHandleIntent directly with an AudioItem, a folder and a ringtone
 * type. Each test then checks the local broadcasts the service sent and the default sound that
 * RingtoneManager reports afterwards. The @Before receiver records every RINGTONE_SET and ERROR
 * action in arrival order, so each test asserts the exact sequence as one list string.
 */
package com.TordaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a new instance, so the list holds only the current test's actions.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Registered before any service runs, so no broadcast is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Does the host's part: starts the IntentService and hands it the intent a screen sends. */
    private void setSound(String uri, int type) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = "Tone";
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Radio113745/radio_playlist_2")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Calling onHandleIntent on the created service runs the work on the test thread, not on
        // an IntentService worker.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Drains the main looper so that any posted broadcasts reach the receiver before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetBecomesTheDefaultNotificationSound() throws IOException {
        setSound("tone.wav", RingtoneManager.TYPE_NOTIFICATION);
        // Exactly one RINGTONE_SET and no ERROR.
        assertEquals("[" + SetRingtoneService.RINGTONE_SET + "]", broadcasts.toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // Reads the whole stream through the resolver in 4096-byte chunks and sums the counts, so
        // the assertion covers all of the content, not only the first buffer.
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            int length = 0;
            for (int count; (count = in.read(new byte[4096])) > 0; ) {
                length += count;
            }
            assertEquals(8044, length);
        }
    }

    @Test
    public void aMissingFileEndsInError() {
        setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals("[" + SetRingtoneService.ERROR + "]", broadcasts.toString());
        // A failed copy leaves the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
