/*
 * A JTA transaction that coordinates enlisted XA resources with a two-phase commit, dropping to a
 * one-phase commit when at most one resource is enlisted. Public commit and rollback go through
 * the owning StardogTxManager, while _commit and _rollback do the work. They notify
 * synchronizations, drive the resources, record the outcome in the manager's transaction log, then
 * reset the status to NO_TRANSACTION and close each branch in the manager's resource manager. The
 * atomic status is the state machine the methods check. Enlisting requires ACTIVE, delisting
 * accepts ACTIVE or MARKED_ROLLBACK, and registering synchronizations also accepts PREPARING.
 */
package com.clarkparsia.stardog.tx;

import com.clarkparsia.common.collect.Iterables2;
import com.clarkparsia.stardog.tx.impl.StardogXid;
import com.clarkparsia.stardog.tx.util.InterposedSynchronization;
import com.clarkparsia.stardog.tx.xa.ManagedResource;
import com.clarkparsia.stardog.util.ClassFinder;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A transaction object using a two-phase XA commit protocol.</p>
 *
 */
public final class StardogTransactionImpl implements Transaction {
	private static Logger log = LoggerFactory.getLogger(StardogTxManager.class);

	/**
	 * Global id created at construction; every branch Xid embeds it, the transaction log is keyed
	 * by it, and equals and hashCode compare only its bytes.
	 */
	private final byte[] id;

	/**
	 * Atomic so getStatus can read it without taking either lock.
	 */
	private AtomicInteger status = new AtomicInteger(Status.STATUS_ACTIVE);

	private List<Synchronization> synchronizations = Lists.newArrayList();

	/**
	 * Guards the synchronization list; reentrant because _commit and _rollback already hold it
	 * when the notify methods lock it again.
	 */
	private ReentrantLock syncLock = new ReentrantLock();

	/**
	 * Guards enlistment state; reentrant because _commit and _rollback hold it while
	 * commitResources and rollbackResources lock it again.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Enlistment order, which is also the order prepare, commit and rollback visit resources; a
	 * resource that joins an existing branch through isSameRM is never added here.
	 */
	private List<XAResource> enlistedResources = Lists.newArrayList();
	private Map<XAResource, ResourceBranch> branches = Maps.newHashMap();

	private StardogTxManager txManager;

	/**
	 * Splits synchronizations by whether they are wrapped as InterposedSynchronization, which sets
	 * their place in the notification order.
	 */
	private Predicate<Synchronization> interposedFilter = new ClassFinder<Synchronization>(InterposedSynchronization.class);
	private Predicate<Synchronization> otherFilter = Predicates.not(interposedFilter);

	StardogTransactionImpl(StardogTxManager txManager) {
		this.txManager = txManager;
		this.id = StardogXid.createGlobalId();
	}

	public byte[] getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		StardogTransactionImpl that = (StardogTransactionImpl) o;

		return Arrays.equals(id, that.id);

	}

	@Override
	public int hashCode() {
		return id != null ? Arrays.hashCode(id) : 0;
	}

	@Override
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
		txManager.commit();
	}

	/**
	 * Takes lock and then syncLock, the same order _rollback uses, and keeps both for the whole
	 * completion. It accepts only ACTIVE or MARKED_ROLLBACK. It reports an early rollback with
	 * RollbackException and a failed commit with HeuristicRollbackException, and uses
	 * HeuristicMixedException when the rollback itself fails.
	 */
	protected void _commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
		try {
			lock.lock();
			syncLock.lock();

			if (status.get() != Status.STATUS_ACTIVE &&
					status.get() != Status.STATUS_MARKED_ROLLBACK) {
				throw new IllegalStateException("Transaction status must be active or marked for rollback to commit");
			}

			boolean done = false;

			try {
				// Callbacks run before the rollback-only check, so a synchronization that calls
				// setRollbackOnly on this thread turns the commit into a rollback.
				notifyBeforeCompletion();

				if (status.get() == Status.STATUS_MARKED_ROLLBACK) {
					// do an early rollback
					try {
						rollbackResources();
					}
					catch (XAException e) {
						throw new HeuristicMixedException("Commit failed, set to rollback, rollback failed.  Message: " +
						                                  e.getMessage());
					}
					notifyAfterCompletion();
					// Set before throwing so the finally block still writes the end record to the
					// log.
					done = true;
					throw new RollbackException("Failed to commit, transaction rolledback");
				}

				String failMessage = null;

				Exception ex = null;
				try {
					commitResources();
				}
				catch (XAException e) {
					log.error("Commit failed, will perform auto rollback", e);
					failMessage = e.getMessage();
					ex = e;
					// A message-less exception is described by its class name, so the
					// HeuristicRollbackException below always states a reason.
					if (failMessage == null) {
						e.printStackTrace();
						failMessage = e.getClass().getName();
					}
				}

				// commitResources sets COMMITTED only after every non-read-only resource has
				// committed; a prepare veto leaves MARKED_ROLLBACK, and a failure leaves an
				// earlier status, so both reach the rollback branch.
				if (status.get() == Status.STATUS_COMMITTED) {
					notifyAfterCompletion();
					// got here because commitResources was successful
					done = true;
				}
				else {
					try {
						rollbackResources();
					}
					catch (XAException e) {
						e.printStackTrace();
						throw new HeuristicMixedException("Unable to commit, and rollback failed.  Message: " + e.getMessage());
					}
					notifyAfterCompletion();
					done = true;

					// Failures whose message contains this text are not logged again here; all
					// other failures are logged with their cause.
					if (ex == null || ex.getMessage() == null || !ex.getMessage().contains("IC validation failed")) {
						log.error("Commit failed, transaction rolled back.", ex);
					}
					throw new HeuristicRollbackException("Commit failed, transaction rolled back." +
					                                     (failMessage != null ? "  Reason was: " + failMessage : ""));
				}
			}
			finally {
				// If a rollback failure raised HeuristicMixedException, done is still false and no
				// end record is written.
				if (done) {
					// record the completion status in WAL
					try {
						txManager.getTxLog().endTx(id);
					}
					catch (IOException e) {
						throw new IllegalStateException("Failed to record transaction end state to logs.");
					}
				}

				// Runs on success and failure alike, so any later _commit or _rollback fails its
				// status check.
				status.set(Status.STATUS_NO_TRANSACTION);
				closeResources();
			}
		}
		finally {
			syncLock.unlock();
			lock.unlock();
		}
	}

	/**
	 * Closes every branch, including delisted ones; each failure is logged and the loop continues
	 * with the next branch.
	 */
	private void closeResources() {
		for (ResourceBranch branch : branches.values()) {
			try {
				txManager.getResourceManager().close(branch.xid);
			}
			catch (XAException e) {
				log.error("There was an error while closing the transaction within the ResourceManager.  " +
				          "Continuing with normal operations, but this could indicate a memory leak due to " +
				          "resources not being cleanly unallocated.", e);
			}
		}
	}

	@Override
	public boolean delistResource(XAResource xaRes, int flag) throws IllegalStateException, SystemException {
		if (xaRes == null) {
			throw new IllegalArgumentException("Null resource not allowed");
		}
		else if (flag != XAResource.TMSUCCESS &&
				 flag != XAResource.TMFAIL &&
				 flag != XAResource.TMSUSPEND) {
			throw new IllegalArgumentException("Cannot delist with flag: " + flag);
		}

		try {
			lock.lock();

			// A resource never enlisted returns false before any status check, whatever the
			// transaction state.
			ResourceBranch branch = branches.get(xaRes);
			if (branch == null) {
				// we have no branch, so our work is done.
				return false;
			}

			ensureActive();

			try {
				xaRes.end(branch.xid, flag);
			}
			catch (XAException e) {
				log.error("There was an error ending a resource's participation in the transaction", e);
				// Failing to end a branch dooms the whole transaction rather than raising an
				// exception.
				status.set(Status.STATUS_MARKED_ROLLBACK);
				return false;
			}

			// if we are suspending or failing, the status of the branch should be inactive, but enlisted
			if (flag == XAResource.TMSUSPEND || flag == XAResource.TMFAIL) {
				branch.active = false;
			}
			else {
				// After TMSUCCESS the branch stays in enlistedResources, so it is still prepared,
				// committed or rolled back with the rest.
				branch.enlisted = false;
			}

			return true;
		}
		finally {
			lock.unlock();
		}
	}

	private void ensureActive() throws IllegalStateException {
		if (!isActive()) {
			throw new IllegalStateException("Illegal transaction status: " + getTxStatusAsString(status.get()));
		}
	}

	private boolean isActive() {
		return status.get() == Status.STATUS_ACTIVE ||
		       status.get() == Status.STATUS_MARKED_ROLLBACK;
	}

	@Override
	public boolean enlistResource(XAResource xaRes) throws RollbackException, IllegalStateException, SystemException {
		if (xaRes == null) {
			throw new IllegalArgumentException("Null resource not allowed");
		}
		else if (status.get() == Status.STATUS_ROLLEDBACK ||
		         status.get() == Status.STATUS_ROLLING_BACK ||
		         status.get() == Status.STATUS_MARKED_ROLLBACK) {
			throw new RollbackException("Cannot enlist a resource in a transaction that is rolled back or marked for rollback");
		}

		ensureActive();

		try {
			lock.lock();

			// if the resource manager already participates in the tx, reuse its branch
			for (XAResource res : enlistedResources) {
				if (res.isSameRM(xaRes)) {
					ResourceBranch branch = branches.get(res);

					// a suspended branch is resumed, an active one is joined
					if (!branch.active) {
						// TMRESUME follows a TMSUSPEND or TMFAIL delist, which cleared active.
						xaRes.start(branch.xid, XAResource.TMRESUME);
					}
					else {
						xaRes.start(branch.xid, XAResource.TMJOIN);
					}

					branch.enlisted = true;
					branch.active = true;
					return true;
				}
			}

			// A random branch id is used unless the resource is a ManagedResource that supplies
			// its own.
			byte[] branchId = StardogXid.generateBranchId();

			if (xaRes instanceof ManagedResource) {
				branchId = ((ManagedResource)xaRes).getBranchId();
			}

			StardogXid xid = new StardogXid(id, branchId);

			ResourceBranch branch = new ResourceBranch(xaRes, xid);

			// The resource is recorded before start, so if start fails it is still rolled back
			// with the others once the transaction is marked for rollback.
			enlistedResources.add(xaRes);
			branches.put(xaRes, branch);

			xaRes.start(xid, XAResource.TMNOFLAGS);
			return true;
		}
		catch (XAException e) {
			log.error("There was an error enlisting a resource to the current transaction", e);
			status.set(Status.STATUS_MARKED_ROLLBACK);
			return false;
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public void rollback() throws IllegalStateException, SystemException {
		txManager.rollback();
	}

	/**
	 * Accepts ACTIVE, PREPARING or MARKED_ROLLBACK and sets MARKED_ROLLBACK first. If the
	 * resources fail to roll back, neither the end record nor the after-completion callbacks
	 * happen, but the finally block still resets the status and closes the branches.
	 */
	protected void _rollback() throws IllegalStateException, SystemException {
		lock.lock();
		syncLock.lock();

		try {
			if (status.get() != Status.STATUS_ACTIVE &&
					status.get() != Status.STATUS_PREPARING &&
					status.get() != Status.STATUS_MARKED_ROLLBACK) {
				throw new IllegalStateException("Transaction is not in valid state for rollback, current state is: " +
				                                getTxStatusAsString(status.get()));
			}

			status.set(Status.STATUS_MARKED_ROLLBACK);

			try {
				notifyBeforeCompletion();

				try {
					rollbackResources();
				}
				catch (XAException e) {
					throw new SystemException("Failed to rollback. Message: " + e.getMessage());
				}

				// record the completion status in WAL
				try {
					txManager.getTxLog().endTx(id);
				}
				catch (IOException e) {
					throw new SystemException("Failed to record transaction end state to logs.");
				}

				// Unlike _commit, the end record here is written before the after-completion
				// callbacks run.
				notifyAfterCompletion();
			}
			finally {
				status.set(Status.STATUS_NO_TRANSACTION);
				closeResources();
			}
		}
		finally {
			syncLock.unlock();
			lock.unlock();
		}
	}

	/**
	 * With zero or one resource the prepare phase is skipped and commit is called with onePhase
	 * true. With three resources, each is prepared in order; if the second votes XA_RDONLY, it is
	 * left out of the commit loop and the other two commit with onePhase false.
	 */
	private void commitResources() throws XAException {
		lock.lock();

		try {
			boolean onePC = enlistedResources.size() <= 1;
			List<XAResource> readOnly = Lists.newArrayList();
			if (!onePC) {
				status.set(Status.STATUS_PREPARING);

				for (XAResource xaRes : enlistedResources) {
					int prepareResult = xaRes.prepare(branches.get(xaRes).xid);
					// Any vote other than XA_OK or XA_RDONLY stops preparing. MARKED_ROLLBACK then makes
					// _commit roll back every branch, including ones already prepared.
					if (prepareResult == XAResource.XA_RDONLY) {
						readOnly.add(xaRes);
					}
					else if (prepareResult != XAResource.XA_OK) {
						status.set(Status.STATUS_MARKED_ROLLBACK);
						return;
					}
				}

				status.set(Status.STATUS_PREPARED);
			}

			// note the commit beginning in the WAL
			txManager.getTxLog().commitStart(id);

			status.set(Status.STATUS_COMMITTING);

			for (XAResource xaRes : enlistedResources) {
				if (!readOnly.contains(xaRes)) {
					xaRes.commit(branches.get(xaRes).xid, onePC);
				}
			}

			status.set(Status.STATUS_COMMITTED);
		}
		catch (IOException e) {
			throw new XAException(e.getMessage());
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Logs the rollback start and then rolls back every enlisted resource, read-only ones
	 * included. The first XAException stops the loop and leaves the status at ROLLING_BACK.
	 */
	private void rollbackResources() throws XAException {
		lock.lock();

		try {
			txManager.getTxLog().rollbackStart(id);

			status.set(Status.STATUS_ROLLING_BACK);

			for (XAResource xaRes : enlistedResources) {
				xaRes.rollback(branches.get(xaRes).xid);
			}

			status.set(Status.STATUS_ROLLEDBACK);
		}
		catch (IOException e) {
			throw new XAException(e.getMessage());
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Ordinary synchronizations run before interposed ones here; notifyAfterCompletion reverses
	 * that order.
	 */
	private void notifyBeforeCompletion() {
		syncLock.lock();
		try {
			for (Synchronization sync : Iterables2.filter(synchronizations, otherFilter)) {
				sync.beforeCompletion();
			}
			for (Synchronization sync : Iterables2.filter(synchronizations, interposedFilter)) {
				sync.beforeCompletion();
			}
		}
		finally {
			syncLock.unlock();
		}
	}

	private void notifyAfterCompletion() {
		syncLock.lock();
		try {
			// Normally COMMITTED or ROLLEDBACK, read once so every callback sees the same value.
			int commitStatus = status.get();
			for (Synchronization sync : Iterables2.filter(synchronizations, interposedFilter)) {
				sync.afterCompletion(commitStatus);
			}
			for (Synchronization sync : Iterables2.filter(synchronizations, otherFilter)) {
				sync.afterCompletion(commitStatus);
			}
		}
		finally {
			syncLock.unlock();
		}

	}

	@Override
	public void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException, SystemException {
		if (sync == null) {
			throw new IllegalArgumentException("Cannot provide a null Synchronization");
		}

		// Registration is refused with RollbackException while rolling back or rolled back, and
		// with IllegalStateException in every other state not listed first.
		switch (status.get()) {
			case Status.STATUS_ACTIVE:
			case Status.STATUS_MARKED_ROLLBACK:
			case Status.STATUS_PREPARING:
				syncLock.lock();
				try {
					synchronizations.add(sync);
				}
				finally {
					syncLock.unlock();
				}
				break;
			case Status.STATUS_ROLLEDBACK:
			case Status.STATUS_ROLLING_BACK:
				throw new RollbackException("Invalid transaction status for sync registration: " +
				                            getTxStatusAsString(status.get()));
			default:
				throw new IllegalStateException("Invalid transaction status for sync registration: " +
				                                getTxStatusAsString(status.get()));

		}
	}

	@Override
	public int getStatus() throws SystemException {
		return status.get();
	}

	@Override
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		// Accepts any state up to and including ROLLING_BACK, except COMMITTING; COMMITTED,
		// ROLLEDBACK and NO_TRANSACTION are rejected.
		lock.lock();
		try {
			if (status.get() != Status.STATUS_ACTIVE &&
					status.get() != Status.STATUS_PREPARING &&
					status.get() != Status.STATUS_PREPARED &&
					status.get() != Status.STATUS_MARKED_ROLLBACK &&
					status.get() != Status.STATUS_ROLLING_BACK) {
				throw new IllegalStateException("Tx status is: " + getTxStatusAsString(status.get()));
			}

			status.set(Status.STATUS_MARKED_ROLLBACK);
		}
		finally {
			lock.unlock();
		}
	}

	public static String getTxStatusAsString(int status) {
		switch (status) {
			case Status.STATUS_ACTIVE:
				return "STATUS_ACTIVE";
			case Status.STATUS_MARKED_ROLLBACK:
				return "STATUS_MARKED_ROLLBACK";
			case Status.STATUS_COMMITTED:
				return "STATUS_COMMITED";
			case Status.STATUS_COMMITTING:
				return "STATUS_COMMITING";
			case Status.STATUS_NO_TRANSACTION:
				return "STATUS_NO_TRANSACTION";
			case Status.STATUS_ROLLEDBACK:
				return "STATUS_ROLLEDBACK";
			case Status.STATUS_ROLLING_BACK:
				return "STATUS_ROLLING_BACK";
			case Status.STATUS_PREPARED:
				return "STATUS_PREPARED";
			case Status.STATUS_PREPARING:
				return "STATUS_PREPARING";
			case Status.STATUS_UNKNOWN:
				return "STATUS_UNKNOWN";
			default:
				// Codes outside the JTA constants keep their number, so a value of 42 shows as
				// STATUS_UNKNOWN(42).
				return "STATUS_UNKNOWN(" + status + ")";
		}
	}

	/**
	 * Per-resource branch state. Suspending or failing a delist clears active while keeping
	 * enlisted, and a successful delist clears enlisted; a new branch starts with both set.
	 */
	private static class ResourceBranch {
		Xid xid;
		XAResource resource;
		boolean active;
		boolean enlisted;

		private ResourceBranch(XAResource xaRes, Xid xid) {
			this.resource = xaRes;
			this.xid = xid;
			this.active = true;
			this.enlisted = true;
		}
	}
}
