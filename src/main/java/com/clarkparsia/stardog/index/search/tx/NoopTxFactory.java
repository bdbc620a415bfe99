/*
 * Hands out a NoopTx for each Xid; XaSearchConnectionImpl installs this factory when autocommit is
 * false, so those connections get transactions that do nothing.
 */
package com.clarkparsia.stardog.index.search.tx;

import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.util.TxIdGenerator;
import com.clarkparsia.stardog.tx.xa.AbstractTx;
import com.clarkparsia.stardog.tx.xa.TxFactory;

import javax.transaction.xa.Xid;

final class NoopTxFactory implements TxFactory<SearchIndexConnection> {
    private final TxBranchLog branchLog;
    
    NoopTxFactory(TxBranchLog bl) {
        branchLog = bl;
    }

    public AbstractTx<SearchIndexConnection> create(Xid xid) {
        // The Xid is ignored, and each transaction gets a fresh id from TxIdGenerator plus the
        // shared branch log.
        return new NoopTx(TxIdGenerator.nextId(), branchLog);
    }
}
