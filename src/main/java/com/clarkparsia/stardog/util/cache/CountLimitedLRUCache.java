package com.clarkparsia.stardog.util.cache;

import java.util.Map;

/**
 * <p>An LRUCache which removes the eldest entry when the size of the map increases beyond a certain maximum.</p>
 * 
 *
 */
public class CountLimitedLRUCache<K, V> extends LRUCache<K, V> {
    /**
     * The max # of items in the cache, if it becomes larger than this, the eldest entry will be removed.
     */
    private final int maxCount;

    /**
     * Create a new CountLimitedLRUCache
     * 
     * @param initialCapacity the initial capacity for the cache
     * @param maxCount the max # of items in the cache
     */
    public CountLimitedLRUCache(int initialCapacity, int maxCount) {
        super(initialCapacity);
        this.maxCount = maxCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // LinkedHashMap calls this after each insertion, so the size already counts the new entry.
        // With maxCount 3, the fourth distinct put evicts the least recently used entry.
        return super.size() > this.maxCount;
    }

    /**
     * @return the maximum # of items in the cache
     */
    public int getMaxCount() {
        return maxCount;
    }
}
