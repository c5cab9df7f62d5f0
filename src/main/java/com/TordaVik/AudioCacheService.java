/*
 * Keeps a persistent cache of remote tracks. download records a QUEUED entry and submits a
 * Runnable to a single-thread executor; fetch streams the HTTP body into a .part file and, on
 * success, renames it into place and marks the entry DOWNLOADED, while a failure or cancel puts a
 * QUEUED entry back to NONE. The index map, the optional playlist uri list and the map of pending
 * Futures are shared with the worker thread and are read and written under lock, and every change
 * is written back by saveIndex. Once no download is pending, stopIfIdle stops the service.
 */
package com.TordaVik;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads tracks over HTTP into the app's files, one at a time on a worker thread, and keeps an
 * index file (uri to CacheItem) in getFilesDir(). Started with ACTION_DOWNLOAD / ACTION_DELETE
 * (EXTRA_FROM_URI, EXTRA_AUTOPLAY, EXTRA_AUTOPLAY_INTENT), or bound and called directly.
 */
public class AudioCacheService extends Service {
    public static final String ACTION_DOWNLOAD = "com.TordaVik.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.TordaVik.AudioCache.action.DELETE";

    /**
     * A start intent with no EXTRA_FROM_URI, or with any other action, only reaches stopIfIdle.
     */
    public static final String EXTRA_FROM_URI = "com.TordaVik.extra.FROM_URI";
    public static final String EXTRA_AUTOPLAY = "com.TordaVik.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.TordaVik.extra.AUTOPLAY_INTENT";

    /** The shared index that the screens name, and that AudioService reads. */
    static final String DEFAULT_INDEX_FILE = "audio_cache.dat";
    /**
     * The subfolder of getFilesDir() that holds the downloads; cacheFile resolves every
     * CacheItem.fileName against it, including in the static getCachedFile.
     */
    private static final String CACHE_FOLDER = "audio_cache";

    /** Guards index, playlistUris and downloads, which the worker thread also updates. */
    private final Object lock = new Object();
    /**
     * Insertion-ordered, so saveIndex writes the entries in the order they were first added, and a
     * reload keeps that order.
     */
    private final Map<String, CacheItem> index = new LinkedHashMap<String, CacheItem>();
    /**
     * A set, so a uri queued twice appears only once in the playlist file.
     */
    private final Set<String> playlistUris = new LinkedHashSet<String>();
    /**
     * Holds one Future for each uri with a pending or running download; download refuses a uri
     * that is already here, and stopIfIdle stops the service only when this map is empty.
     */
    private final Map<String, Future<?>> downloads = new HashMap<String, Future<?>>();
    /**
     * setIndexFile can point this at another file, but getCachedFile always reads
     * DEFAULT_INDEX_FILE.
     */
    private String indexFileName = DEFAULT_INDEX_FILE;
    /**
     * Stays null until setPlaylistCacheFileName is called; while it is null, saveIndex writes no
     * playlist file and download records nothing in playlistUris.
     */
    private String playlistFileName;
    private ExecutorService executor;
    /**
     * Passed to stopSelf(int), which stops the service only if no newer start request has arrived
     * since this id.
     */
    private int lastStartId;

    /** The finished download of uri in the shared index, or null. */
    static File getCachedFile(Context context, String uri) {
        // Reads a fresh copy of the index file on every call, so callers do not need to bind the
        // service; a missing or unreadable index gives null.
        Map<String, CacheItem> items = new HashMap<String, CacheItem>();
        try {
            readIndex(new File(context.getFilesDir(), DEFAULT_INDEX_FILE), items);
        } catch (IOException e) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null || item.fileName == null) {
            return null;
        }
        File file = cacheFile(context, item.fileName);
        // fetch only renames the file into this name once the download is complete, so an entry
        // whose download is still running gives null here.
        return file.exists() ? file : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only one thread, so downloads run one after another in the order they were submitted.
        executor = Executors.newSingleThreadExecutor();
        // Loads DEFAULT_INDEX_FILE, because indexFileName starts out with that value.
        loadIndex();
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            // Written under lock because stopIfIdle also reads it on the worker thread.
            lastStartId = startId;
        }
        // A null intent, or one without a uri, skips both branches.
        String action = intent != null ? intent.getAction() : null;
        String uri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (uri != null && ACTION_DOWNLOAD.equals(action)) {
            // force is false, so a uri that is already cached only triggers its auto-play intent.
            download(uri, false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (uri != null && ACTION_DELETE.equals(action)) {
            delete(uri);
        }
        // Runs after any download is submitted, so a new download keeps the service alive; a
        // delete or an already-cached uri may leave the map empty and stop the service at once.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running download and drops the queued ones without running
        // them.
        executor.shutdownNow();
        super.onDestroy();
    }

    /** Switches to another index file in getFilesDir(), reading its entries. */
    public void setIndexFile(String fileName) {
        synchronized (lock) {
            // Switching to the name already in use does nothing, so the in-memory entries are not
            // reloaded.
            if (!fileName.equals(indexFileName)) {
                indexFileName = fileName;
                // loadIndex clears the map first, so the entries of the previous file leave
                // memory; that file stays on disk.
                loadIndex();
            }
        }
    }

    /** Names the file in getFilesDir() that lists the uris cached for one screen's playlist. */
    public void setPlaylistCacheFileName(String fileName) {
        synchronized (lock) {
            playlistFileName = fileName;
            playlistUris.clear();
            try {
                // Reads the format that saveIndex writes: an int count followed by that many UTF
                // strings.
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(getFilesDir(), fileName))));
                try {
                    // A count of zero or below gives an empty list.
                    for (int count = in.readInt(); count > 0; count--) {
                        playlistUris.add(in.readUTF());
                    }
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // A new list.
            } catch (IOException e) {
                // A truncated or corrupt file gives an empty list rather than a partial one, and
                // the next saveIndex overwrites it.
                playlistUris.clear();
            }
        }
    }

    public boolean contains(String uri) {
        synchronized (lock) {
            return index.containsKey(uri);
        }
    }

    public CacheItem getItem(String uri) {
        synchronized (lock) {
            // Returns the entry object held in the map itself, so later changes made by the
            // service show through it.
            return index.get(uri);
        }
    }

    /** The absolute path of a cached file, from its CacheItem.fileName. */
    public String getFilePath(String fileName) {
        return cacheFile(this, fileName).getAbsolutePath();
    }

    public void setPinned(String uri, boolean pinned) {
        synchronized (lock) {
            CacheItem item = index.get(uri);
            // An unknown uri is ignored and nothing is saved.
            if (item != null) {
                item.pinned = pinned;
                saveIndex();
            }
        }
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (lock) {
            CacheItem item = index.get(uri);
            if (item != null) {
                item.state = state;
                saveIndex();
            }
        }
    }

    public void queueDownload(String uri) {
        // This path never forces a new fetch and never auto-plays.
        download(uri, false, false, null);
    }

    /**
     * Queues a download of uri. A finished download is not fetched again unless force is set.
     * With autoPlay, autoPlayIntent is sent once the file is there.
     */
    public void download(final String uri, boolean force, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        synchronized (lock) {
            CacheItem item = index.get(uri);
            // A download already pending for this uri takes precedence, and this request is
            // dropped together with its force and autoPlay arguments.
            if (downloads.containsKey(uri)) {
                return;
            }
            // If the uri is cached and its file is present: with autoPlay, the intent goes out at
            // once and nothing is queued; with force set, the file is fetched again.
            if (!force && item != null && item.fileName != null && cacheFile(this, item.fileName).exists()) {
                if (autoPlay) {
                    sendAutoPlay(autoPlayIntent);
                }
                return;
            }
            // When NetworkPolicy.isDownloadAllowed() is false, the request is dropped without
            // changing the entry and without sending the auto-play intent.
            if (!NetworkPolicy.isDownloadAllowed()) {
                return;
            }
            if (item == null) {
                item = new CacheItem();
                index.put(uri, item);
            }
            // This also sets a DOWNLOADED entry back to QUEUED when force fetches it again.
            item.state = CacheItem.CacheState.QUEUED;
            // fileNameFor depends only on the uri, so a new fetch reuses the same name.
            item.fileName = fileNameFor(uri);
            if (playlistFileName != null) {
                playlistUris.add(uri);
            }
            // Saved before the download is submitted, so the QUEUED entry is on disk before any
            // transfer starts.
            saveIndex();
            // Copied into a final local so that the Runnable never reads item outside the lock.
            final String fileName = item.fileName;
            // The put happens while the lock is held, and the Runnable needs the same lock before
            // its remove, so the Future is always stored before the Runnable can remove it.
            downloads.put(uri, executor.submit(new Runnable() {
                @Override
                public void run() {
                    // fetch runs without the lock, so other calls go ahead during the transfer; it
                    // takes the lock only for the final rename.
                    boolean done = fetch(uri, fileName);
                    synchronized (lock) {
                        // Thread.interrupted() also clears the interrupt flag as it reads it.
                        if (Thread.interrupted()) {
                            // Cancelled: cancelDownload or delete has updated the entry.
                            return;
                        }
                        downloads.remove(uri);
                        CacheItem entry = index.get(uri);
                        // A finished download was marked DOWNLOADED by fetch, with its rename.
                        if (!done && entry != null && entry.state == CacheItem.CacheState.QUEUED) {
                            // A failed fetch sets the entry back to NONE; an entry that was
                            // deleted or reset in the meantime is left alone.
                            entry.state = CacheItem.CacheState.NONE;
                            saveIndex();
                        }
                    }
                    // Sent on the worker thread after the lock is released, and only for a
                    // successful download.
                    if (done && autoPlay) {
                        sendAutoPlay(autoPlayIntent);
                    }
                    // When the last pending download finishes, this stops the service with
                    // lastStartId.
                    stopIfIdle();
                }
            }));
        }
    }

    public void cancelDownload(String uri) {
        synchronized (lock) {
            // Removed first, so download can queue this uri again right away.
            Future<?> download = downloads.remove(uri);
            if (download != null) {
                // cancel(true) interrupts the worker if the download is running; a download still
                // waiting in the executor never runs.
                download.cancel(true);
            }
            CacheItem item = index.get(uri);
            // Only a QUEUED entry goes back to NONE; a DOWNLOADED entry keeps its state and its
            // file.
            if (item != null && item.state == CacheItem.CacheState.QUEUED) {
                item.state = CacheItem.CacheState.NONE;
                saveIndex();
            }
        }
    }

    /** Puts the entry back to the state of ordinal value (callers pass 0, NONE). */
    public void resetItem(String uri, int value) {
        synchronized (lock) {
            CacheItem item = index.get(uri);
            // A value outside the constants' range is ignored; 0 selects the first constant.
            if (item != null && value >= 0 && value < CacheItem.CacheState.values().length) {
                item.state = CacheItem.CacheState.values()[value];
                saveIndex();
            }
        }
    }

    /** Cancels a download of uri, deletes its file and drops its entry. */
    public void delete(String uri) {
        synchronized (lock) {
            // The lock is reentrant, so cancelDownload can take it again here; its own save is
            // then followed by the save below.
            cancelDownload(uri);
            CacheItem item = index.remove(uri);
            if (item != null && item.fileName != null) {
                cacheFile(this, item.fileName).delete();
            }
            // Removed before saveIndex, so the playlist file and the index are written in step.
            playlistUris.remove(uri);
            saveIndex();
        }
    }

    /** Fetches uri into the cache folder; the file appears under its name only when complete. */
    private boolean fetch(String uri, String fileName) {
        File file = cacheFile(this, fileName);
        // Data goes into name.part, so cacheFile(name).exists(), which download and getCachedFile
        // check, is only true for a complete file.
        File part = new File(file.getPath() + ".part");
        try {
            // The result of mkdirs is ignored; a folder that cannot be made shows up as an
            // IOException from FileOutputStream below.
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            // Allows 15 s to connect and 30 s between reads; a timeout surfaces as an IOException
            // and the download fails.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // Any status other than 200 fails the download, including a 3xx that
                // HttpURLConnection does not follow by itself.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(part));
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The interrupt flag is checked after every chunk of up to 8192 bytes, so a
                    // cancel takes effect at the next chunk.
                    while ((count = in.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Download of " + uri + " cancelled");
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // out closes first, which flushes its buffer to the .part file; in is closed
                    // even when writing failed.
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // With the lock held, the check and the rename cannot interleave with cancelDownload
            // or delete, which take the same lock: a cancel that comes first is seen here, and a
            // delete that comes after removes the finished file.
            synchronized (lock) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Download of " + uri + " cancelled");
                }
                // A failed rename counts as a failed download, and the catch below removes the
                // .part file.
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to keep " + file);
                }
                CacheItem entry = index.get(uri);
                // Only a QUEUED entry becomes DOWNLOADED; an entry that was reset in the meantime
                // keeps its state even though its file now exists.
                if (entry != null && entry.state == CacheItem.CacheState.QUEUED) {
                    entry.state = CacheItem.CacheState.DOWNLOADED;
                    saveIndex();
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            part.delete();
            return false;
        }
    }

    private void sendAutoPlay(PendingIntent autoPlayIntent) {
        if (autoPlayIntent != null) {
            try {
                autoPlayIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The screen that asked for it cancelled it.
            }
        }
    }

    private void stopIfIdle() {
        synchronized (lock) {
            // Also called from the worker thread; stopSelf does not end the service while clients
            // are still bound to it.
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    private void loadIndex() {
        synchronized (lock) {
            // Cleared first, so a missing file leaves an empty index.
            index.clear();
            try {
                readIndex(new File(getFilesDir(), indexFileName), index);
            } catch (FileNotFoundException e) {
                // An empty cache.
            } catch (IOException e) {
                // A corrupt index discards any entries read before the error instead of keeping
                // them.
                index.clear();
            }
        }
    }

    /**
     * After an int count, each entry holds the uri, the state's name, the file name and the pinned
     * flag; a null file name is stored as an empty string and read back as null.
     */
    private static void readIndex(File file, Map<String, CacheItem> items) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                // An unknown state name throws IllegalArgumentException, which is turned into an
                // IOException below; the finally block closes the stream in either case.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                String fileName = in.readUTF();
                item.fileName = fileName.isEmpty() ? null : fileName;
                item.pinned = in.readBoolean();
                items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache index " + file, e);
        } finally {
            in.close();
        }
    }

    /** Writes the index (and the playlist's list) through a temporary file, so readers never see half of it. */
    private void saveIndex() {
        try {
            File file = new File(getFilesDir(), indexFileName);
            // The data is written to name.tmp first and renamed over the index only after the
            // stream has closed.
            File temp = new File(file.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                out.writeInt(index.size());
                for (Map.Entry<String, CacheItem> entry : index.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.state.name());
                    out.writeUTF(item.fileName != null ? item.fileName : "");
                    out.writeBoolean(item.pinned);
                }
            } finally {
                out.close();
            }
            // If the rename fails, the temporary file is deleted and the previous index stays on
            // disk.
            if (!temp.renameTo(file)) {
                temp.delete();
            }
            if (playlistFileName != null) {
                // The playlist file is written in place, without a temporary file.
                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getFilesDir(), playlistFileName))));
                try {
                    out.writeInt(playlistUris.size());
                    for (String uri : playlistUris) {
                        out.writeUTF(uri);
                    }
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            // The index in memory stays right; the next change writes it again.
        }
    }

    private static File cacheFile(Context context, String fileName) {
        return new File(new File(context.getFilesDir(), CACHE_FOLDER), fileName);
    }

    /** A name for uri's file: its hash, with the extension of its last path segment. */
    private static String fileNameFor(String uri) {
        // getLastPathSegment excludes any query string from the segment.
        String segment = Uri.parse(uri).getLastPathSegment();
        String extension = "";
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            // The extension starts at the segment's last dot, and only letters, digits and dots
            // are kept; for example, the segment "v1.2 final" gives ".2final".
            extension = segment.substring(segment.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "");
        }
        // The same uri always gives the same name; %08x prints an int as 32-bit two's complement,
        // so a hash of -1 gives ffffffff.
        return String.format("%08x", uri.hashCode()) + extension;
    }
}
