package com.TordaVik;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
                File file = copyToPublicFolder(item, intent.getStringExtra(AUDIO_FOLDER), type);
                Uri uri = insertIntoMediaStore(file, item, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    System.out.println("DBG " + uri + " " + RingtoneManager.getActualDefaultRingtoneUri(this, type));
                    set = uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace(System.out);
                set = false;
            }
        }
        broadcastManager.sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null ? name : item.uri);
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
        }
        return file;
    }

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

    /** Adds the file to MediaStore, replacing an older row for the same path. */
    private Uri insertIntoMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return resolver.insert(contentUri, values);
    }
}
