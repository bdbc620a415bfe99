package com.clarkparsia.stardog.index.disk;

/**
 * The ArrayKeys iterator reuses one cursor for every element, so copy key and page before
 * advancing.
 */
public class KeysCursor<K> {

    public K key;

    /**
     * The page for {@link #key}.
     */
    public long page;
}
