/*
 * Keeps server-side transactions alive between requests under random UUID keys. Four structures
 * share each key: a connection cache that expires entries after 10 minutes without access, plus
 * maps for the transaction manager, JTA transaction and owning principal. begin fills all four.
 * commit, rollback, resume and suspend require a live connection and the same principal as begin.
 * Entries are dropped by closeTransaction, by the completion synchronization, or by expiry, which
 * also rolls back and closes a still-open connection.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.server.IncorrectPrincipalTransactionException;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.MapMaker;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
final class TxTracker {

	private static final Logger log = LoggerFactory.getLogger(TxTracker.class);

	private final Cache<UUID, DatabaseConnection> connections;

	private final ConcurrentMap<UUID, TransactionManager> transactionManagers;
	private final ConcurrentMap<UUID, Transaction> transactions;
    private final ConcurrentMap<UUID, Object> principals;

	private static final long expireMinutes = 10L;

	private static Logger errorLog = LoggerFactory.getLogger(TxTracker.class);

	@Inject
	TxTracker() {
		// The concurrency level is one less than the processor count but at least 1, for example 7
		// on 8 processors and 1 on 1, since Guava rejects 0.
		connections = CacheBuilder.newBuilder().concurrencyLevel(Math.max(1, Runtime.getRuntime().availableProcessors() - 1))
								  .expireAfterAccess(expireMinutes, TimeUnit.MINUTES)
								  .removalListener(new RemovalListener<UUID, DatabaseConnection>() {
									  public void onRemoval(RemovalNotification<UUID, DatabaseConnection> theNotification) {
											// Only expiry counts as eviction. Explicit invalidate
											// calls from closeTransaction and afterCompletion skip
											// this rollback and close.
											if (theNotification.wasEvicted()) {
												try {
													transactionManagers.remove(theNotification.getKey());
													transactions.remove(theNotification.getKey());
													principals.remove(theNotification.getKey());

													if (theNotification.getValue() != null && theNotification.getValue().isOpen()) {
														theNotification.getValue().rollback();
														theNotification.getValue().close();
													}
												} catch (StardogException e) {
													errorLog.error("There was an error while attempting to expire the transaction {}, the message was: {}", theNotification.getKey(), e.getMessage());
												}
											}
										}
									  })
								  .build();

		transactions = new MapMaker().concurrencyLevel(Math.max(1, Runtime.getRuntime().availableProcessors() - 1)).makeMap();
		transactionManagers = new MapMaker().concurrencyLevel(Math.max(1, Runtime.getRuntime().availableProcessors() - 1)).makeMap();
        principals = new MapMaker().concurrencyLevel(Math.max(1, Runtime.getRuntime().availableProcessors() - 1)).makeMap();
	}

    /**
     *
     * @param theTxManager the transaction manager to begin the new transaction with
     * @param theConn the connection used during this transaction, this transaction will track this connection
     * @return the uuid that represents this transaction
     * @throws StardogException
     */
	public UUID begin(TransactionManager theTxManager, DatabaseConnection theConn) throws StardogException {
		Preconditions.checkNotNull(theTxManager, "There must be a transaction manager to begin a transaction instance");
		Preconditions.checkNotNull(theConn, "There must be a connection to create the transaction against");

		// A random UUID is the only handle a client holds, and every later call is looked up by
		// it.
		UUID aTxName = UUID.randomUUID();

		// The connection is begun before it is stored, so a begin failure leaves no entries.
		theConn.begin();

		connections.put(aTxName, theConn);
        principals.put(aTxName, SecurityUtils.getSubject().getPrincipal());
		
		try {
			Transaction aTx = theTxManager.getTransaction();

			// Lets the maps clean themselves up however the JTA transaction ends.
			aTx.registerSynchronization(new TxCompletionSync(aTxName));
            
			transactionManagers.put(aTxName, theTxManager);
			transactions.put(aTxName, aTx);

			return aTxName;
		}
		catch (RollbackException e) {
			throw new StardogException(e);
		}
		catch (SystemException e) {
			throw new StardogException(e);
		}
	}

	/**
	 * Harmless for an unknown id.
	 */
	public void closeTransaction(UUID theTx) throws StardogException {
		transactionManagers.remove(theTx);
        principals.remove(theTx);
		transactions.remove(theTx);
		DatabaseConnection conn = connections.getIfPresent(theTx);
		
		if (conn != null) {
			// Invalidated before close so the removal listener does not treat it as expiry and
			// roll back.
			connections.invalidate(theTx);

			conn.close();
		}
	}

	public void commit(UUID theTx) throws StardogException, UnknownTransactionException {
		// getIfPresent counts as an access, so each lookup restarts the 10-minute expiry window.
		DatabaseConnection conn = connections.getIfPresent(theTx);

		if (conn == null) {
			throw new UnknownTransactionException(theTx);
		}

        Object aPrincipal = SecurityUtils.getSubject().getPrincipal();

        // A transaction can be completed only by the principal that began it.
        if (!aPrincipal.equals(principals.get(theTx))) {
            throw new IncorrectPrincipalTransactionException(theTx);
        }

        // The entries are not removed here; that is left to closeTransaction or the completion
        // synchronization.
        conn.commit();
	}

	public DatabaseConnection resume(UUID theTx) throws StardogException, UnknownTransactionException {
		final DatabaseConnection conn = connections.getIfPresent(theTx);

		if (conn == null) {
			throw new UnknownTransactionException(theTx);
		}

		final Object principal = SecurityUtils.getSubject().getPrincipal();

		if (!principal.equals(principals.get(theTx))) {
			throw new IncorrectPrincipalTransactionException(theTx);
		}

		try {
			// Reattaches the stored JTA transaction to the calling thread through its own manager.
			transactionManagers.get(theTx).resume(transactions.get(theTx));

			return conn;
		}
		catch (InvalidTransactionException e) {
			throw new StardogException(e);
		}
		catch (IllegalStateException e) {
			throw new StardogException(e);
		}
		catch (SystemException e) {
			throw new StardogException(e);
		}
	}

	
	public void suspend(UUID theTx) throws  StardogException, UnknownTransactionException {
		if (connections.getIfPresent(theTx) == null) {
			throw new UnknownTransactionException(theTx);
		}

        final Object principal = SecurityUtils.getSubject().getPrincipal();

        if (!principal.equals(principals.get(theTx))) {
            throw new IncorrectPrincipalTransactionException(theTx);
        }

		try {
            // suspend returns the transaction bound to this thread. A missing transaction or a
            // different one is turned into an IllegalStateException, which the catch below wraps.
            Transaction aTx = transactionManagers.get(theTx).suspend();

            if (aTx != null && aTx.equals(transactions.get(theTx))) {
                return;
            }

			throw new IllegalStateException();
		}
        catch (IllegalStateException e) {
            throw new StardogException(e);
        }
    	catch (SystemException e) {
			throw new StardogException(e);
		}
	}

	public void rollback(UUID theTx) throws StardogException, UnknownTransactionException {
		DatabaseConnection conn = connections.getIfPresent(theTx);

		if (conn == null) {
			throw new UnknownTransactionException(theTx);
		}
		
        final Object principal = SecurityUtils.getSubject().getPrincipal();

        if (!principal.equals(principals.get(theTx))) {
            throw new IncorrectPrincipalTransactionException(theTx);
        }

        conn.rollback();
	}

	/**
	 * Registered once per transaction in begin. It clears all four entries for its id whatever the
	 * completion status is.
	 */
	private final class TxCompletionSync implements Synchronization {
		private final UUID txId;

		public TxCompletionSync(UUID theTxId) {
			txId = theTxId;
		}

		@Override
		public void afterCompletion(int theStatus)  {
			transactions.remove(txId);
			transactionManagers.remove(txId);
			// An explicit invalidate is not an eviction, so the connection is neither rolled back
			// nor closed here.
			connections.invalidate(txId);
            principals.remove(txId);
		}

		@Override
		public void beforeCompletion() {	
		}
	}
}
