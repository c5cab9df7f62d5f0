/*
 * Keeps an ordered list of AudioItems with a cursor that advance() and previous() move according
 * to the shuffle and repeat modes. PlaylistExpander builds a Playlist from a screen's parallel
 * resource arrays, either as they are or by fetching each "playlist" entry over HTTP and putting
 * its .pls or .m3u streams in its place. PlaylistLoader stores a Playlist as JSON in the app's
 * files directory and reads it back. Both nested classes write the outer items list and
 * currentIndex directly, and their volatile state fields let another thread watch progress or ask
 * to cancel.
 */
package com.TordaVik;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a cursor (-1 = no current track) and the shuffle and repeat modes
 * that move it. Its id (the owning screen's class name) identifies it; folder is the asset folder
 * of its FILE tracks.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ExpandMode { AUTOMATIC }
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by every playlist; it is used only for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    /**
     * Package-private so the expander and loader can fill it; list order is play order.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex does not check its argument, so this may hold any int; getItem and
     * getCurrentItem give null for any out-of-range value.
     */
    private int currentIndex = -1;

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
    public int size() { return items.size(); }
    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
    public boolean isCurrentIndex(int index) { return index == currentIndex; }
    public AudioItem getCurrentItem() { return getItem(currentIndex); }
    public int getCurrentIndex() { return currentIndex; }
    public void setCurrentIndex(int index) { currentIndex = index; }

    /**
     * Moves to the next track. A track that COMPLETED under ONE_TRACK plays again; SHUFFLE picks
     * another track at random. In order, the last track wraps to the first under ALL_TRACKS;
     * otherwise a MANUAL skip stays on it and a COMPLETED one ends the list (-1).
     */
    public void advance(AdvanceReason reason) {
        // Example with three tracks, SEQUENTIAL and OFF: from index 2, COMPLETED gives -1 and
        // MANUAL stays on 2; under ALL_TRACKS both give 0.
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && n > 1) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex < n - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.COMPLETED) {
            currentIndex = -1;
        } else {
            currentIndex = n - 1;
        }
    }

    /** Moves to the previous track: the first wraps to the last only under ALL_TRACKS. */
    public void previous() {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && n > 1) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex > 0) {
            // Math.min pulls an index past the end back into range: with three tracks, index 7
            // gives 2 and index 2 gives 1.
            currentIndex = Math.min(currentIndex, n) - 1;
        } else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = n - 1;
        } else {
            // A negative index, or the first track without ALL_TRACKS, settles on the first track.
            currentIndex = 0;
        }
    }

    /** Any index but the current one; needs two tracks or more. */
    private int randomOtherIndex() {
        if (!isValidIndex(currentIndex))
            return RANDOM.nextInt(items.size());
        // Draws from n-1 values and shifts those at or above the current index up by one. With n=4
        // and current 1, the draws 0, 1, 2 give 0, 2, 3, so each other track is equally likely.
        int i = RANDOM.nextInt(items.size() - 1);
        return i < currentIndex ? i : i + 1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Matching uses AudioItem.areSame rather than reference equality; with duplicates, the
            // first match wins.
            if (AudioItem.areSame(items.get(i), item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri gives -1 without scanning; otherwise the match is exact string equality.
        for (int i = 0; uri != null && i < items.size(); ++i) {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    public String getUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

    /**
     * Playlists are matched by id alone; a null id never matches, not even another null.
     */
    public boolean isSameAs(Playlist other) { return other != null && id != null && id.equals(other.id); }

    /** The screens call this before they compare playlists; there is nothing to prepare. */
    public static void ensureLoaded() { }

    /** True when a screen's tracks include a "playlist" entry, which only expansion can resolve. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(trackTypesResId);
        String[] files = r.getStringArray(trackFilesResId);
        // Pairs end at the shorter array, so a type with no file entry is not counted.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.TrackType.fromValue(types[i]) == AudioItem.TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Builds a Playlist from a screen's four index-parallel track arrays. withResources takes the
     * entries as they are; expand (on a worker thread) fetches each "playlist" entry over HTTP and
     * puts the streams that its .pls or .m3u names in its place. build() gives null when a fetch
     * failed.
     */
    public static class PlaylistExpander {
        /**
         * Used separately for the connect timeout and the read timeout.
         */
        private static final int TIMEOUT_MS = 15000;
        /** A playlist file is small: a longer body is a stream or a page, not a playlist. */
        private static final int MAX_PLAYLIST_CHARS = 64 * 1024;

        /**
         * withResources leaves the stage PENDING; only expand moves it on.
         */
        private enum Stage { PENDING, RUNNING, FINISHED }

        public String id;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel, isPending and isRunning may be called from a thread other than
         * the one running expand.
         */
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * The context is not used; id and name stay null until they are set.
         */
        public PlaylistExpander(Context context) { }
        public PlaylistExpander(String id, String name) { this.id = id; this.name = name; }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesResId);
            String[] titles = r.getStringArray(titlesResId);
            String[] descriptions = r.getStringArray(descriptionsResId);
            String[] types = r.getStringArray(typesResId);
            // The files array sets the count; a shorter titles, descriptions or types array yields
            // null for the missing entries.
            for (int i = 0; i < files.length; ++i) {
                items.add(item(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromValue(at(types, i))));
            }
            return this;
        }

        /**
         * Items are appended to any added earlier, so calling both withResources and expand gives
         * one combined list.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            stage = Stage.RUNNING;
            try {
                // Cancellation is checked only between entries, so a fetch that has begun runs
                // until it ends or times out. Items gathered before the cancel remain, and build
                // still returns them.
                for (int i = 0; i < files.length && !cancelled; ++i) {
                    String title = at(titles, i);
                    AudioItem.TrackType type = AudioItem.TrackType.fromValue(at(types, i));
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        items.add(item(files[i], title, at(descriptions, i), type));
                        continue;
                    }
                    // The first failed fetch ends the whole loop, and build then gives null even
                    // though the earlier entries were added.
                    for (String[] stream : fetchStreams(files[i])) {
                        // The resource title wins, and the .pls title is used only when the
                        // resource title is null or empty. For example, with an empty title and
                        // "Title1=Jazz", the stream is titled Jazz.
                        String streamTitle = (title == null || title.length() == 0) && stream[1] != null ? stream[1] : title;
                        items.add(item(stream[0], streamTitle, at(descriptions, i), AudioItem.TrackType.STREAM));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A malformed URL is also an IOException, so it lands here as well.
                failed = true;
            } finally {
                // Set on success, failure or cancel, so isRunning is false once expand has
                // returned.
                stage = Stage.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            // A failed expansion throws away the partial items.
            if (failed)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The name also serves as the asset folder for FILE tracks.
            playlist.folder = name;
            // A null mode keeps the Playlist defaults, SEQUENTIAL and OFF; expandMode is not
            // carried over.
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            // The new playlist starts with no current track (-1).
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
        public boolean isPending() { return stage == Stage.PENDING; }
        public boolean isRunning() { return stage == Stage.RUNNING; }

        /**
         * Lets the parallel arrays differ in length without going out of bounds.
         */
        private static String at(String[] values, int index) { return index < values.length ? values[index] : null; }

        private static AudioItem item(String uri, String title, String description, AudioItem.TrackType type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }

        /** The {uri, title or null} of each stream that a .pls or .m3u names, in its order. */
        private static List<String[]> fetchStreams(String playlistUrl) throws IOException {
            URL url = new URL(playlistUrl);
            String body = fetch(url);
            List<String[]> streams = new ArrayList<String[]>();
            // Handles CRLF, LF and lone CR line endings.
            String[] lines = body.split("\r?\n|\r");
            int first = 0;
            // Leading blank lines are skipped so that the .pls header can be found.
            while (first < lines.length && lines[first].trim().length() == 0)
                ++first;
            // A .pls is recognised only by its first non-blank line, ignoring case; anything else
            // is read as an m3u list.
            if (first < lines.length && lines[first].trim().equalsIgnoreCase("[playlist]")) {
                // TreeMaps order the entries by their number rather than by line order, so File2
                // comes before File10. If a number repeats, the later line wins.
                Map<Integer, String> files = new TreeMap<Integer, String>();
                Map<Integer, String> titles = new TreeMap<Integer, String>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq < 0)
                        continue;
                    // Locale.US keeps lowercasing independent of the device locale.
                    String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                    String value = line.substring(eq + 1).trim();
                    if (key.matches("file\\d+"))
                        files.put(Integer.valueOf(key.substring(4)), value);
                    else if (key.matches("title\\d+"))
                        titles.put(Integer.valueOf(key.substring(5)), value);
                }
                // Each FileN is paired with the TitleN of the same number, or with null if there
                // is none. Relative entries are resolved against the playlist's URL.
                for (Map.Entry<Integer, String> file : files.entrySet())
                    streams.add(new String[] { new URL(url, file.getValue()).toString(), titles.get(file.getKey()) });
            } else {
                // In an m3u list, each non-blank line that does not start with # is a uri, so
                // #EXTINF titles are ignored and the title is null.
                for (String line : lines) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#"))
                        streams.add(new String[] { new URL(url, line).toString(), null });
                }
            }
            // A playlist that names no stream counts as a failed fetch.
            if (streams.isEmpty())
                throw new IOException("No stream in " + playlistUrl);
            return streams;
        }

        private static String fetch(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " from " + url);
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                StringBuilder body = new StringBuilder();
                char[] buffer = new char[4096];
                // Stops as soon as the body grows past the limit, so a stream URL given in place
                // of a playlist is not read forever.
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    body.append(buffer, 0, n);
                    if (body.length() > MAX_PLAYLIST_CHARS)
                        throw new IOException("Not a playlist: " + url);
                }
                return body.toString();
            } finally {
                // Runs after the thrown errors as well as after a normal return.
                connection.disconnect();
            }
        }
    }

    /**
     * Loads and saves a Playlist as JSON in the app's files directory. state is set from other
     * threads (CANCELLED, or CANCEL_REQUESTED) to cancel a load; a save is never cancelled.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED, CANCEL_REQUESTED }

        /**
         * Volatile because other threads write the cancel states into it while a load runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor or by a successful load; save writes it to disk.
         */
        private Playlist playlist;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

        /** FileNotFoundException when the file is missing, IOException when it cannot be read. */
        public void load(Context context, String filename) throws IOException {
            // Set unconditionally, so a cancel made before load starts is replaced; only a cancel
            // that arrives during the load survives, through finish.
            state = LoaderState.LOADING;
            try {
                // A missing file raises FileNotFoundException, an IOException handled by the
                // second catch.
                JSONObject json = new JSONObject(read(new File(context.getFilesDir(), filename)));
                Playlist loaded = fromJson(json);
                // The playlist is replaced only after the whole file has parsed, so a failed load
                // keeps the one held before.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish(LoaderState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                // Wrapped so that callers deal with IOException alone.
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The context is not used; this returns the held instance itself.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (playlist == null)
                throw new IOException("No playlist loaded");
            return playlist;
        }

        /** Writes a copy first, so a failed save leaves the old file whole. */
        public void save(Context context, String filename) throws IOException {
            // Set unconditionally, which is why a save cannot be cancelled.
            state = LoaderState.SAVING;
            try {
                if (playlist == null)
                    throw new IOException("No playlist to save");
                // The same value goes into the file and into timestamp, so the two agree.
                long now = System.currentTimeMillis();
                File file = new File(context.getFilesDir(), filename);
                // The temporary copy sits next to the target, with ".tmp" added to its name.
                File copy = new File(file.getPath() + ".tmp");
                OutputStream out = new FileOutputStream(copy);
                try {
                    out.write(toJson(playlist, now).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!copy.renameTo(file))
                    throw new IOException("Cannot replace " + file);
                // Updated only after the rename has succeeded.
                timestamp = now;
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() { return state == LoaderState.CANCELLED || state == LoaderState.CANCEL_REQUESTED; }
        public boolean hasFailed() { return state == LoaderState.FAILED; }
        public boolean isPending() { return state == LoaderState.IDLE; }
        /**
         * LOADED, SAVED, FAILED and the cancel states count as neither pending nor running.
         */
        public boolean isRunning() { return state == LoaderState.LOADING || state == LoaderState.SAVING; }

        /** A cancel that arrived meanwhile stays. */
        private void finish(LoaderState end) {
            // Example: if state becomes CANCEL_REQUESTED during a load, it stays that way instead
            // of LOADED, although the loaded playlist has already been stored.
            if (!isCancelled())
                state = end;
        }

        private static String read(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                // Decoded as UTF-8, the encoding save writes.
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // orNull stores null strings as JSON null, which string() reads back as null.
                items.put(new JSONObject().put("uri", orNull(item.uri)).put("title", orNull(item.title))
                        .put("description", orNull(item.description)).put("artist", orNull(item.artist))
                        .put("album", orNull(item.album)).put("year", orNull(item.year)).put("type", item.type.name()));
            }
            return new JSONObject().put("id", orNull(p.id)).put("name", orNull(p.name)).put("folder", orNull(p.folder))
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex).put("timestamp", timestamp)
                    .put("description", orNull(p.description)).put("author", orNull(p.author))
                    .put("category", orNull(p.category)).put("imageUrl", orNull(p.imageUrl)).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.folder = string(json, "folder");
            // The names must match the enum constants exactly; any other name raises
            // IllegalArgumentException, which load reports as an unreadable file.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // The index is not checked against the item count; getItem, advance and previous deal
            // with out-of-range values.
            p.currentIndex = json.getInt("currentIndex");
            p.description = string(json, "description");
            p.author = string(json, "author");
            p.category = string(json, "category");
            p.imageUrl = string(json, "imageUrl");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = string(o, "uri");
                item.title = string(o, "title");
                item.description = string(o, "description");
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                item.type = AudioItem.TrackType.valueOf(o.getString("type"));
                p.items.add(item);
            }
            return p;
        }

        private static Object orNull(String value) { return value == null ? JSONObject.NULL : value; }

        private static String string(JSONObject json, String key) throws JSONException {
            // A missing key and a JSON null both give null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
