/*
 * Defines the transaction command that reindexes a batch of statements. When executed against a
 * search connection, it hands its statement payload to an indexing strategy together with a reader
 * taken from the index writer. The strategy and index connection come either from the
 * three-argument constructor or from the package-private setters, which SearchTx.insertCommand
 * calls. An indexing failure is logged and rethrown as an XAException, and the reader is closed on
 * both success and failure.
 */
package com.clarkparsia.stardog.index.search.tx;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.IndexingStrategy;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.tx.cmd.AbstractTxCommand;

import javax.transaction.xa.XAException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class IndexCommand extends AbstractTxCommand<SearchIndexConnection> {
    
    private static final Logger logger = LoggerFactory.getLogger(IndexCommand.class);

    private IndexingStrategy indexingStrategy;
    private IndexConnection indexConnection;

    /**
     * IndexCommandFactory uses this constructor, which leaves the strategy and index connection
     * null, so execute throws until both setters have run.
     */
    IndexCommand(StatementSource<? extends Exception> payload) {
        super((byte) 5, (StatementSource) payload);
    }
    
    protected IndexCommand(StatementSource<? extends Exception> payload, IndexingStrategy str, IndexConnection ic) {
        super((byte) 5, (StatementSource) payload);
        this.indexingStrategy = str;
        this.indexConnection = ic;
    }

    @Override
    public void execute(SearchIndexConnection conn) throws XAException {
        // If either reference is missing, execute fails before any reader is opened, so no cleanup
        // is needed.
        if (indexingStrategy == null || indexConnection == null)
            throw new XAException("Malformed indexing command, missing reference to index or an indexing strategy");

        // The command runs at prepare, before the index commits, so it reads through the writer, which sees the
        // changes of the transaction; closing that reader does nothing.
        IndexReader ir = indexConnection.getWriter().getReader();
        try {
            indexingStrategy.index(conn, ir, getPayload());
        } catch (IndexingException e) {
            logger.error("Error reindexing in transaction", e);
            // Only the message reaches the XAException; the cause survives only in the log entry
            // above.
            throw new XAException(e.getMessage());
        } finally {
            // The finally block releases the reader whether or not indexing succeeded.
            IndexUtils.closeQuietly(ir);
        }
    }

    void setIndexingStrategy(IndexingStrategy strategy) {
        this.indexingStrategy = strategy;
    }

    void setIndexConnection(IndexConnection indexConnection) {
        this.indexConnection = indexConnection;
    }
}
