package com.clarkparsia.stardog.tx.impl;

import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.util.TxIdGenerator;
import com.clarkparsia.stardog.tx.xa.AbstractTx;
import com.clarkparsia.stardog.tx.xa.TxFactory;

import javax.transaction.xa.Xid;

/**
 * <p>Creates the {@link DefaultTx} transactions of an index connection. Every transaction shares the
 * branch log and the writer given here.</p>
 */
final class DefaultTxFactory implements TxFactory<IndexWriter> {

	private final TxBranchLog mLog;

	private final IndexWriter mWriter;

	DefaultTxFactory(final TxBranchLog theLog, final IndexWriter theWriter) {
		mLog = theLog;
		mWriter = theWriter;
	}

	/**
	 * The xid is not used: each transaction gets the next id from TxIdGenerator, which the branch log
	 * uses to key its records.
	 */
	@Override
	public AbstractTx<IndexWriter> create(final Xid theXid) {
		return new DefaultTx(TxIdGenerator.nextId(), mLog, mWriter);
	}
}
