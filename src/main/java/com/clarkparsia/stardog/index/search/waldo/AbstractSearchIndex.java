/*
 * Sets up the search index over a Lucene directory and hands out pooled connections to it.
 * Construction first gives an empty directory an empty, committed index, then builds a connection
 * pool whose factory creates a LuceneSearchConnection over that directory. openConnection takes a
 * connection from the pool and wraps it, so that a caller's close() sends an open connection back
 * to the pool rather than closing it. The connection is really closed only when the pool destroys
 * it through the factory. Pool obtain and release are serialized on the pool object, and close()
 * shuts the whole pool down.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.common.pool.Pool;
import com.clarkparsia.common.pool.PoolConfig;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.search.SearchException;
import com.clarkparsia.stardog.index.search.SearchIndex;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.util.ApachePoolConfig;
import com.clarkparsia.stardog.util.DefaultPoolableObjectFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Abstract implementation of Waldo.
 * </p><p>
 * Handles connection pool management and initialization of an empty index.
 * </p>
 */
abstract class AbstractSearchIndex implements SearchIndex {

    private static final Logger log = LoggerFactory.getLogger( AbstractSearchIndex.class );

    /**
     * Shared by the init step and by every connection the factory creates.
     */
    private final Directory directory;

    /**
     * Passed unchanged to each new LuceneSearchConnection.
     */
    protected final SearchLimit mLimit;
    
    private final Pool<SearchIndexConnection,StardogException> connectionPool;

    protected AbstractSearchIndex(Directory theDirectory, SearchLimit limit) {
        directory = theDirectory;
        mLimit = limit;

        try {
            // Only a directory with no files is initialized; a directory that already holds files
            // is left untouched, so existing index data is never overwritten.
            if( directory.listAll().length == 0 ) {
                // an empty directory gets an empty, committed index
                IndexWriterConfig config = LuceneSearchConnection.createWriterConfig();

                // CREATE makes the writer start a new index instead of expecting one to exist.
                config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

                final IndexWriter luceneWriter = new IndexWriter(directory, config);

                try {
                    // Committing writes the index's initial commit data, so connections opened
                    // later find an index in the directory.
                    luceneWriter.commit();
                }
                catch (IOException e) {
                    // close would commit again and keep the write lock; rollback releases it
                    luceneWriter.rollback();
                    // Rethrown so the outer catch logs it.
                    throw e;
                }

                luceneWriter.close();
            }
        }
        catch( Exception e ) {
            // Init failures are only logged; the constructor still goes on to build the pool.
            log.warn( "Index init failed.", e );
        }

        // The sizes and expiry are fixed here for every index; only the behaviour at capacity is
        // configurable.
        PoolConfig config = new ApachePoolConfig(new PoolableConnectionFactory())
            .maxPool(1000)
            .maxIdle(100)
            .expiration(30, TimeUnit.SECONDS);
            
        // A configuration flag chooses between blocking callers once the pool is full (with the
        // wait given as -1 ms) and letting the pool grow past its limit.
        if (StardogConfiguration.get().SEARCH_CONNECTIONS_BLOCKING)
            config.blockAtCapacity(-1, TimeUnit.MILLISECONDS);
        else
            config.growAtCapacity();
        
        connectionPool = config.create();
    }
    
    @Override
    public void close()
    {
        try {
            // Shutdown errors are logged rather than rethrown, so close() never propagates them.
            connectionPool.shutdown();
        } catch (StardogException e) {
            log.warn("Could not cleanly shut down connection pool in Waldo index", e);
        }
    }

    protected Directory getDirectory() {
        return directory;
    }
    
    @Override
    public SearchIndexConnection openConnection() throws SearchException {
        // Same lock as in PooledConnection.close, so obtain and release calls on the pool never
        // run at the same time.
        synchronized (connectionPool) {
            try {
                // The wrapper is what lets the caller's close() return the connection to the pool.
                return new PooledConnection(connectionPool.obtain());
            } catch (StardogException e) {
                throw new SearchException(e);
            }
        }
    }
    
    /**
     * Forwards every interface call unchanged to one non-null connection; subclasses override only
     * what they need.
     */
    private static class DelegatingConnection implements SearchIndexConnection {
        private final SearchIndexConnection delegate;

        private DelegatingConnection(SearchIndexConnection connection)
        {
            Preconditions.checkNotNull(connection, "Cannot delegate to a null search index connection");
            delegate = connection;
        }

        /**
         * Gives subclasses the raw connection, because the pool has to get back the exact object
         * it handed out, not the wrapper.
         */
        SearchIndexConnection getDelegate()
        {
            return delegate;
        }

        @Override
        public boolean deleteDocument(final int n) throws IOException {
            return delegate.deleteDocument(n);
        }

        @Override
        public void deleteDocument(final Term term) throws IOException {
            delegate.deleteDocument(term);
        }

        @Override
        public boolean isOpen() {
            return delegate.isOpen();
        }

        @Override
        public void deleteAll() throws IOException {
            delegate.deleteAll();
        }

        @Override
        public TopDocs search(final Query query, final int n) throws IOException {
            return delegate.search(query, n);
        }

        @Override
        public TopDocs search(final Query query, final int n, final Sort sort) throws IOException {
            return delegate.search(query, n, sort);
        }

        @Override
        public Document doc(final int i) throws IOException {
            return delegate.doc(i);
        }

        @Override
        public int numDocs() throws IOException {
            return delegate.numDocs();
        }

        @Override
        public void addDocument(final Document document) throws IOException {
            delegate.addDocument(document);
        }

        @Override
        public void deleteDocuments(final Query query) throws IOException {
            delegate.deleteDocuments(query);
        }

        @Override
        public void begin() throws SearchException {
            delegate.begin();
        }

        @Override
        public void commit() throws SearchException {
            delegate.commit();
        }

        @Override
        public void rollback() throws SearchException {
            delegate.rollback();
        }

        @Override
        public void close() throws SearchException {
            delegate.close();
        }

        @Override
        public void activate() throws SearchException {
            delegate.activate();
        }

        @Override
        public void deactivate() throws SearchException {
            delegate.deactivate();
        }

        @Override
        public void prepare() throws SearchException {
            delegate.prepare();
        }

        @Override
        public Searchable searchable() {
            return delegate.searchable();
        }
    }

    /**
     * A non-static inner class, so close() can reach this index's connectionPool.
     */
    private class PooledConnection extends DelegatingConnection {
        private PooledConnection(SearchIndexConnection connection)
        {
            super(connection);
        }

        @Override
        public void close() throws SearchException {
            // Only an open delegate is released; if the delegate is already closed, nothing is
            // done here.
            if (isOpen()) {
                synchronized (connectionPool) {
                    try {
                        connectionPool.release(getDelegate());
                    } catch (StardogException e) {
                        // Pool failures are converted to SearchException to match the interface.
                        throw new SearchException(e);
                    }
                }
            }
        }
    }

    /**
     * Used by the pool to create new connections and to dispose of ones it drops.
     */
    private class PoolableConnectionFactory extends DefaultPoolableObjectFactory
    {
        private PoolableConnectionFactory()
        {
            super(null);
        }

        @Override
        public Object makeObject() throws Exception
        {
            // Each pooled object is its own connection over the shared directory and limit.
            return new LuceneSearchConnection(directory, mLimit);
        }

        @Override
        public void destroyObject(Object obj) throws Exception
        {
            // The real close of a connection happens here, when the pool destroys it; objects of
            // other types are ignored.
            if (obj instanceof SearchIndexConnection) {
                ((SearchIndexConnection)obj).close();
            }
        }
    }
}
