package com.clarkparsia.stardog.db;

/**
 * Events fired on the search index state; the online job fires EXECUTE before every reindex pass.
 */
enum SearchIndexStateEvent {
    /**
     * An event indicating that the reindex job should be scheduled but not run immediately
     */
    SCHEDULE,
    /**
     * An event indicating that the reindex job should be scheduled and run immediately
     */
    EXECUTE
}
