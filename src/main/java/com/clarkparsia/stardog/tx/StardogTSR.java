/*
 * Implements the JTA synchronization registry on top of a TransactionManager whose current
 * transaction must be a StardogTransactionImpl. Each transaction is identified by a key built from
 * its global id, and each key owns a map of resources. When the first resource for a transaction
 * is stored, an interposed synchronization is registered that removes that map after the
 * transaction completes. Every public method is synchronized on the registry, and checked JTA
 * exceptions are rethrown unchecked because the interface methods do not declare them.
 */
package com.clarkparsia.stardog.tx;

import com.clarkparsia.stardog.tx.util.ByteArray;
import com.clarkparsia.stardog.tx.util.InterposedSynchronization;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An implementation of the TransactionSynchronizationRegistry
 *
 */
public final class StardogTSR implements TransactionSynchronizationRegistry {
	private static Logger log = LoggerFactory.getLogger(StardogTxManager.class);

	private TransactionManager txManager;
	/**
	 * Outer map keyed by transaction key; each inner map is created lazily by putResource.
	 */
	private Map<Object, Map<Object, Object>> resources =  Collections.synchronizedMap(Maps.<Object, Map<Object, Object>>newHashMap());

	public StardogTSR(TransactionManager txManager) {
		this.txManager = txManager;
	}

	@Override
	public synchronized Object getTransactionKey() {
		try {
			Transaction tx = txManager.getTransaction();
			if (tx == null) {
				return null;
			}
			else if (!(tx instanceof StardogTransactionImpl)) {
				throw new IllegalArgumentException("Unsupported transaction type");
			}

			// A new key object is built on every call, so the resources map finds an earlier entry
			// only through the key's equals and hashCode.
			return new ByteArray(((StardogTransactionImpl)tx).getId());
		}
		catch (SystemException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void putResource(Object key, Object value) {
		Object txKey = getTransactionKey();
		if (txKey == null) {
			throw new IllegalStateException("No current transaction.");
		}

		Map<Object, Object> resourcesForTx = resources.get(txKey);
		if (resourcesForTx == null) {
			// The cleanup is registered only when a transaction's map is first created, so it runs
			// once per transaction; registration fails if the transaction no longer accepts
			// synchronizations.
			resourcesForTx = Maps.newHashMap();
			// The transaction's map is dropped once the transaction completes.
			registerInterposedSynchronization(new Synchronization() {
				@Override
				public void beforeCompletion() {
				}

				@Override
				public void afterCompletion(int status) {
					resources.remove(txKey);
				}
			});
		}

		resourcesForTx.put(key, value);
		// On the first insertion this publishes the new map; later calls replace the entry with
		// the same map.
		resources.put(txKey, resourcesForTx);
	}

	@Override
	public synchronized Object getResource(Object key) {
		Object txKey = getTransactionKey();
		if (txKey == null) {
			throw new IllegalStateException("No current transaction.");
		}
		else if (key == null) {
			throw new NullPointerException("Null keys not allowed");
		}

		// If nothing was put under this transaction yet, there is no map and null is returned.
		Map<Object, Object> resourcesForTx = resources.get(txKey);
		return resourcesForTx == null ? null : resourcesForTx.get(key);
	}

	@Override
	public synchronized void registerInterposedSynchronization(Synchronization sync) {
		try {
			Transaction tx = txManager.getTransaction();
			if (tx == null) {
				throw new IllegalStateException("No current transaction");
			}
			// The wrapper lets the transaction tell these callbacks apart from ordinary ones: they
			// run after ordinary ones before completion and ahead of them after completion.
			tx.registerSynchronization(new InterposedSynchronization(sync));
		}
		catch (SystemException e) {
			throw new RuntimeException(e);
		}
		catch (RollbackException e) {
			// Raised by the transaction when it is rolling back or rolled back, so registration is
			// refused.
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized int getTransactionStatus() {
		try {
			return txManager.getStatus();
		}
		catch (SystemException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void setRollbackOnly() {
		try {
			txManager.setRollbackOnly();
		}
		catch (SystemException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized boolean getRollbackOnly() {
		try {
			// Only STATUS_MARKED_ROLLBACK counts; a transaction already rolling back or rolled
			// back reports false.
			return txManager.getStatus() == Status.STATUS_MARKED_ROLLBACK;
		}
		catch (SystemException e) {
			log.error("Exception trying to get current transaction status", e);
			throw new RuntimeException(e);
		}
	}
}
