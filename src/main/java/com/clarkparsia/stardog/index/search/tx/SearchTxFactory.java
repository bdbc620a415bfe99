/*
 * Creates a SearchTx for each Xid. Every transaction it makes shares the same branch log, search
 * connection, index connection and indexing strategy. XaSearchConnectionImpl uses this factory
 * when autocommit is true.
 */
package com.clarkparsia.stardog.index.search.tx;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.search.IndexingStrategy;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.util.TxIdGenerator;
import com.clarkparsia.stardog.tx.xa.AbstractTx;
import com.clarkparsia.stardog.tx.xa.TxFactory;

import javax.transaction.xa.Xid;

final class SearchTxFactory implements TxFactory<SearchIndexConnection> {

    private final TxBranchLog branchLog;
    private final SearchIndexConnection searchConnection;
    private final IndexConnection indexConnection;
    private final IndexingStrategy indexingStrategy;

    SearchTxFactory(TxBranchLog bl, SearchIndexConnection sconn, IndexConnection iconn, IndexingStrategy str) {
        branchLog = bl;
        searchConnection = sconn;
        indexConnection = iconn;
        indexingStrategy = str;
    }

    public AbstractTx<SearchIndexConnection> create(Xid xid) {
        // Each transaction receives a new id from TxIdGenerator; the Xid itself is not passed on.
        return new SearchTx(TxIdGenerator.nextId(), branchLog, searchConnection, indexConnection, indexingStrategy);
    }
}
