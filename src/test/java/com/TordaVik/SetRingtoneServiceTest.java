package com.TordaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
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
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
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
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetBecomesTheDefaultNotificationSound() {
        setSound("tone.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[" + SetRingtoneService.RINGTONE_SET + "]", broadcasts.toString());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.wav");
        assertEquals(8044, copy.length());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void aMissingFileEndsInError() {
        setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals("[" + SetRingtoneService.ERROR + "]", broadcasts.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
