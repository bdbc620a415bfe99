/*
 * A mapping dictionary that is always empty: size is 0, iteration yields nothing, getValue returns
 * null, and persist and close do nothing.
 */
package com.clarkparsia.stardog.index;

import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Value;

public final class EmptyMappingDictionary implements MappingDictionary {

    @Override
    public long add(final Value value) {

        // Adding is refused, which keeps the dictionary empty.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getID(final Value value) {

        // -3 is distinct from the -1 and -2 that FindCommand uses for the default and all
        // contexts.
        return -3L;
    }

    @Override
    public Value getValue(long id) {

        return null;
    }

    @Override
    public long size() {

        return 0;
    }

    @Override
    public Iterator<Value> iterator() {

        return Iterators.emptyIterator();
    }

    @Override
    public void persist() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }
}
