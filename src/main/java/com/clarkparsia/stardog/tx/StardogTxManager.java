package com.clarkparsia.stardog.tx;

import com.clarkparsia.stardog.tx.log.DefaultTxLog;
import com.clarkparsia.stardog.tx.log.InMemTxLogBuffer;
import com.clarkparsia.stardog.tx.log.TxLog;
import com.clarkparsia.stardog.tx.xa.ResourceManager;

import java.io.IOException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of TransactionManager for Stardog.  The transaction manager itself is essentially only tracking the currently active
 * transactions via {@link StardogTransactionImpl}.  Most of the lifecycle methods simply change the state of the particular {@link StardogTransactionImpl}
 * that is currently bound to this particular thread.
 *
 * @see StardogTransactionImpl
 * @see javax.transaction.TransactionManager
 */
public final class StardogTxManager implements TransactionManager {

	private static Logger log = LoggerFactory.getLogger(StardogTxManager.class);

	/**
	 * Thread-local that associates the current transaction.  A thread can have a single active transaction only.
	 */
	private ThreadLocal<Transaction> currentTransaction;

	/** the tx log, this may be used by the tx as well */
	private final TxLog txLog;

	/**
	 * The actual resource manager for the indexes.
	 */
	private final ResourceManager resourceManager;

	/**
	 * Convenience constructor that logs to a DefaultTxLog over an InMemTxLogBuffer.
	 */
	public StardogTxManager(ResourceManager manager) {
		this(new DefaultTxLog(new InMemTxLogBuffer()), manager);
	}

	public StardogTxManager(TxLog txLog, ResourceManager resourceManager) {
		currentTransaction = new ThreadLocal<Transaction>();
		this.txLog = txLog;
		this.resourceManager = resourceManager;
	}

	/**
	 * Return the tx log for this tx manager
	 */
	TxLog getTxLog() {
		return txLog;
	}

	/**
	 * Return the resource manager for this tx manager
	 */
	ResourceManager getResourceManager() {
		return resourceManager;
	}

	public UserTransaction createUserTransaction() {
		return new UserTransactionImpl(this);
	}

	@Override
	public void begin() throws NotSupportedException, SystemException {
		// Checked before a transaction is created, so a thread that already has a bound
		// transaction keeps it unchanged.
		if (currentTransaction.get() != null) {
			throw new NotSupportedException("Nested transactions are not supported");
		}

		final StardogTransactionImpl aTx = new StardogTransactionImpl(this);
		try {
			txLog.startTx(aTx.getId()); 
		}
		catch (IOException e) {
			log.error("Error writing start notifcation to the logs");

			// A failed start record does not fail begin: the transaction is still bound, but as
			// rollback-only.
			aTx.setRollbackOnly();
		}

		currentTransaction.set(aTx);
	}

	@Override
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
		if (currentTransaction.get() == null) {
			throw new IllegalStateException("Not in a transaction, cannot commit");
		}

		final Transaction aTx = currentTransaction.get();

		try {
			// This check sits inside the try, so an invalid status still unbinds the transaction
			// from the thread before the exception propagates.
			if (aTx.getStatus() != Status.STATUS_ACTIVE && aTx.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
				throw new IllegalStateException("Cannot commit, transaction does not have a valid status for the operation.  Status is: "
						+ StardogTransactionImpl.getTxStatusAsString(aTx.getStatus()));
			}

			// StardogTransactionImpl is driven through _commit rather than its public commit.
			if (aTx instanceof StardogTransactionImpl) {
				((StardogTransactionImpl) aTx)._commit();
			}
			else {
				aTx.commit();
			}
		}

		finally {
			// The thread is always unbound, whether the commit succeeds or throws.
			currentTransaction.remove();
		}
	}

	@Override
	public int getStatus() throws SystemException {
		final Transaction aTx = currentTransaction.get();

		if (aTx != null) {
			return aTx.getStatus();
		}
		else {
			return Status.STATUS_NO_TRANSACTION;
		}
	}

	@Override
	public Transaction getTransaction() throws SystemException {
		return currentTransaction.get();
	}

	@Override
	public void resume(Transaction transaction) throws InvalidTransactionException, IllegalStateException, SystemException {
		final Transaction aTx = currentTransaction.get();

		// Resuming the transaction that is already bound is a no-op. Passing null clears the
		// binding.
		if (aTx != null && aTx != transaction) {
			throw new IllegalStateException("Cannot resume transaction for thread, already associated with a transaction.");
		}

		currentTransaction.set(transaction);
	}

	@Override
	public void rollback() throws IllegalStateException, SecurityException, SystemException {
		if (currentTransaction.get() == null) {
			throw new IllegalStateException("Not in a transaction, cannot rollback");
		}

		final Transaction aTx = currentTransaction.get();

		// Unlike commit, this check is outside the try, so an invalid status leaves the
		// transaction bound. PREPARING is also accepted here.
		if (aTx.getStatus() != Status.STATUS_ACTIVE && aTx.getStatus() != Status.STATUS_MARKED_ROLLBACK && aTx.getStatus() != Status.STATUS_PREPARING) {
			throw new IllegalStateException("Cannot rollback, transaction does not have a valid status for the operation.  Status is: "
					+ StardogTransactionImpl.getTxStatusAsString(aTx.getStatus()));
		}

		try {
			if (aTx instanceof StardogTransactionImpl) {
				((StardogTransactionImpl) aTx)._rollback();
			}
			else {
				aTx.rollback();
			}
		}

		finally {
			currentTransaction.remove();
		}
	}

	@Override
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		if (currentTransaction.get() == null) {
			throw new IllegalStateException("Not in a transaction, cannot set as rollback-only");
		}

		currentTransaction.get().setRollbackOnly();
	}

	@Override
	public void setTransactionTimeout(int i) throws SystemException {
		if (currentTransaction.get() == null) {
			throw new IllegalStateException("Not in a transaction, cannot set as rollback-only");
		}

		// the timeout is not applied to the transaction
		Transaction aTx = currentTransaction.get();
	}

	@Override
	public Transaction suspend() throws SystemException {
		// Returns null when no transaction is bound. The caller owns the returned transaction
		// until it is resumed.
		Transaction aTx = currentTransaction.get();

		// let's just remove the tx, we won't deal with enlisting other txs for the current thread
		if (aTx != null) {
			currentTransaction.remove();
		}

		return aTx;
	}
}
