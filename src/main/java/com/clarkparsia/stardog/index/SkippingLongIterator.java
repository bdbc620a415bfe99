package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.disk.LongIterator;

/**
 * Extension of {@link LongIterator} with skipping capability.
 */
interface SkippingLongIterator extends LongIterator {
    /**
     * Package-private LongIterator that can also seek to a key.
     */
    long seek(long key);
}
