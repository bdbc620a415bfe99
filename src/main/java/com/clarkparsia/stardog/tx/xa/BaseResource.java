/*
 * Implements each XAResource call by handing it to a shared ResourceManager, passing this resource
 * where the manager tracks associations. Locally it keeps only a branch id, a timeout value, and
 * the transaction factory the manager uses when it first creates a transaction for an xid.
 */
package com.clarkparsia.stardog.tx.xa;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A base implementation for a {@link ManagedResource}.
 *
 */
public final class BaseResource implements ManagedResource {

    protected final ResourceManager mManager;

    /**
     * This value is only stored and reported by the timeout methods; nothing in this class acts on
     * it.
     */
    private int timeout = 120;

    /**
     * Left null by the two-argument constructor, so setTxFactory must run before a start with
     * TMNOFLAGS creates a new transaction.
     */
    private TxFactory txFactory;

    private final byte[] branchId;

    public BaseResource(final byte[] theBranchId, final ResourceManager theManager) {
        mManager = theManager;
        branchId = theBranchId;
    }

    public BaseResource(final byte[] theBranchId, final ResourceManager theManager, final TxFactory theFactory) {
        mManager = theManager;
        txFactory = theFactory;
        branchId = theBranchId;
    }

    @Override
    public byte[] getBranchId() {
        return branchId;
    }

    @Override
    public TxFactory getTxFactory() {
        return txFactory;
    }

    public void setTxFactory(final TxFactory theFactory) {
        txFactory = theFactory;
    }

    @Override
    public ResourceManager getResourceManager() {
        return mManager;
    }

    @Override
    public AbstractTx getTransaction() throws XAException {
        return getResourceManager().getTransaction(this);
    }

    @Override
    public void commit(final Xid xid, final boolean onePhase) throws XAException {
        mManager.commit(xid, onePhase);
    }

    @Override
    public void end(final Xid xid, final int i) throws XAException {
        mManager.end(xid, this, i);
    }

    @Override
    public void forget(final Xid xid) throws XAException {
        mManager.forget(xid);
    }

    @Override
    public int getTransactionTimeout() throws XAException {
        return timeout;
    }

    @Override
    public boolean isSameRM(final XAResource xaResource) throws XAException {
        // BaseResource does not override equals, so only the same instance matches, even when two
        // resources share one manager.
        return this.equals(xaResource);
    }

    @Override
    public int prepare(final Xid xid) throws XAException {
        return mManager.prepare(xid);
    }

    @Override
    public Xid[] recover(final int i) throws XAException {
        // The flag is ignored; every xid the manager holds is returned, in insertion order.
        return mManager.recover();
    }

    @Override
    public void rollback(final Xid xid) throws XAException {
        mManager.rollback(xid);
    }

    @Override
    public boolean setTransactionTimeout(final int i) throws XAException {
        // Any value, including zero or negative, is accepted.
        timeout = i;

        return true;
    }

    @Override
    public void start(final Xid xid, final int i) throws XAException {
        // TMNOFLAGS enlists the resource and creates the transaction if the xid is new, TMJOIN
        // needs an existing one, and TMRESUME reactivates a suspended one.
        mManager.start(xid, this, i);
    }
}
