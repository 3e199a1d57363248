/*
 * An ordered list of AudioItems with a current index and play modes; next() and previous() move
 * the index by Trigger and RepeatMode. The nested classes make playlists: Builder from the app's
 * arrays, and Expander on a worker thread with a cancellable state. Serializer goes to and from
 * JSON in the app's private files, and Playlist(Serializer, Context) copies its result. The
 * no-argument constructor is private, so outside code gets playlists only through these.
 */
package com.mivorio.dev230101.app214458;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sounds of a soundboard with the current track and the play modes. Assets are opened as
 * folder + "/" + uri, or uri alone when the folder is empty.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum Ordering {
        MANUAL
    }

    /**
     * Why the playlist steps: the user asked for it, or the current track ended.
     */
    public enum Trigger {
        MANUAL,
        TRACK_END
    }

    /**
     * Public and replaceable; replacing or shrinking it does not reset currentIndex, so
     * getCurrentItem can then return null until the index is set again.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public String id;
    public String title;
    public String description;
    public String sourceUrl;
    public String folder = "";
    public int version;
    public Ordering ordering = Ordering.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String settings;
    public int flags;
    public String style;
    public String metadata;
    /**
     * The service's shuffle order, carried along so a shuffled run keeps its sequence.
     */
    public int[] shuffleOrder;

    /**
     * Holds -1 or an index that was valid when setCurrentIndex, next or previous last set it; it
     * stays -1 until one of them is called.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that serializer loaded; empty if it loaded none.
     */
    public Playlist(Serializer serializer, Context context) {
        final Playlist loaded = serializer.playlist;
        // Without a loaded playlist every field keeps its default: no items, folder "", MANUAL,
        // SEQUENTIAL and OFF. currentIndex is never copied, so no track is current, and
        // shuffleOrder stays null.
        if (loaded != null) {
            // The list is copied, so adding or removing items here leaves the serializer's
            // playlist alone; the AudioItems themselves are shared.
            items = new ArrayList<AudioItem>(loaded.items);
            id = loaded.id;
            title = loaded.title;
            description = loaded.description;
            sourceUrl = loaded.sourceUrl;
            folder = loaded.folder;
            version = loaded.version;
            ordering = loaded.ordering;
            shuffleMode = loaded.shuffleMode;
            repeatMode = loaded.repeatMode;
            settings = loaded.settings;
            flags = loaded.flags;
            style = loaded.style;
            metadata = loaded.metadata;
        }
    }

    public static boolean isExpandable(Context context) {
        // Read from a boolean resource, so it can differ by resource configuration.
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /**
     * Playlist keeps Object's identity equals; callers compare the fields themselves.
     */
    public static boolean overridesEquals() {
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null when index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no track current.
     */
    public void setCurrentIndex(int index) {
        // With three items, setCurrentIndex(5) or setCurrentIndex(-3) leaves currentIndex at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test makes isCurrentIndex(-1) false when no track is current.
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two playlists are the same when their ids are; their contents may differ in version.
     */
    public boolean isSamePlaylist(Playlist other) {
        // ObjectUtil.equals makes two playlists with null ids count as the same.
        return other != null && ObjectUtil.equals(id, other.id);
    }

    /**
     * A MANUAL step always moves on and wraps after the last track. At TRACK_END the repeat mode
     * rules: ONE_TRACK stays, ALL_TRACKS wraps, OFF ends after the last track.
     *
     * @return the new current index, -1 when the playlist has ended
     */
    public int next(Trigger trigger) {
        // With three items at index 2, MANUAL gives 0, and TRACK_END gives 0 under ALL_TRACKS, 2
        // under ONE_TRACK and -1 under OFF. From -1 the first step gives 0, except TRACK_END under
        // ONE_TRACK, which stays at -1.
        final int size = items.size();
        // An empty playlist always ends, whatever the trigger.
        if (size == 0) {
            currentIndex = -1;
        } else if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK) {
            // the same track plays again
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (trigger == Trigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
        return currentIndex;
    }

    /**
     * Always moves back, wrapping from the first (or no) track to the last.
     *
     * @return the new current index, -1 for an empty playlist
     */
    public int previous() {
        // With three items, 2 goes to 1, and both 0 and -1 go to 2; with none, size - 1 gives -1.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return currentIndex;
    }

    /**
     * Makes one item per file. Titles, descriptions and types are matched by position; a
     * missing or unknown type throws IllegalArgumentException.
     */
    static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        final List<AudioItem> list = new ArrayList<AudioItem>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // at() gives null past the end of a shorter array, so with three files and two
                // titles the third item has a null title. A short types array passes null to
                // Type.parse.
                list.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i))));
            }
        }
        return list;
    }

    private static String at(String[] array, int index) {
        // A null array gives null for every index.
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Builds a playlist from the app's own data. The name becomes the playlist's id.
     */
    public static class Builder {

        public enum Source {
            ARRAY_RESOURCES
        }

        public String name;
        /**
         * Where the tracks given to setTracks come from.
         */
        public Source source;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The class name of the activity that shows the playlist.
         */
        public String ownerClassName;

        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set earlier instead of appending.
            tracks = makeItems(files, titles, descriptions, types);
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            // The title is left null and the folder stays "".
            playlist.id = name;
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Each build gets its own list, so editing one built playlist's items changes neither
            // the builder nor other built playlists.
            playlist.items = new ArrayList<AudioItem>(tracks);
            return playlist;
        }
    }

    /**
     * Fills a playlist with tracks on Audio20789_PlaylistManager's worker thread, while the main
     * thread may cancel it.
     */
    public static class Expander {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        public String settings;
        public int flags;
        public String style;
        public String metadata;
        /**
         * Volatile because cancel() is called on the main thread while addTracks and build run on
         * the worker thread.
         */
        public volatile State state = State.PENDING;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * A track with a missing or unknown type fails the expansion.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once FAILED, CANCELLED or FINISHED, further calls add nothing.
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.RUNNING;
                try {
                    // makeItems builds the whole batch first, so a batch with a bad type adds none
                    // of its tracks.
                    tracks.addAll(makeItems(files, titles, descriptions, types));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // Tracks from earlier batches stay, but build now returns null.
                    state = State.FAILED;
                }
            }
            return this;
        }

        /**
         * @return the expanded playlist, or null when cancelled or failed
         */
        public Playlist build() {
            if (state == State.CANCELLED || state == State.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.settings = settings;
            playlist.flags = flags;
            playlist.style = style;
            playlist.metadata = metadata;
            // sourceUrl is not set here and folder stays "".
            playlist.items = new ArrayList<AudioItem>(tracks);
            // FINISHED does not stop a second build; it only makes further addTracks calls add
            // nothing.
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            // Later addTracks calls add nothing and build returns null.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory, or loads one from there. The file
     * holds the time it was saved, so a loader can tell a stale playlist.
     */
    public static class Serializer {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        /**
         * Another thread may set CANCELLED while a load runs.
         */
        public volatile State state = State.PENDING;
        /**
         * Millis when the playlist was saved.
         */
        public long timestamp;

        /**
         * Given by the constructor for save, or replaced by load; null for a new Serializer until
         * a load succeeds.
         */
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Writes nothing and throws InterruptedIOException when cancelled before it starts.
         */
        public void save(Context context, String name) throws IOException {
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + name + " was cancelled");
            }
            state = State.RUNNING;
            // One time value goes into the file and, after a successful write, into timestamp, so
            // the two agree.
            final long now = System.currentTimeMillis();
            final byte[] data;
            try {
                data = toJson(playlist, now).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + name, e);
            }
            // MODE_PRIVATE replaces an existing file of that name in the app's files directory.
            final FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                // Closed on every path; the state becomes FINISHED only after both write and close
                // succeed.
                out.close();
            }
            timestamp = now;
            state = State.FINISHED;
        }

        /**
         * Reads the playlist for Playlist(Serializer, Context). When cancelled it returns early
         * and keeps state CANCELLED.
         *
         * @throws java.io.FileNotFoundException when no playlist was saved under name
         * @throws IOException when the file cannot be read or is no playlist
         */
        public void load(Context context, String name) throws IOException {
            // Returns without touching state or playlist.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            final String text;
            try {
                final FileInputStream in = context.openFileInput(name);
                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    // Decoding the whole byte array at once keeps a multi-byte UTF-8 character
                    // intact even when it spans two 8192-byte reads.
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancel that came during the read skips parsing; the previous playlist and
            // timestamp stay.
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                // A file without "timestamp" fails here and is reported as not a playlist.
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + name, e);
            }
            // A cancel during parsing leaves state CANCELLED even though playlist and timestamp
            // were already replaced, so callers check isCancelled before using them.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            final JSONObject json = new JSONObject();
            // shuffleOrder and the current index are not written, so neither survives a save and
            // load.
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("sourceUrl", p.sourceUrl);
            json.put("folder", p.folder);
            json.put("version", p.version);
            // Enums are stored by name() and read with valueOf, so renaming a constant makes older
            // files fail to load.
            json.put("ordering", p.ordering.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("settings", p.settings);
            json.put("flags", p.flags);
            json.put("style", p.style);
            json.put("metadata", p.metadata);
            final JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                final JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                // The type is stored as its key and read back through AudioItem.Type.parse.
                o.put("type", item.type.key);
                array.put(o);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.description = string(json, "description");
            p.sourceUrl = string(json, "sourceUrl");
            p.folder = string(json, "folder");
            // version and flags are read with getInt, so a file missing either one fails to load,
            // unlike the string fields.
            p.version = json.getInt("version");
            p.ordering = Ordering.valueOf(json.getString("ordering"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.settings = string(json, "settings");
            p.flags = json.getInt("flags");
            p.style = string(json, "style");
            p.metadata = string(json, "metadata");
            final JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioItem.Type.parse(o.getString("type")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                p.items.add(item);
            }
            return p;
        }

        /**
         * JSON leaves out null values, so a missing key reads as null.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            // An explicit JSON null also reads as null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
