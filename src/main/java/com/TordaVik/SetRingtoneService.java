package com.TordaVik;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON (contract): issue "Playback, cache and ringtone services" fills the bodies. */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.TordaVik.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.TordaVik.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.TordaVik.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.TordaVik.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.TordaVik.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
