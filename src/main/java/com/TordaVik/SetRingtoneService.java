package com.TordaVik;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets an AudioItem as the default ringtone, notification or alarm sound: copies its file (an asset
 * at folder/uri, a cached download, or the remote file) into the public Ringtones, Notifications or
 * Alarms folder, adds it to MediaStore and makes it the default. Broadcasts RINGTONE_SET, or ERROR
 * when a step fails.
 */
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
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(AUDIO_ITEM) : null;
        boolean set = false;
        if (item != null && item.uri != null) {
            try {
                int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                Uri uri = addToMediaStore(item, intent.getStringExtra(AUDIO_FOLDER), type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                // RingtoneManager leaves the setting alone, without an exception, when it can't use the uri.
                set = uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
            } catch (IOException | RuntimeException e) {
                set = false;
            }
        }
        broadcastManager.sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    /**
     * Copies the item's file into the public folder of the type and adds it to MediaStore with the
     * type's IS_* flag. From API 29 MediaStore places the file (RELATIVE_PATH) and the copy is
     * written through it; before, the file is copied there and its path inserted.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            throw new IOException("No file name in " + item.uri);
        }
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /** An asset at folder/uri, else a cached download of the uri, else the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        File cached = AudioCacheService.getCachedFile(this, item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
