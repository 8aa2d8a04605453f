/*
 * Holds the fields of a playlist and its tracks, which PlaylistStore writes and reads with Java
 * serialization; the tracks list is kept as given, not copied.
 */
package com.teldelor.RaiApp;

import java.io.Serializable;
import java.util.List;

public class Playlist implements Serializable {
    /**
     * Changing this value makes earlier saved files fail to deserialize, which PlaylistStore.load
     * reports as FAILED.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String category;
    private final String description;
    private final String image;
    private final List<Track> tracks;

    public Playlist(String id, String name, String category, String description, String image, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.description = description;
        this.image = image;
        this.tracks = tracks;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
