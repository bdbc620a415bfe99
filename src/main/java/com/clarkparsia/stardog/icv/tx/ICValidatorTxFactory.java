/*
 * Creates a new ICValidatorTx for each transaction, and every one of them shares the log and the
 * index connection given at construction.
 */
package com.clarkparsia.stardog.icv.tx;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.util.TxIdGenerator;
import com.clarkparsia.stardog.tx.xa.AbstractTx;
import com.clarkparsia.stardog.tx.xa.TxFactory;

import javax.transaction.xa.Xid;

/**
 * 
 * Transaction factory for the constraint validator.
 * 
 */
final class ICValidatorTxFactory implements TxFactory<IndexConnection> {
	private final TxBranchLog log;
	private final IndexConnection connection;

	public ICValidatorTxFactory(final TxBranchLog log, final IndexConnection connection) {
		this.log = log;
		this.connection = connection;
	}

	@Override
	public AbstractTx<IndexConnection> create(final Xid xid) {
		// The given Xid is not used; each transaction instead gets a fresh id from TxIdGenerator.
		return new ICValidatorTx(TxIdGenerator.nextId(), log, connection);
	}
}
