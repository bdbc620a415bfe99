/*
 * A transaction branch over one search index connection. Prepare begins the connection once, runs
 * each queued command against it in order, then prepares the connection; commit and rollback
 * forward to the connection. insertCommand gives each added command this transaction's index
 * connection and indexing strategy, so every command added must be an IndexCommand. The begun flag
 * is shared by prepare and rollback so that begin is called at most once.
 */
package com.clarkparsia.stardog.index.search.tx;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.search.IndexingStrategy;
import com.clarkparsia.stardog.index.search.SearchException;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.tx.cmd.TxCommand;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.xa.AbstractTx;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.transaction.xa.XAException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SearchTx extends AbstractTx<SearchIndexConnection> {

    private static final Logger logger = LoggerFactory.getLogger(SearchTx.class);

    private final SearchIndexConnection searchConnection;
    private final IndexingStrategy indexingStrategy;
    private final IndexConnection indexConnection;
    /**
     * Set once begin has succeeded, so a rollback after prepare does not begin the connection a
     * second time.
     */
    private final AtomicBoolean begun = new AtomicBoolean(false);

    SearchTx(int id, TxBranchLog log, SearchIndexConnection sconn, IndexConnection iconn, IndexingStrategy str) {
        super(id, log);
        searchConnection = sconn;
        indexConnection = iconn;
        indexingStrategy = str;
    }

    @Override
    protected void _commit() throws XAException {
        try {
            searchConnection.commit();
        }
        catch (Exception e) {
            // Any failure from the connection's commit is reduced to an XAException that carries
            // only its message.
            throw new XAException(e.getMessage());    
        }
    }

    @Override
    protected void _prepare() throws XAException {
        try {
            if (!begun.get()) {
                searchConnection.begin();
                begun.compareAndSet(false, true);
            }
            // Commands run only at prepare, after begin, so every IndexCommand writes inside the
            // open search transaction.
            for(TxCommand command : (List<TxCommand>) (List) commands) {
                command.execute(searchConnection);
            }
            searchConnection.prepare();
        } 
        catch (SearchException e) {
            // Only SearchException is caught here; an XAException thrown by IndexCommand.execute
            // propagates unchanged.
            logger.error("Error beginning a transaction against a search index.", e);
            throw new XAException(e.getMessage());        
        }
    }

    @Override
    protected void _rollback() throws XAException {
        // If rollback arrives before any prepare, the connection is begun first so that it has a
        // transaction to roll back.
        if (!begun.get()) {
            try {
                searchConnection.begin();
                begun.compareAndSet(false, true);
            } catch (SearchException e) {
                throw new XAException(e.getMessage());
            }
        }
        try {
            searchConnection.rollback();
        } catch (SearchException e) {
            throw new XAException(e.getMessage());
        }
    }

    @Override
    protected void _close() throws XAException {}

    @Override
    public void insertCommand(TxCommand<SearchIndexConnection> command) {
        // The command is queued first, then given its index connection and strategy; it must have
        // both before _prepare executes it.
        super.insertCommand(command);
        IndexCommand idxCommand = (IndexCommand) command;
        idxCommand.setIndexConnection(indexConnection);
        idxCommand.setIndexingStrategy(indexingStrategy);
    }    
}
