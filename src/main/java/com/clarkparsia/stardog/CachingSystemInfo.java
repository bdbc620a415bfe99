package com.clarkparsia.stardog;

import com.clarkparsia.common.collect.Maps2;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoaderFactory;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.security.ResourceManager;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Implementation of SystemInfo which caches the indices that have been accessed.  Implementations are encouraged to
 * wrap the Index# instances returned by this implementation with something like <a href="http://ehcache.org/">eHcache</a>
 * </p>
 * <p>
 * At creation time, the metadata information provided is not the metadata for the Index#.getOptions(), but rather
 * information necessary to bring that Index# online.
 * </p>
 * 
 */
abstract class CachingSystemInfo extends AbstractSystemInfo {

    /**
     * Keyed by index name, with at most one LazyIndex per name. This is a plain HashMap with no
     * locking in this class.
     */
    private Map<String, LazyIndex> entries = Maps.newHashMap();

    @Inject
    CachingSystemInfo(final IndexBulkLoaderFactory theLdrFactory,
                      final IndexIO theIO,
                      final ResourceManager theResourceMgr) {
        super(theLdrFactory, theIO, theResourceMgr);
    }

    @Override
    void storeIndex(final IndexInfo theInfo, final Index theIndex) {
        // Replaces any entry with the same name and wraps the supplied Index instance along with
        // its info.
        entries.put(theInfo.getName(), new LazyIndex(theInfo, theIndex));
    }

    @Override
    protected void _close() throws StardogException {
        // Only forgets the entries. Unlike _delete, no index is closed here.
        entries.clear();
    }

    @Override
    protected void _add(final IndexInfo theInfo) throws StardogException {
        // Re-adding a known name swaps in the new info. An index that is already loaded is carried
        // over instead of being opened again.
        if (entries.containsKey(theInfo.getName())) {
            LazyIndex aIdx = entries.get(theInfo.getName());

            if (aIdx.isLoaded()) {
                // the index is loaded, so keep the loaded instance with the new info
                entries.put(theInfo.getName(), new LazyIndex(theInfo, aIdx.get()));
            }
            else {
                // index is not loaded, so only update its info
                entries.put(theInfo.getName(), new LazyIndex(theInfo));
            }
        }
        else {
            entries.put(theInfo.getName(), new LazyIndex(theInfo));
        }
    }

    @Override
    protected boolean _delete(final String theIndex) throws StardogException {
        // The entry is removed before it is closed, so the name is gone from the map even if
        // closeIndex throws.
        LazyIndex aIdx = entries.remove(theIndex);

        if (aIdx != null) {
            aIdx.closeIndex();
        }

        // True only when an entry existed under that name.
        return aIdx != null;
    }

    @Override
    protected IndexInfo _getInfo(final String theIndex) throws StardogException {
        // Returns null for an unknown name rather than throwing.
        return entries.containsKey(theIndex) ? entries.get(theIndex).getIndexInfo() : null;
    }

    @Override
    protected Collection<String> _list() throws StardogException {
        // Returns a copy of the keys, so changes to the returned list never touch the map.
        return Lists.newArrayList(entries.keySet());
    }

    @Override
    protected Index _get(final String theIndex) throws StardogException {
        // Returns null for an unknown name.
        return entries.containsKey(theIndex) ? entries.get(theIndex).get() : null;
     }

    /**
     * Load the IndexInfo# for persistent indices.
     *
     * @return the index infos
     * @throws StardogException
     */
    protected abstract Iterable<IndexInfo> loadInfos() throws StardogException;

    @Override
    protected void _read() throws StardogException {
        // Keys are collected first and removed afterwards, because removing during iteration of
        // keySet would throw ConcurrentModificationException.
        Set<String> aKeysToRemove = Sets.newHashSet();

        for (String aKey : entries.keySet()) {
            if (entries.get(aKey).getIndexInfo().isPersist()) {
                aKeysToRemove.add(aKey);
            }
        }

        Maps2.removeKeys(entries, aKeysToRemove);

        // Non-persistent entries survive the reload. Persistent ones come back from loadInfos
        // without a loaded index, and any name they share overwrites the entry already held.
        for (IndexInfo aInfo : loadInfos()) {
            entries.put(aInfo.getName(), new LazyIndex(aInfo));
        }
    }
    
    /**
     * Save the IndexInfo# for persistent indices.
     *
     * @param theInfos the index infos
     * @throws StardogException
     */
    protected abstract void saveInfos(final Iterable<IndexInfo> theInfos) throws StardogException;

    @Override
    protected void _save() throws StardogException {
        // The transform is a lazy view over every entry, not only persistent ones. It reflects the
        // map as it is while saveInfos iterates.
        saveInfos(
          Iterables.transform(entries.values(),
            new Function<LazyIndex, IndexInfo>() {
              @Override
              public IndexInfo apply(final LazyIndex from) {
                return from.getIndexInfo();
              }
            })
        );
    }

    @Override
    public int size() {
        return entries.size();
    }
}
