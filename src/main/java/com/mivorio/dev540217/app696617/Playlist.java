/*
 * Holds an ordered list of AudioItems and a current index, and builds, saves and loads such lists.
 * previous(), advance() and shuffle() move the index and follow repeatMode. PlaylistExpander
 * collects entries from resource arrays, expanding "playlist" entries through their M3U file, and
 * build() copies its fields into a new Playlist. PlaylistLoader.save() writes a JSON header line
 * holding the save time, then the playlist as JSON. On loading, load() must run first, reading the
 * header and buffering the rest, and getPlaylist() then parses that buffer. Both helpers share the
 * State enum; its volatile field lets another thread stop their read loops.
 */
package com.mivorio.dev540217.app696617;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index and its shuffle and repeat modes. Its id names the
 * playlist ("AudioNNN/playlist_..."); the part before the slash is the assets folder of its
 * packaged tracks.
 */
public class Playlist {
    /**
     * ONE_TRACK only changes advance() with COMPLETED; ALL_TRACKS makes both previous() and
     * advance() wrap around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked; COMPLETED: the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * folderOf() takes the part before the first slash as the assets folder, e.g.
     * "Audio001/playlist_rock" gives "Audio001"; a null id or one without a slash gives a null
     * folder.
     */
    public String id;
    public String title;
    public String folder;
    public String className;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String copyright;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no track is current; setCurrentIndex() does no range check, so getCurrentItem()
     * answers null for any index outside the list.
     */
    private int currentIndex = -1;

    /**
     * Being private, instances come only from code inside Playlist: the expander's build() and the
     * loader's getPlaylist().
     */
    private Playlist() {
    }

    /** Nothing needs checking before two playlists are compared. */
    public static void checkState() {
    }

    /** True when an entry of the types array is one the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        // Types are paired with files by position, and the loop stops at the shorter array, so a
        // type with no matching file is never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded explicitly, so with no current track, isCurrentIndex(-1) is still false.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, not by uri, so of two items with the same uri only the given
            // object is found; shuffle() depends on this to find its current item again.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track; from the first track only when repeating all, to the last. */
    public boolean previous() {
        // Example with 3 tracks: index 0 under ALL_TRACKS goes to 2; under OFF it returns false
        // and the index stays 0. Index -1 under ALL_TRACKS also goes to the last track.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track. A track repeated on its own stays when it has played to its end;
     * past the last track the list starts again only when repeating all. False at the end.
     */
    public boolean advance(AdvanceReason reason) {
        // A MANUAL advance under ONE_TRACK still moves on; only a completed track is replayed, and
        // the index stays as it is.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with 3 tracks: index 2 under OFF returns false and stays at 2; under ALL_TRACKS
        // it becomes 0. Index -1 moves to 0 whenever the list is not empty.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Puts the tracks in a new random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Reorders the list in place. With no current item the index is left as it was, so -1
        // stays -1.
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = indexOf(current);
        }
    }

    /** Both are versions of one playlist. */
    public boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, so two versions with different tracks still count as the same
        // playlist; hasSameOrder() checks the tracks.
        return other != null && id != null && id.equals(other.id);
    }

    /** Both hold the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Lists of different lengths differ without comparing their items; otherwise items are
        // compared pairwise with AudioItem.matches.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds playlists: on the main thread from the screen's resource arrays, or on the playlist
     * manager's thread, where entries of type "playlist" are expanded into the tracks their
     * M3U file (an asset, or a URL) lists.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String className;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String copyright;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() may be called from another thread while expand() or readM3u()
         * loops, and both loops reread it on each pass.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(Context context) {
            // Keeping the application context means the expander, which may outlive a screen,
            // holds no screen.
            this.context = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.context = MivorioApplication.appContext;
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** Adds the entries; an entry that can't be expanded fails the build. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Locked together with the synchronized cancel(), so a cancel cannot land between the
            // check and the write and be overwritten by RUNNING.
            synchronized (this) {
                if (state != PlaylistLoader.State.CANCELLED) {
                    state = PlaylistLoader.State.RUNNING;
                }
            }
            // titles, descriptions and types are indexed by the same i, so each must be at least
            // as long as files. The loop ends at the first cancel or failure.
            for (int i = 0; i < files.length && state == PlaylistLoader.State.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.of(types[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        // Every track of the M3U file gets this entry's description. The entry's
                        // own title is not used.
                        readM3u(files[i], descriptions[i]);
                    } catch (IOException e) {
                        // Ends the loop for the remaining entries; tracks already added stay in
                        // items, but build() then returns null.
                        state = PlaylistLoader.State.FAILED;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /** Each line that is no comment is a track; "#EXTINF:seconds,title" titles the next. */
        private void readM3u(String file, String description) throws IOException {
            // A name containing "://" is opened as a URL; any other name is read from assets,
            // inside the folder taken from id.
            InputStream in = file.contains("://") ? new URL(file).openStream()
                    : context.getAssets().open(folderOf(id) + "/" + file);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                String trackTitle = null;
                // Cancelling takes effect between lines, so a long remote list stops part way.
                while ((line = reader.readLine()) != null && state == PlaylistLoader.State.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Takes the text after the first comma, e.g. "#EXTINF:215,Artist - Song"
                        // gives "Artist - Song".
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Web lines become FILE items and others ASSET items. A title is used once
                        // and then cleared, so a track line with no #EXTINF before it is titled
                        // with its own path.
                        boolean web = line.contains("://");
                        items.add(new AudioItem(line, trackTitle != null ? trackTitle : line,
                                description, web ? AudioItem.Type.FILE : AudioItem.Type.ASSET));
                        trackTitle = null;
                    }
                }
            }
        }

        /** The playlist, or null when the build failed or was cancelled. */
        public Playlist build() {
            // A builder whose expand() never ran is still PENDING here, and it builds a playlist
            // with no tracks.
            if (state == PlaylistLoader.State.FAILED || state == PlaylistLoader.State.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.State.DONE;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folderOf(id);
            playlist.className = className;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.copyright = copyright;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The tracks are copied into the new playlist's own list, so later expand() calls do
            // not change a playlist already built.
            playlist.items.addAll(items);
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }

    private static String folderOf(String id) {
        return id == null || id.indexOf('/') < 0 ? null : id.substring(0, id.indexOf('/'));
    }

    /**
     * Saves a playlist to a file in private storage, a header line with the time it was saved,
     * then the playlist; or loads one back, the header first, then the playlist.
     */
    public static class PlaylistLoader {
        /** The state of a loader or an expander. */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread setting it away from RUNNING ends load()'s line
         * loop. After a successful load() it stays RUNNING until getPlaylist() sets DONE.
         */
        public volatile State state = State.PENDING;
        /**
         * save() sets it to the time of saving; load() reads it back from the header line.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * Everything after the header line, filled by load() and parsed by getPlaylist(); this is
         * why load() has to come first.
         */
        private String body;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the header; a missing file throws FileNotFoundException. */
        public void load(Context context, String file) throws IOException {
            state = State.RUNNING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(file), StandardCharsets.UTF_8))) {
                // An empty file gives a null first line, and the resulting exception is caught
                // below like a malformed header.
                timestamp = new JSONObject(reader.readLine()).getLong("timestamp");
                StringBuilder text = new StringBuilder();
                String line;
                // If the loop stops early, body holds only the lines read so far.
                while ((line = reader.readLine()) != null && state == State.RUNNING) {
                    text.append(line).append('\n');
                }
                body = text.toString();
            } catch (JSONException | NullPointerException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist header in " + file, e);
            }
        }

        /** The playlist whose header load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(body);
                Playlist p = new Playlist();
                // org.json's put() with a null value removes the key, so save() writes no null
                // field; optString() with a null fallback turns it back into null here.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = folderOf(p.id);
                p.className = json.optString("className", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.link = json.optString("link", null);
                p.copyright = json.optString("copyright", null);
                // A missing mode makes getString() throw JSONException, which becomes an
                // IOException. currentIndex, source and playerState are not saved, so a loaded
                // playlist starts at -1, AUTOMATIC and Stopped.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    p.items.add(new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.Type.valueOf(t.getString("type"))));
                }
                state = State.DONE;
                return p;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist", e);
            }
        }

        public void save(Context context, String file) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("className", playlist.className);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("copyright", playlist.copyright);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("items", tracks);
                // Taken before the file is opened, and written as the first line, so load() can
                // read the time without parsing the rest.
                timestamp = System.currentTimeMillis();
                try (Writer out = new OutputStreamWriter(
                        context.openFileOutput(file, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    out.write(new JSONObject().put("timestamp", timestamp).toString());
                    out.write('\n');
                    out.write(json.toString());
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write the playlist", e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
