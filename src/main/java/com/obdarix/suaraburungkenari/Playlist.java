/*
 * Playlist holds an id, a name, metadata and tracks. PlaylistLoader works in two steps: load()
 * reads a file into a JSON object and its timestamp, then getPlaylist() builds a Playlist from
 * that object, so it needs a load that got past parsing. save() writes the playlist given to the
 * loader's constructor. Both nested classes keep a volatile state that another thread may set to
 * CANCELLED, and they check it only at fixed points: once per buffer read, or once per track.
 */
package com.obdarix.suaraburungkenari;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistLoader reads and writes it as a JSON file in the app's files
 * folder; PlaylistExpander builds one from a base playlist and four string arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description;
    public String author;
    public String source;
    public String artwork;
    /**
     * The reference is final, but the list itself is filled after construction by getPlaylist and
     * expand.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a saved playlist, or saves one. The managers set state to CANCELLED from the main
     * thread; load() checks it while it reads.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by load() and read by getPlaylist(); null until a load gets past parsing.
         */
        private JSONObject json;

        /**
         * A loader made this way can only load, because save() reads the playlist, which is null
         * here.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A file that is not a saved
         * playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                char[] buffer = new char[4096];
                for (int count; (count = reader.read(buffer)) > 0; ) {
                    // A cancel stops the read at the next 4096-character buffer and returns with
                    // the state still CANCELLED and json unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a timestamp throws JSONException here and ends FAILED.
                timestamp = json.getLong("timestamp");
                // Moves to LOADED only from LOADING, so a cancel that lands while the text is
                // being parsed is not overwritten.
                if (state == LoadState.LOADING) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // id and tracks must be present, or the JSONException becomes an IOException;
                // every other field falls back to null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.source = json.optString("source", null);
                loaded.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("path"), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject saved = new JSONObject();
                saved.put("timestamp", System.currentTimeMillis());
                saved.put("id", playlist.id);
                saved.put("name", playlist.name);
                // Android's JSONObject.put with a null value leaves the key out, and
                // optString(key, null) reads a missing key back as null, so null fields survive
                // the round trip.
                saved.put("description", playlist.description);
                saved.put("author", playlist.author);
                saved.put("source", playlist.source);
                saved.put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                saved.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // SAVED is set only after the bytes are written and the stream is closed.
                state = LoadState.SAVED;
            } catch (JSONException e) {
                // A JSONException here ends FAILED and is rethrown as IOException, so callers
                // handle one exception type.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist with the base playlist's id, name and metadata, and one track per entry of
     * the files array. cancel() may come from another thread; expand() checks it per track.
     */
    public static class PlaylistExpander {
        private enum ExpandState { PENDING, STARTED, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile because cancel() may run on a different thread from expand().
         */
        private volatile ExpandState state = ExpandState.PENDING;
        private final Playlist playlist;
        public String description;
        public String author;
        public String source;
        public String artwork;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expand() starts leaves the playlist empty and build() returning
            // null.
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.STARTED;
            playlist.description = description;
            playlist.author = author;
            playlist.source = source;
            playlist.artwork = artwork;
            state = ExpandState.RUNNING;
            // The files array sets the track count, and at() pads the shorter arrays: three files
            // and two titles give the third track an empty title.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                playlist.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // Only a run that stayed RUNNING ends FINISHED, so a cancel after the last track check
            // still makes build() return null.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        /**
         * Returns an empty string when the index is past the end of the array.
         */
        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * Returns null unless expand() ran to the end.
         */
        public Playlist build() {
            return state == ExpandState.FINISHED ? playlist : null;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public boolean isStarted() {
            return state == ExpandState.STARTED;
        }

        public boolean isRunning() {
            return state == ExpandState.RUNNING;
        }
    }
}
