/*
 * Thin UserTransaction view over a TransactionManager. Each lifecycle call forwards to the
 * manager, so it acts on whatever transaction the manager currently ties to the calling thread,
 * not on one captured when this object was made.
 */
package com.clarkparsia.stardog.tx;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public final class UserTransactionImpl implements UserTransaction {

	private TransactionManager transactionManager;

	/**
	 * Package-private; the manager's createUserTransaction passes itself here.
	 */
	UserTransactionImpl(TransactionManager txManager) {
		this.transactionManager = txManager;
	}

	@Override
	public void begin() throws NotSupportedException, SystemException {
		transactionManager.begin();
	}

	@Override
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
		transactionManager.commit();
	}

	@Override
	public void rollback() throws IllegalStateException, SecurityException, SystemException {
		transactionManager.rollback();
	}

	@Override
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		transactionManager.setRollbackOnly();
	}

	@Override
	public int getStatus() throws SystemException {
		return transactionManager.getStatus();
	}

	@Override
	public void setTransactionTimeout(int i) throws SystemException {
		// Timeouts are refused with an unchecked exception, unlike the manager's own
		// setTransactionTimeout, which only checks that a transaction is active.
		throw new UnsupportedOperationException();
	}
}
