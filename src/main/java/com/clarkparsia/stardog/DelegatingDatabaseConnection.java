/*
 * Forwards every DatabaseConnection call, including begin, commit and rollback, unchanged to one
 * wrapped connection that is fixed at construction. Subclasses override only the calls they want
 * to change and reach the wrapped connection through getConnection. The wrapper keeps no state of
 * its own, so open or closed status and transactions belong to the delegate.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.query.IndexQuery;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.reasoning.StardogExplainer;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;

/**
 * <p>
 * Wraps a connection to delegate all calls to that connection.  Useful if you want to implement a subset of the connection
 * functionality but not have to implement the whole api.
 * </p>
 * 
 */
public class DelegatingDatabaseConnection implements DatabaseConnection {

    /**
     * Final, and checked non-null in the constructor, so every forwarding method can use it
     * without a null check.
     */
    private final DatabaseConnection delegate;
    
    /**
     * Protected, so instances come only from subclasses or this package. A null delegate fails
     * here with Guava's NullPointerException and this message, not later on the first forwarded
     * call.
     */
    protected DelegatingDatabaseConnection(final DatabaseConnection theDelegate) {
        Preconditions.checkNotNull(theDelegate, "Cannot wrap a null connection");
        delegate = theDelegate;
    }

    /**
     * Lets subclasses call the wrapped connection directly and bypass their own overrides of these
     * methods.
     */
    protected DatabaseConnection getConnection() {
        return delegate;
    }

    public boolean isOpen() {
        return delegate.isOpen();
    }

    public String getName() {
        return delegate.getName();
    }

    @Override
    public Iterable<Namespace> getNamespaces() throws StardogException {
        return delegate.getNamespaces();
    }

    /**
     * Closes the wrapped connection itself, not just this wrapper.
     */
    public void close() throws StardogException {
        delegate.close();
    }

    public IndexQuery createQuery(String str, String base) throws StardogException {
        return delegate.createQuery(str, base);
    }

    public long size() throws StardogException {
        return delegate.size();
    }

    public boolean isReasoning() {
        return delegate.isReasoning();
    }

    public boolean isConsistent(Collection<URI> gNames) throws StardogException {
        return delegate.isConsistent(gNames);
    }

    public StardogExplainer getExplainer() throws StardogException {
        return delegate.getExplainer();
    }

    public void performReasoning() throws StardogException {
        delegate.performReasoning();
    }

    public Searchable searchDocuments() throws StardogException {
        return delegate.searchDocuments();
    }

    public boolean isSearchable() {
        return delegate.isSearchable();
    }

    public void reindex(StatementSource<? extends Exception> rdf) throws StardogException {
        delegate.reindex(rdf);
    }

    public void add(StatementSource<? extends Exception> rdf) throws StardogException {
        delegate.add(rdf);
    }

    public void remove(StatementSource<? extends Exception> rdf) throws StardogException {
        delegate.remove(rdf);
    }

    public void clearAll() throws StardogException {
        delegate.clearAll();
    }

    public void clearContext(Resource context) throws StardogException {
        delegate.clearContext(context);
    }

    /**
     * Transaction calls pass straight through, so a transaction begun through the wrapper is the
     * delegate's own, and commit or rollback calls made on either object act on the delegate.
     */
    public void begin() throws StardogException {
        delegate.begin();
    }

    public void commit() throws StardogException {
        delegate.commit();
    }

    public void rollback() throws StardogException {
        delegate.rollback();
    }
}
