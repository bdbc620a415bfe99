/*
 * Layers a local table of extra values over another dictionary. Lookups check the local table
 * first and otherwise fall back to the wrapped dictionary. A value the wrapped dictionary reports
 * as -3 receives a new negative id from the local table. Iteration yields the wrapped values
 * followed by the local ones, and size adds both counts.
 */
package com.clarkparsia.stardog.index;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.openrdf.model.Value;

/**
 * A {@link DelegatingMappingDictionary} that also holds values added locally, under negative ids.
 */
// TODO this is totally not thread-safe.
public class QueryMappingDictionary extends DelegatingMappingDictionary implements MappingDictionary {

    /**
     * The forward map serves id lookups, and its inverse view serves value lookups.
     */
    private final BiMap<Long, Value> idToValue = HashBiMap.create();

    /**
     * Returns the argument unchanged when it is already a QueryMappingDictionary, so ids added
     * earlier stay visible and layers do not stack.
     */
    public static QueryMappingDictionary create(MappingDictionary dictionary) {
        return dictionary instanceof QueryMappingDictionary
                ? (QueryMappingDictionary) dictionary
                : new QueryMappingDictionary(dictionary);
    }

    private QueryMappingDictionary(final MappingDictionary dictionary) {
        super(dictionary);
    }

    @Override
    public long add(Value value) throws NullPointerException {
        long id = getID(value);

        // An id of -3 is treated as not found. New ids count down from -10 by the local size: the
        // first local value gets -10, the second -11, and so on. Entries are never removed, so
        // each id stays unique.
        if (id == -3L) {
            id = -10 - idToValue.size();
            idToValue.put(id, value);
        }

        return id;
    }

    @Override
    public long getID(Value value) {
        // A value held in the local table takes its local id and skips the wrapped lookup.
        if (idToValue.inverse().containsKey(value)) {
            return idToValue.inverse().get(value);
        }
        else {
            return super.getID(value);
        }
    }

    @Override
    public Value getValue(long id) throws NullPointerException {
        // Only negative ids are looked up locally; any id not in the table goes to the wrapped
        // dictionary.
        if (id < 0 && idToValue.containsKey(id)){
            return idToValue.get(id);
        }
        else {
            return super.getValue(id);
        }
    }

    @Override
    public Iterator<Value> iterator() {
        // Returns wrapped values first, then local ones in the order the hash table yields them.
        return Iterators.concat(super.iterator(), idToValue.values().iterator());
    }

    @Override
    public long size() {
        // Counts local entries plus the wrapped dictionary's size.
        return idToValue.size() + super.size();
    }
}
