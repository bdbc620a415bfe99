/*
 * Runs a transaction branch's queued commands against one index connection during the prepare
 * phase. Commit, rollback and close do nothing, so all work happens at prepare.
 */
package com.clarkparsia.stardog.icv.tx;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.tx.cmd.TxCommand;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.xa.AbstractTx;

import javax.transaction.xa.XAException;

/**
 * Executes underlying commands on a transaction executor.
 * 
 */
final class ICValidatorTx extends AbstractTx<IndexConnection> {
	/**
	 * Every command executes against this connection, fixed at construction.
	 */
	private final IndexConnection connection;

	protected ICValidatorTx(final int txId, final TxBranchLog log, final IndexConnection connection) {
		super(txId, log);
		this.connection = connection;
	}

	@Override
	protected void _commit() throws XAException {
		// no-op
	}

	@Override
	protected void _prepare() throws XAException {
		// Commands run in the order they were added.
		for (TxCommand c : commands) {
			// If a command throws, the remaining commands are skipped.
			c.execute(connection);
		}
	}

	/**
	 * Nothing here reverses commands already executed during prepare.
	 */
	@Override
	protected void _rollback() throws XAException {
		// no-op
	}

	@Override
	protected void _close() throws XAException {
		// no-op
	}
}
