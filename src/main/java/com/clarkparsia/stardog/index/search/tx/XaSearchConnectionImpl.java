package com.clarkparsia.stardog.index.search.tx;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.search.IndexingStrategy;
import com.clarkparsia.stardog.index.search.SearchException;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.index.search.waldo.DocumentSearchable;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.tx.impl.StardogXid;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.xa.AbstractXaConnection;
import com.clarkparsia.stardog.tx.xa.BaseResource;
import com.clarkparsia.stardog.tx.xa.ResourceManager;
import com.clarkparsia.stardog.tx.xa.XAExceptionWithCause;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import javax.transaction.xa.XAException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Represents a logical connection to a Stardog search index.
 * </p>
 */
final class XaSearchConnectionImpl extends AbstractXaConnection<SearchIndexConnection> implements
        XaSearchConnection {

    private static final Logger logger = LoggerFactory.getLogger(XaSearchConnectionImpl.class);

    private final IndexingStrategy indexingStrategy;
    private final IndexConnection indexConnection;
    private final SearchIndexConnection searchConnection;

    /**
     * Creates a new {@link XaSearchConnectionImpl} that wraps the provided {@link SearchIndexConnection}.
     * 
     * @param manager the resource manager to which this resource should be registered
     * @param str the strategy to use for indexing any RDF data
     * @param dbName for uniquely identifying the resource
     * @param log the transaction log for logging the progress of the transaction
     * @param ic the index connection used to read the index
     * @param sc the underlying wrapped {@link SearchIndexConnection} instance
     * @param autocommit whether or not auto commit is enabled for this connection
     */
    @Inject
    XaSearchConnectionImpl(ResourceManager manager, IndexingStrategy str,
                           @Assisted String dbName, @Assisted TxBranchLog log, @Assisted IndexConnection ic,
                           @Assisted SearchIndexConnection sc, @Assisted boolean autocommit) {
        // The branch id is derived from the name plus the ID suffix, so database "db1" uses
        // "db1waldo". Each database therefore maps to one search branch id.
        super(new BaseResource(StardogXid.generateBranchId(dbName + new String(ID)), manager), sc);
        // With autocommit, transactions run the queued commands against the search index.
        // Otherwise NoopTxFactory hands out transactions whose phases do nothing, so queued
        // reindex commands never run.
        if (autocommit) {
            ((BaseResource) getXaResource()).setTxFactory(new SearchTxFactory(log, sc, ic, str));
        }
        else {
            ((BaseResource) getXaResource()).setTxFactory(new NoopTxFactory(log));            
        }
        this.indexingStrategy = str;
        this.indexConnection = ic;
        this.searchConnection = sc;
    }

    /**
     * A close failure is logged at debug level and swallowed, so closing never throws.
     */
    public void close() {
        try {
            mObj.close();
        } catch (SearchException e) {
            logger.debug("Failed to close a connection to a search index, ignoring close", e);
        }
    }

    @Override
    public void reindex(StatementSource<? extends Exception> source) throws XAException {
        // The command carries this connection's strategy and index connection, so it can run
        // without being rebound.
        getTransaction().addCommand(new IndexCommand(source, indexingStrategy, indexConnection));
    }

    @Override
    public int numDocs() throws XAException {
        // IOException is wrapped so callers only deal with XAException.
        try {
            return mObj.numDocs();
        } catch (IOException e) {
            throw new XAExceptionWithCause("There was an error retrieving the number of documents in the search index.", e);
        }
    }

    @Override
    public Searchable searchDocuments() {
        // A new searchable is made on each call, sharing the wrapped search connection.
        return new DocumentSearchable(searchConnection);
    }

	@Override
	public void activate() throws SearchException {
		mObj.activate();
	}

	@Override
	public void deactivate() throws SearchException {
		mObj.deactivate();
	}

}
