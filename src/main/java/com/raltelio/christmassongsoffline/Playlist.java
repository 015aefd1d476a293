package com.raltelio.christmassongsoffline;

import android.content.Context;
import android.content.res.Resources;

import com.raltelio.christmassongsoffline.Playlist.PlaylistFile.FileState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the rules for moving through them (order
 * and repeat). Built by PlaylistExpander from a screen's four string arrays; saved and read back
 * by PlaylistFile. The id is also the tracks' folder in the assets.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    private static final Random random = new Random();

    public String id;
    public String title;
    public String folder;
    public String className;
    public long timestamp;
    public boolean hideTracks;
    public boolean hideDescriptions;
    public boolean blockTracks;
    public String description;
    public String category;
    public String author;
    public String language;
    public String coverArt;
    public String artist;
    public String genre;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    // The shuffled play order, a permutation of the item indexes.
    private int[] sequence;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = id;
        this.items = items;
    }

    /**
     * True when the arrays hold an entry that must be expanded into tracks (a playlist file)
     * before the playlist can be shown.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (StreamType.fromType(types[i], files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to do beyond loading this class; callers make sure of that before comparing
     * playlists.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * A valid index whose item has something the player can open: a uri, not a playlist file
     * still to be expanded, and tracks not blocked.
     */
    public boolean isPlayable(int index) {
        if (!isValidIndex(index) || blockTracks) {
            return false;
        }
        AudioItem item = items.get(index);
        return item.uri != null && item.uri.length() > 0 && !item.source.isExpandable();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The path of an item in the assets: folder + "/" + uri, or the uri alone without a folder.
     */
    public String getAssetPath(int index) {
        String uri = getItemUri(index);
        if (uri == null) {
            return null;
        }
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two instances stand for the same playlist when they have the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very instance.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order for SHUFFLE. The current track, if any, comes first so the rest of
     * the tracks follow it.
     */
    public void shuffle() {
        int n = items.size();
        sequence = new int[n];
        for (int i = 0; i < n; i++) {
            sequence[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = sequence[i];
            sequence[i] = sequence[j];
            sequence[j] = t;
        }
        for (int p = 0; p < n; p++) {
            if (sequence[p] == currentIndex) {
                sequence[p] = sequence[0];
                sequence[0] = currentIndex;
            }
        }
    }

    /**
     * Moves to the next track in the playlist's order. At the end of a track (AUTOMATIC) with
     * repeat ONE_TRACK the current track stays. After the last track the playlist starts again
     * unless repeat is OFF. From no current track it goes to the first one.
     *
     * @return true when the current index names the track to play now; false, with the index
     * unchanged, after the last track with repeat OFF or when the playlist is empty.
     */
    public boolean advance(AdvanceMode mode) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the playlist's order; from the first track to the last
     * unless repeat is OFF.
     *
     * @return false, with the index unchanged, at the first track with repeat OFF or when the
     * playlist is empty.
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = n - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private int[] shuffledSequence() {
        if (sequence == null || sequence.length != items.size()) {
            shuffle();
        }
        return sequence;
    }

    private int positionOf(int index) {
        if (order != PlaylistOrder.SHUFFLE) {
            return index;
        }
        int[] s = shuffledSequence();
        for (int p = 0; p < s.length; p++) {
            if (s[p] == index) {
                return p;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return order == PlaylistOrder.SHUFFLE ? shuffledSequence()[position] : position;
    }

    /**
     * A job a manager may cancel from another thread: the job checks its state between steps.
     */
    public abstract static class Job {
        public volatile FileState state = FileState.PENDING;

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }

    /**
     * Builds a playlist: from a screen's four arrays (withResources, on the screen's thread, or
     * expand, on the manager's worker), resolving playlist files in the assets into their tracks.
     * cancel() may be called from another thread; build() then returns null.
     */
    public static class PlaylistExpander extends Job {
        public String playlistId;
        public String title;
        public String className;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public boolean hideTracks;
        public boolean hideDescriptions;
        public boolean blockTracks;
        public String description;
        public String category;
        public String author;
        public String language;
        public String coverArt;
        public String artist;
        public String genre;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * For a screen: the owner is the context's class until the caller names another.
         */
        public PlaylistExpander(Context context) {
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public void cancel() {
            if (state != FileState.DONE) {
                state = FileState.CANCELLED;
            }
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(context, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry; a playlist entry adds the tracks its file lists. A playlist
         * file that cannot be read makes build() fail.
         */
        public PlaylistExpander expand(Context context, String[] files, String[] titles,
                                       String[] descriptions, String[] types) {
            if (state == FileState.CANCELLED) {
                return this;
            }
            state = FileState.RUNNING;
            for (int i = 0; i < files.length && state != FileState.CANCELLED; i++) {
                StreamType type = StreamType.fromType(types[i], files[i]);
                if (type.isExpandable()) {
                    try {
                        readPlaylistFile(context, files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = FileState.FAILED;
                    }
                } else {
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                }
            }
            return this;
        }

        /**
         * Reads an m3u file from the playlist's folder in the assets. "#EXTINF:seconds,title"
         * names the next entry; other lines starting with '#' are skipped. Entries are relative
         * to the same folder, or web addresses.
         */
        private void readPlaylistFile(Context context, String file, String trackDescription) throws IOException {
            InputStream in = context.getAssets().open(playlistId + "/" + file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && state != FileState.CANCELLED) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(entryTitle != null && entryTitle.length() > 0 ? entryTitle : line,
                                line, trackDescription, StreamType.fromType(null, line)));
                        entryTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /**
         * @return the playlist, or null when it was cancelled or a playlist file could not be read.
         */
        public Playlist build() {
            if (state == FileState.CANCELLED || state == FileState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, title != null ? title : playlistId, new ArrayList<AudioItem>(items));
            playlist.className = className;
            playlist.loadMode = loadMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
            playlist.hideTracks = hideTracks;
            playlist.hideDescriptions = hideDescriptions;
            playlist.blockTracks = blockTracks;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.coverArt = coverArt;
            playlist.artist = artist;
            playlist.genre = genre;
            state = FileState.DONE;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's internal storage. The save time is kept in the file
     * so a reader can tell how old it is. cancel by setting state to CANCELLED from any thread.
     */
    public static class PlaylistFile extends Job {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the file was written, in ms since the epoch; set by open. */
        public long timestampMillis;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /**
         * Reads the file and its save time.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void open(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && state != FileState.CANCELLED) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == FileState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestampMillis = json.getLong("savedAt");
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            if (state != FileState.CANCELLED) {
                state = FileState.DONE;
            }
        }

        /**
         * @return the playlist read by open, or null if it was cancelled or not opened.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null || state == FileState.CANCELLED) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("uri", null),
                            o.optString("description", null), StreamType.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
                p.folder = json.optString("folder", null);
                p.className = json.optString("className", null);
                p.timestamp = json.optLong("timestamp");
                p.hideTracks = json.optBoolean("hideTracks");
                p.hideDescriptions = json.optBoolean("hideDescriptions");
                p.blockTracks = json.optBoolean("blockTracks");
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.author = json.optString("author", null);
                p.language = json.optString("language", null);
                p.coverArt = json.optString("coverArt", null);
                p.artist = json.optString("artist", null);
                p.genre = json.optString("genre", null);
                p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                p.order = PlaylistOrder.valueOf(json.getString("order"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                return p;
            } catch (JSONException e) {
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, with the time of writing.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                o.put("savedAt", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("className", playlist.className);
                o.put("timestamp", playlist.timestamp);
                o.put("hideTracks", playlist.hideTracks);
                o.put("hideDescriptions", playlist.hideDescriptions);
                o.put("blockTracks", playlist.blockTracks);
                o.put("description", playlist.description);
                o.put("category", playlist.category);
                o.put("author", playlist.author);
                o.put("language", playlist.language);
                o.put("coverArt", playlist.coverArt);
                o.put("artist", playlist.artist);
                o.put("genre", playlist.genre);
                o.put("loadMode", playlist.loadMode.name());
                o.put("order", playlist.order.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("title", item.title);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    i.put("uri", item.uri);
                    i.put("description", item.description);
                    i.put("source", item.source.name());
                    array.put(i);
                }
                o.put("items", array);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            state = FileState.DONE;
        }
    }
}
