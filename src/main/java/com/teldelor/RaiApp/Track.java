package com.teldelor.RaiApp;

import java.io.Serializable;

/**
 * One track of a playlist: an entry of the four playlist arrays.
 */
public class Track implements Serializable {
    private static final long serialVersionUID = 1L;

    final String file;
    final String title;
    final String description;
    final String type;

    public Track(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
