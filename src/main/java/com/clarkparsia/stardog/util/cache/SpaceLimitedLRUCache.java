package com.clarkparsia.stardog.util.cache;

import com.clarkparsia.stardog.util.SizeFunction;

import java.util.Map;

/**
 * <p>An LRUCache which removes the eldest entry when the current space the cache uses increases beyond a certain maximum.</p>
 * 
 *
 */
public class SpaceLimitedLRUCache<K, V> extends LRUCache<K, V> {
    /**
     * Size in bytes that the cache might occupy.  When current space exceeds this, the eldest item is removed
     */
    private final long maxSpace;

    /**
     * Current number of bytes that the cache is occupying.
     */
    private long currentSpace;

    /**
     * The {@link SizeFunction} for the keys
     */
    private final SizeFunction<K> keySizeFunction;
    /**
     * The {@link SizeFunction} for the values
     */
    private final SizeFunction<V> valueSizeFunction;

    /**
     * Create a new SpaceLimitedLRUCache
     * 
     * @param initialCapacity the initial capacity of the cache
     * @param maxSpace the max amount of space, in bytes, that the cache should be allowed to occupy
     * @param keySizeFunction a {@link SizeFunction} for the keys
     * @param valueSizeFunction a {@link SizeFunction} for the values
     */
    public SpaceLimitedLRUCache(int initialCapacity, long maxSpace, SizeFunction<K> keySizeFunction, SizeFunction<V> valueSizeFunction) {
        super(initialCapacity);
        this.maxSpace = maxSpace;
        // An empty cache starts at zero bytes.
        this.currentSpace = 0;
        this.keySizeFunction = keySizeFunction;
        this.valueSizeFunction = valueSizeFunction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void put(K key, V value) {
        V old = getIfPresent(key);
        if (old != null) {
            currentSpace -= entrySize(key, old);
        }
        currentSpace += entrySize(key, value);
        super.put(key, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void invalidate(Object key) {
        V old = getIfPresent(key);
        if (old != null) {
            currentSpace -= entrySize((K) key, old);
        }
        super.invalidate(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void invalidateAll() {
        currentSpace = 0;
        super.invalidateAll();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // This runs after each insertion. At most the one eldest entry is removed per insertion.
        boolean remove = getCurrentSpace() > getMaxSpace();

        if (remove) {
            // The dropped entry's size is subtracted so the running total matches what remains in
            // the map.
            currentSpace -= entrySize(eldest.getKey(), eldest.getValue());
        }

        return remove;
    }

    /**
     * Return the size in memory that the given key/value mapping uses.
     * 
     * @param k the key
     * @param v the key's value
     * @return the size the that mapping uses, in bytes
     */
    private int entrySize(K k, V v) {
        // A fixed 64 bytes is added per mapping. For example, a 16-byte key with a 100-byte value
        // counts as 180 bytes.
        return keySizeFunction.sizeOf(k) + valueSizeFunction.sizeOf(v) + 64;
    }

    /**
     * @return the maximum space the cache should be allowed to occupy
     */
    public long getMaxSpace() {
        return maxSpace;
    }

    /**
     * @return the current amount of space the cache occupies
     */
    public long getCurrentSpace() {
        return currentSpace;
    }
}
