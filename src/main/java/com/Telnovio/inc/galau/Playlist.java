package com.Telnovio.inc.galau;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

// A player's playlist: what it is, and its tracks in playing order.
class Playlist {
    String id;
    String name;
    String description;
    String artwork;
    String author;
    String extras;
    String category;
    List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    // Reads a playlist from, or writes it to, a file of the app's files dir (as JSON).
    static class PlaylistLoader {

        enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        volatile LoaderState state = LoaderState.IDLE;
        long lastModified;
        private final Playlist playlist;
        private String text;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Reads the file; a missing file throws FileNotFoundException and leaves the loader as it was.
        void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            InputStream in = new FileInputStream(file);
            if (!moveTo(LoaderState.LOADING)) {
                in.close();
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                lastModified = file.lastModified();
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } finally {
                in.close();
            }
            moveTo(LoaderState.LOADED);
        }

        // The playlist of the file read by load.
        Playlist parse(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.author = json.optString("author", null);
                result.extras = json.optString("extras", null);
                result.category = json.optString("category", null);
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    result.tracks.add(new AudioItem(item.optString("path", null), item.optString("title", null),
                        item.optString("description", null), item.optString("trackType", null)));
                }
                return result;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        // Writes the playlist to the file.
        void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.SAVING);
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            moveTo(LoaderState.SAVED);
        }

        private JSONObject toJson() throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                    .put("artwork", playlist.artwork).put("author", playlist.author)
                    .put("extras", playlist.extras).put("category", playlist.category);
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("path", track.path).put("title", track.title)
                        .put("description", track.description).put("trackType", track.trackType));
                }
                return json.put("tracks", items);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        // Moves to the next state unless the loader was cancelled (a cancel set from another thread sticks).
        private boolean moveTo(LoaderState next) {
            LoaderState current;
            do {
                current = state;
                if (current == LoaderState.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }
    }

    // Builds a new playlist from a playlist's fields and tracks, with more tracks added at the end.
    static class PlaylistExpander {
        String id;
        String name;
        String description;
        String artwork;
        String author;
        String extras;
        String category;
        List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // Adds one track for each file, with the title, description and track type of the same index.
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            List<AudioItem> added = new ArrayList<>(tracks);
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                added.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            tracks = added;
            running = false;
            return this;
        }

        // The expanded playlist, or null once cancelled.
        Playlist build() {
            started = false;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.extras = extras;
            playlist.category = category;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        // Tracks were added and the playlist is not built yet.
        boolean isStarted() {
            return started;
        }

        // Tracks are being added.
        boolean isRunning() {
            return running;
        }
    }
}
