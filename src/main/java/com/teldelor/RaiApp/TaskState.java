package com.teldelor.RaiApp;

/**
 * The state of a PlaylistStore or a PlaylistExpander.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
