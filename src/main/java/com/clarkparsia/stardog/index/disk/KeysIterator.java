package com.clarkparsia.stardog.index.disk;

import java.util.Iterator;

/**
 * Cursors come in key order, and skipping only ever moves forward.
 */
public interface KeysIterator<T> extends Iterator<KeysCursor<T>> {

    /**
     * Advance the iterator until the current key corresponds to the page
     * containing the {@code key}. The iterator is not moved if the
     * {@code key} does not come after the current key.
     * 
     * @param key
     * @return {@code true} if there is a next cursor
     */
    public boolean skipToPageContaining(T key);

}
