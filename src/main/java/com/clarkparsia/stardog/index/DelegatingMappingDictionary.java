package com.clarkparsia.stardog.index;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Value;

/**
 * <p>
 * A {@link MappingDictionary} that delegates all of its method calls to another {@link MappingDictionary}, i.e. a
 * wrapper of some sort.
 * </p>
 * 
 */
public class DelegatingMappingDictionary implements MappingDictionary {

    /**
     * The delegate {@link MappingDictionary}.
     */
    private final MappingDictionary delegate;

    /**
     * Constructs a {@link DelegatingMappingDictionary} that delegates all of its methods to the given
     * {@link MappingDictionary}.
     * 
     * @param delegate a non-null {@link MappingDictionary}
     */
    public DelegatingMappingDictionary(final MappingDictionary delegate) {

        // The delegate is stored as given, without a check; a null delegate fails only when the
        // first method is called.
        this.delegate = delegate;
    }

    @Override
    public long add(final Value value) throws NullPointerException {

        return delegate.add(value);
    }

    /**
     * Closing this wrapper also closes the wrapped dictionary, because close is forwarded like
     * every other call.
     */
    @Override
    public void close() throws IOException {

        delegate.close();
    }

    @Override
    public long getID(final Value value) {

        return delegate.getID(value);
    }

    @Override
    public Value getValue(final long id) throws NullPointerException {

        return delegate.getValue(id);
    }

    @Override
    public void persist() throws IOException {

        delegate.persist();
    }

    @Override
    public long size() {

        return delegate.size();
    }

    @Override
    public Iterator<Value> iterator() {

        // Returns the delegate's own iterator, so any removal through it acts on the delegate.
        return delegate.iterator();
    }
}
