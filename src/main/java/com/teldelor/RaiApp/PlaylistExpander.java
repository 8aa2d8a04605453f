/*
 * Collects the playlist fields with chained setters; expand() then copies the base tracks and
 * appends one Track per index of the parallel files, titles, descriptions and trackTypes arrays.
 * The state field lets another thread call cancel() while expand() runs. The loop checks it before
 * each track, and a cancelled expansion returns null instead of a partial playlist.
 */
package com.teldelor.RaiApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new playlist from an id, a name, the set fields and tracks, and one track for each
 * index of the four entry arrays.
 */
public class PlaylistExpander {

    private final String id;
    private final String name;
    private String category;
    private String description;
    private String image;
    private List<Track> tracks = new ArrayList<Track>();
    private String[] files, titles, descriptions, trackTypes;

    /**
     * Volatile so a cancel() from another thread is seen by the running loop.
     */
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    PlaylistExpander setTracks(List<Track> tracks) {
        this.tracks = tracks;
        return this;
    }

    PlaylistExpander setCategory(String category) {
        this.category = category;
        return this;
    }

    PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistExpander setImage(String image) {
        this.image = image;
        return this;
    }

    PlaylistExpander setEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        return this;
    }

    /**
     * Returns null when cancelled or when the four arrays differ in length.
     */
    Playlist expand() {
        if (state == TaskState.CANCELLED) return null;
        state = TaskState.RUNNING;
        // Example: three files with only two titles ends here as FAILED.
        if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
            state = TaskState.FAILED;
            return null;
        }
        // Copying keeps the list passed to setTracks unchanged; with two base tracks and three
        // entries the result has five, base tracks first.
        List<Track> expanded = new ArrayList<Track>(tracks);
        for (int i = 0; i < files.length && state != TaskState.CANCELLED; i++) {
            expanded.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
        }
        // A cancel that lands after the last track still discards the result.
        if (state == TaskState.CANCELLED) return null;
        state = TaskState.FINISHED;
        return new Playlist(id, name, category, description, image, expanded);
    }

    void cancel() {
        state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
