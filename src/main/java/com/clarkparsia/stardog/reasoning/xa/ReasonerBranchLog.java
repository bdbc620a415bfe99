package com.clarkparsia.stardog.reasoning.xa;

import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.reasoning.ReasoningException;
import com.clarkparsia.stardog.tx.cmd.TxCommand;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.util.TxIdGenerator;
import com.clarkparsia.stardog.tx.xa.AbstractTx;
import com.clarkparsia.stardog.tx.xa.TxFactory;
import com.clarkparsia.stardog.tx.xa.XAExceptionWithCause;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * <p>Transaction factory of a reasoner branch. Every transaction it creates writes to the given
 * branch log and drives the given reasoner connection: prepare begins it, runs the queued
 * commands and prepares it; commit and rollback are passed on to it.</p>
 */
final class ReasonerBranchLog implements TxFactory<ReasonerConnection> {

	private final TxBranchLog mLog;

	private final ReasonerConnection mConnection;

	ReasonerBranchLog(final TxBranchLog theLog, final ReasonerConnection theConnection) {
		mLog = theLog;
		mConnection = theConnection;
	}

	@Override
	public AbstractTx<ReasonerConnection> create(final Xid theXid) {
		// The xid is not needed; each transaction gets a fresh id and shares the log and connection.
		return new ReasonerTx(TxIdGenerator.nextId(), mLog, mConnection);
	}

	private static final class ReasonerTx extends AbstractTx<ReasonerConnection> {

		private final ReasonerConnection mConnection;

		/**
		 * Set once prepare has begun the reasoner connection, so commit and rollback know there is
		 * something to finish.
		 */
		private boolean mBegun = false;

		ReasonerTx(final int theId, final TxBranchLog theLog, final ReasonerConnection theConnection) {
			super(theId, theLog);
			mConnection = theConnection;
		}

		@Override
		protected void _prepare() throws XAException {
			try {
				mConnection.begin();
				mBegun = true;
				// Commands run in the order they were added.
				for (TxCommand<ReasonerConnection> aCommand : commands) {
					aCommand.execute(mConnection);
				}
				mConnection.prepare();
			}
			catch (ReasoningException e) {
				throw new XAExceptionWithCause("Could not prepare the reasoner", e);
			}
		}

		@Override
		protected void _commit() throws XAException {
			if (!mBegun) {
				return;
			}
			try {
				mConnection.commit();
				mBegun = false;
			}
			catch (ReasoningException e) {
				throw new XAExceptionWithCause("Could not commit the reasoner", e);
			}
		}

		@Override
		protected void _rollback() throws XAException {
			if (!mBegun) {
				return;
			}
			try {
				mConnection.rollback();
				mBegun = false;
			}
			catch (ReasoningException e) {
				throw new XAExceptionWithCause("Could not roll back the reasoner", e);
			}
		}

		@Override
		protected void _close() throws XAException {
			// the connection belongs to the XA connection, which closes it
		}
	}
}
