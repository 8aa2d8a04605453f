package com.teldelor.RaiApp;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Loads a playlist from, or saves it to, a private file of the app: the time it was saved,
 * then the playlist. A state set to CANCELLED from another thread ends a load as cancelled.
 */
public class PlaylistStore {

    volatile TaskState state = TaskState.PENDING;

    // the time the loaded playlist was saved
    long timestamp;

    private Playlist playlist;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException for a missing file; content it cannot read ends FAILED.
     */
    void load(Context context, String filename) throws IOException {
        if (state == TaskState.CANCELLED) return;
        state = TaskState.RUNNING;
        try (InputStream file = context.openFileInput(filename)) {
            try {
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(file));
                long savedAt = in.readLong();
                Playlist loaded = (Playlist) in.readObject();
                if (state != TaskState.CANCELLED) {
                    timestamp = savedAt;
                    playlist = loaded;
                    state = TaskState.FINISHED;
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                state = TaskState.FAILED;
            }
        }
    }

    void save(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeLong(System.currentTimeMillis());
            out.writeObject(playlist);
            state = TaskState.FINISHED;
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
    }

    Playlist getPlaylist(Context context) {
        return playlist;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean hasFailed() {
        return state == TaskState.FAILED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
