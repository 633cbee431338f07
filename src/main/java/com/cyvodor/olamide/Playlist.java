/*
 * Holds an ordered list of audio items and a cursor, currentTrack, that next, previous and step
 * move in list order or through a shuffled permutation, honouring the repeat mode. shuffleOrder is
 * built lazily, and step rebuilds it whenever its size no longer matches the items. Loader writes
 * a playlist as one JSON object and reads it back, and either step can be stopped by a cancel from
 * another thread. Builder makes a playlist from parallel resource arrays. PlaylistBuilder wraps
 * items the caller already holds.
 */
package com.cyvodor.olamide;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a cursor (currentTrack), the shuffle and repeat modes that
 * move it, and the folder its asset tracks live in.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long createdAt;
    /**
     * -1 means no track; getCurrentIndex also treats any out-of-range value as -1.
     */
    public int currentTrack = -1;
    public int trackPosition;
    public int playMode;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 that holds item indices; it stays null until shuffle() runs.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * COMPLETED is a track that played to its end; only then does ONE_TRACK replay it.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistOrigin { AUTOMATIC, USER }

    Playlist() {
    }

    /**
     * Takes the playlist a Loader has read.
     */
    Playlist(Loader loader, Context context) {
        this();
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        origin = loaded.origin;
        folder = loaded.folder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        createdAt = loaded.createdAt;
        currentTrack = loaded.currentTrack;
        trackPosition = loaded.trackPosition;
        playMode = loaded.playMode;
        // The loaded list itself is taken over, not a copy. shuffleOrder is not carried across, so
        // the first shuffled step builds a new one.
        items = loaded.items;
    }

    /**
     * Playlists are saved to the app's files, so one can be loaded, refreshed and saved whenever
     * that folder exists.
     */
    static boolean isExpandable(Context context) {
        return context.getFilesDir() != null;
    }

    /**
     * Called before a loaded playlist is merged with the one the service holds; playlists keep
     * no state that must be reset for that.
     */
    static void prepareMerge() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        // With 3 items, only 0, 1 and 2 are valid; an empty or null list has none.
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        // With currentTrack 5 and 3 items, this returns -1.
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == getCurrentIndex();
    }

    public boolean isSameAs(Playlist other) {
        // Ids and names are compared null-safely, so two unnamed playlists with null ids match.
        return other != null && EqualsUtils.equal(id, other.id) && EqualsUtils.equal(name, other.name);
    }

    /**
     * A new random order of all indices.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        // Any earlier order is thrown away.
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves the cursor to the following track in play order. A track that completed under
     * ONE_TRACK plays again; past the end ALL_TRACKS wraps and the other modes return -1, leaving
     * the cursor where it was.
     */
    public int next(AdvanceReason reason) {
        // A MANUAL advance under ONE_TRACK moves on like any other mode.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentTrack)) {
            return currentTrack;
        }
        return step(1);
    }

    /**
     * Moves the cursor to the track before in play order, wrapping only under ALL_TRACKS.
     */
    public int previous() {
        return step(-1);
    }

    /**
     * Sequential with 3 items and currentTrack 2: forward gives position 3, which returns -1 under
     * OFF or ONE_TRACK and becomes (3+3)%3 = 0 under ALL_TRACKS. Backward from 0 gives (-1+3)%3 =
     * 2. Adding size keeps the result non-negative, because Java's % keeps the sign of the left
     * operand.
     */
    private int step(int direction) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // An item count that has changed forces a new random order, so the old shuffled sequence
        // is lost.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size)) {
            shuffle();
        }
        // In shuffle mode, position counts within shuffleOrder, not within items.
        int position = shuffled ? shuffleOrder.indexOf(getCurrentIndex()) : getCurrentIndex();
        if (position == -1) {
            // With no current track, forward starts at the first position and backward at the
            // last, whatever the repeat mode.
            position = direction > 0 ? 0 : size - 1;
        } else {
            position += direction;
            if (position < 0 || position >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                position = (position + size) % size;
            }
        }
        // Maps the position back to an item index, so currentTrack always refers to items.
        currentTrack = shuffled ? shuffleOrder.get(position) : position;
        return currentTrack;
    }

    /**
     * Reads and writes a playlist as JSON. load reads a file of the app's files dir and throws
     * FileNotFoundException when there is none; timestamp is the playlist's creation time.
     */
    static class Loader {
        enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by the loops in load.
         */
        volatile State state;
        long timestamp;
        Playlist playlist;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
            // write saves this value under "timestamp", and load reads it back into createdAt.
            timestamp = playlist.createdAt;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Stops copying as soon as the state becomes CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                loaded.name = json.getString("name");
                // Missing keys give null here. org.json drops a key whose put value is null, so a
                // null title or folder survives a write and load as null.
                loaded.title = json.optString("title", null);
                // valueOf throws IllegalArgumentException for an unknown name; the catch below
                // turns it into FAILED and an IOException.
                loaded.origin = PlaylistOrigin.valueOf(json.getString("origin"));
                loaded.folder = json.optString("folder", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.createdAt = json.getLong("timestamp");
                loaded.currentTrack = json.getInt("currentTrack");
                loaded.trackPosition = json.getInt("trackPosition");
                loaded.playMode = json.getInt("playMode");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = item.getString("uri");
                    // optString without a default yields an empty string, so a field that was null
                    // when written loads back as "".
                    builder.title = item.optString("title");
                    builder.description = item.optString("description");
                    builder.artist = item.optString("artist");
                    builder.album = item.optString("album");
                    builder.year = item.optString("year");
                    builder.type = AudioItem.Type.valueOf(item.getString("type"));
                    loaded.items.add(builder.build());
                }
                // A cancelled load keeps the previous playlist and timestamp and leaves the state
                // at CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                    timestamp = loaded.createdAt;
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * Writes the JSON as UTF-8 bytes with no length prefix. shuffleOrder and playerState are
         * not included, and the state field is not changed.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("origin", playlist.origin.name());
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Uses the loader's timestamp rather than playlist.createdAt; the constructor sets
                // them equal.
                json.put("timestamp", timestamp);
                json.put("currentTrack", playlist.currentTrack);
                json.put("trackPosition", playlist.trackPosition);
                json.put("playMode", playlist.playMode);
                JSONArray array = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    array.put(item);
                }
                json.put("items", array);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with the given id and name from the four track resource arrays;
     * cancel() may be called from another thread while addTracks runs.
     */
    static class Builder {
        enum State { STARTED, BUILDING, DONE, CANCELLED }

        /**
         * Volatile, because cancel() may run on another thread while addTracks loops.
         */
        volatile State state = State.STARTED;
        String title;
        int currentTrack = -1;
        int trackPosition;
        int playMode;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Arrays of unequal length add nothing; every type must be an AudioItem.Type name.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.STARTED) {
                // A cancelled builder keeps CANCELLED; only STARTED moves to BUILDING.
                state = State.BUILDING;
            }
            // With 3 files and 2 titles, nothing is added and the builder is still returned for
            // chaining.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException out of addTracks, and
                    // the items added before it stay in the builder.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            // The asset folder is the playlist's name.
            playlist.folder = name;
            playlist.createdAt = System.currentTimeMillis();
            playlist.currentTrack = currentTrack;
            playlist.trackPosition = trackPosition;
            playlist.playMode = playMode;
            // A copy, so tracks added to the builder after build() do not change the built
            // playlist.
            playlist.items = new ArrayList<>(items);
            state = State.DONE;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist from items the caller supplies; its id is made of the owner's class name
     * and the playlist name, so the same screen builds the same playlist again.
     */
    static class PlaylistBuilder {
        enum BuildState { STARTED, CANCELLED, FINISHED }

        BuildState state = BuildState.STARTED;
        String name;
        PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        List<AudioItem> items;
        long timestamp = System.currentTimeMillis();

        PlaylistBuilder(Context context) {
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // ownerClassName "Audio" with name "Rock" gives the id "Audio/Rock".
            playlist.id = ownerClassName + "/" + name;
            playlist.name = name;
            playlist.folder = name;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.createdAt = timestamp;
            if (items != null) {
                // The caller's list is used as is, not copied. With null items the playlist keeps
                // its own empty list.
                playlist.items = items;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Builds the permutation now, so the first shuffled step does not have to.
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
