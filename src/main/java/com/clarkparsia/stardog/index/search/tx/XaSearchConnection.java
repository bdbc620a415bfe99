package com.clarkparsia.stardog.index.search.tx;

import com.clarkparsia.common.pool.Poolable;
import com.clarkparsia.stardog.index.search.SearchException;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.tx.xa.XaConnection;
import com.google.common.base.Charsets;

import javax.transaction.xa.XAException;

/**
 * <p>
 * Represents a logical connection to a Stardog search index.
 * </p>
 */
public interface XaSearchConnection extends Poolable<SearchException>, XaConnection<SearchIndexConnection> {

    /**
     * Bytes of "waldo" in UTF-8. The implementation appends them to the database name to derive
     * the XA branch id of the search resource.
     */
    public static final byte[] ID = "waldo".getBytes(Charsets.UTF_8);

    /**
     * Queues the reindex of the source on the current transaction. Indexing happens when the
     * transaction is prepared, not during this call.
     */
    public void reindex(StatementSource<? extends Exception> source) throws XAException;

    /**
     * Read failures are reported as XAException.
     */
    public int numDocs() throws XAException;

    /**
     * Returns an instance of {@link Searchable} for performing free text searches in
     * this database against the documents (i.e. nodes) in the search index
     * 
     * @return an instance to perform free text searches against document nodes in the search
     *         index.
     */
    public Searchable searchDocuments();

}
