/*
 * Binds a transaction branch to an IndexWriter. Commands added to a live transaction run against
 * the writer at once, so commit only has to commit the writer, and rollback asks the writer to
 * discard them. A recovered transaction keeps its commands without running them and replays them
 * all at commit, before committing. Prepare and close do nothing here.
 */
package com.clarkparsia.stardog.tx.impl;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.tx.cmd.TxCommand;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.xa.AbstractTx;
import com.clarkparsia.stardog.tx.xa.XAExceptionWithCause;

import javax.transaction.xa.XAException;

/**
 * <p>The default transaction implementation.</p>
 */
final class DefaultTx extends AbstractTx<IndexWriter> {

	protected IndexWriter mIndex;
	
	DefaultTx(int formatId, TxBranchLog recoveryLog, IndexWriter writer) {
		super(formatId, recoveryLog);
		mIndex = writer;
	}

	@Override
	protected void _commit() throws XAException {
		// a recovered transaction has not yet applied its commands to the index
		if (isRecovered())
			for (TxCommand cmd : commands)
				cmd.execute(mIndex);
		
		try {
			mIndex.commit();
		} catch (Exception e) {
			throw new XAException(e.getMessage());
		}
	}

	@Override
	protected void _close() throws XAException {}

	@Override
	protected void _prepare() throws XAException {
	}

	@Override
	protected void _rollback() throws XAException {
		try {
			mIndex.rollback();
		} catch (IndexException e) {
			throw new XAExceptionWithCause("Index rollback failed: " + e.getMessage(), e);
		}
	}
	
	@Override
	public void addCommand(TxCommand<IndexWriter> command) throws XAException {
		super.addCommand(command);
		
		// Only live transactions execute the command now; recovered ones run it in _commit, so
		// dropping this check would apply each recovered command twice.
		if (!isRecovered()) {
			command.execute(mIndex);
		}
	}
}
