/*
 * A transaction whose prepare, commit, rollback and close hooks are all empty, so none of them
 * touches the search connection or runs any queued command.
 */
package com.clarkparsia.stardog.index.search.tx;

import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.xa.AbstractTx;

import javax.transaction.xa.XAException;

final class NoopTx extends AbstractTx<SearchIndexConnection> {

    NoopTx(int id, TxBranchLog log) {
        super(id, log);
    }

    @Override
    protected void _prepare() throws XAException {}

    @Override
    protected void _commit() throws XAException {}

    @Override
    protected void _rollback() throws XAException {}

    @Override
    protected void _close() throws XAException {}
}
