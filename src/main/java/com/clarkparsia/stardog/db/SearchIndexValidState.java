package com.clarkparsia.stardog.db;

/**
 * Reindex jobs keep looping until the state reaches CLEAN, so either dirty state keeps them
 * running.
 */
public enum SearchIndexValidState {
    /**
     * The search index is up to date and clean
     */
    CLEAN,
    /**
     * The search index is in need of updating, but this can wait
     */
    DIRTY,
    /**
     * The search index is in need of update and this update should be done asap
     */
    REALLY_DIRTY
}
