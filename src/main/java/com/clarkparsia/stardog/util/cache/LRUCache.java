package com.clarkparsia.stardog.util.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * <p>A simple implementation of the Guava {@link Cache} backed by an access-ordered {@link LinkedHashMap}. {@link #asMap()} is not supported and {@link #stats()} returns null.</p>
 * 
 *
 */
public abstract class LRUCache<K, V> implements Cache<K, V> {
    /**
     * The backing {@link LinkedHashMap}
     */
    private final LinkedHashMap<K, V> map;

    /**
     * Create a new LRUCache
     * 
     * @param initialCapacity the initial capacity for the cache
     */
    public LRUCache(int initialCapacity) {
        // The third argument switches the map to access order, so get and put move an entry to the
        // tail and the eldest entry is the least recently used. 0.75f is the load factor.
        this.map = new LinkedHashMap<K, V>(initialCapacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // The eviction policy comes from the subclass. The map calls it after every put,
                // including each entry of putAll.
                return LRUCache.this.removeEldestEntry(eldest);
            }
        };
    }

    /**
     * Determines if the given entry should be removed from the map.  This is called immediately after an entry has been added to the cache.
     *
     * @param eldest the eldest mapping in the cache
     * @return true if the entry should be removed.
     */
    protected abstract boolean removeEldestEntry(Map.Entry<K, V> eldest);

    /**
     * {@inheritDoc}
     */
    public ConcurrentMap<K, V> asMap() {
        // Callers that need a map view get an exception instead.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void cleanUp() {
        
    }

    /**
     * {@inheritDoc}
     */
    public synchronized V get(K key, Callable<? extends V> valueLoader) throws ExecutionException {
        // A miss calls the loader. A loader exception is wrapped in ExecutionException and nothing
        // is stored for the key.
        V result = map.get(key);

        if (result == null) {
            try {
                result = valueLoader.call();
            }
            catch (Exception e) {
               throw new ExecutionException(e);
            }

            // Storing the loaded value can evict the eldest entry through removeEldestEntry.
            put(key, result);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized ImmutableMap<K, V> getAllPresent(Iterable<?> keys) {
        ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();

        for (Object o : keys) {
            // Each map.get counts as an access, so every key found is moved to most recently used.
            if (map.get(o) != null)
                builder.put((K)o, map.get(o));
        }
        
        return builder.build();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized V getIfPresent(Object key) {
        // Even a read reorders the access-ordered map, so it is synchronized like the writers.
        return map.get(key);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void invalidate(Object key) {
        map.remove(key);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void invalidateAll() {
        map.clear();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void invalidateAll(Iterable<?> keys) {
        for (Object key : keys) {
            invalidate(key);
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> aEntry : m.entrySet()) {
            put(aEntry.getKey(), aEntry.getValue());
        }
    }

    /**
     * {@inheritDoc}
     */
    public CacheStats stats() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized long size() {
        return map.size();
    }
}
