package com.TordaVik;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON (contract): issue "Playback, cache and ringtone services" fills the bodies. */
public class AudioCacheService extends Service {
    public static final String ACTION_DOWNLOAD = "com.TordaVik.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.TordaVik.AudioCache.action.DELETE";

    public void setIndexFile(String fileName) { }
    public void setPlaylistCacheFileName(String fileName) { }
    public boolean contains(String uri) { return false; }
    public CacheItem getItem(String uri) { return null; }
    public String getFilePath(String fileName) { return null; }
    public void setPinned(String uri, boolean pinned) { }
    public void setState(String uri, CacheItem.CacheState state) { }
    public void queueDownload(String uri) { }
    public void download(String uri, boolean force, boolean autoPlay, PendingIntent autoPlayIntent) { }
    public void cancelDownload(String uri) { }
    public void resetItem(String uri, int value) { }
    public void delete(String uri) { }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder(this); }
}
