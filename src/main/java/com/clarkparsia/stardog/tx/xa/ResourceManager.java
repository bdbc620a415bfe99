package com.clarkparsia.stardog.tx.xa;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * <p>Manages the associations between the {@link javax.transaction.xa.XAResource}'s and {@link
 * AbstractTx}'s.</p>
 *
 */
@Singleton
public final class ResourceManager {

    /**
     * Maintain a mapping between the currently active/delisted {@link javax.transaction.xa.XAResource}'s and the
     * transactions they are associated with.
     */
    private final Map<XAResource, Xid> resourceXids;

    /**
     * Mapping between the known {@link javax.transaction.xa.Xid}'s and the {@link AbstractTx}'s associated with them.
     */
    private final Map<Xid, AbstractTx> transactions;

    /**
     * Package-private; the instance comes from Guice. The insertion-ordered map makes recover()
     * return xids in start order.
     */
    ResourceManager() {
        resourceXids = Maps.newHashMap();

        transactions = Maps.newLinkedHashMap();
    }

    /**
     * Get the {@link AbstractTx} associated with the resource
     *
     * @param theResource the resource to get the transaction for
     * @return the transaction associated with the resource, or null if no association
     */
    public AbstractTx getTransaction(final XAResource theResource) throws XAException {
        final Xid aXid;

        // Each map has its own lock, and no method holds both at once.
        synchronized (resourceXids) {
            aXid = resourceXids.get(theResource);
        }

        // An unassociated resource gives null, but an associated xid with no transaction throws.
        if (aXid == null) {
            return null;
        }

        return findTransaction(aXid);
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        AbstractTx tx = findTransaction(xid);

        // One-phase commit runs prepare here, which writes the prepare record. That is followed by
        // commit1P instead of commit2P.
        if (onePhase) {
            if (tx.isRollBackOnly() || tx.isRolledBack()) {
                throw new XAException(xid + " cannot commit, transaction is rolled back or marked as rollback only.");
            }

            prepare(xid);

            if (!tx.isRecovered()) {
                tx.getLog().commit1P(xid.getGlobalTransactionId(), tx.getId());
            }
        }

        // These checks run after the one-phase prepare. A rollback-only transaction is refused
        // before the one-phase prepare writes any record.
        if (!tx.isPrepared()) {
            throw new XAException(xid + " cannot commit, transaction is not prepared ");
        }
        else if (tx.isRollBackOnly() || tx.isRolledBack()) {
            throw new XAException(xid + " cannot commit, transaction is rolled back or marked as rollback only.");
        }

        // Recovered transactions write nothing to the log in this method.
        if (!tx.isRecovered()) {
            if (!onePhase) {
                tx.getLog().commit2P(xid.getGlobalTransactionId(), tx.getId());
            }
        }

        // The transaction stays in the map after commit and is still listed by recover() until
        // forget or close removes it.
        tx.commit();

        tx.close();

        // Done is written only after both commit and close succeed. If either throws, the log ends
        // at the commit record.
        if (!tx.isRecovered()) {
            tx.getLog().done(xid.getGlobalTransactionId(), tx.getId());
        }
    }

    public void end(Xid xid, XAResource res, int i) throws XAException {
        // SUCCESS and FAIL drop the resource's association. SUSPEND keeps it and only marks the
        // transaction inactive.
        if (i == XAResource.TMSUCCESS) {
            delist(xid, res);
        } else if (i == XAResource.TMSUSPEND) {
            suspend(xid);
        } else if (i == XAResource.TMFAIL) {
            fail(xid, res);
        } else {
            throw new XAException("Unknown or unsupported XAResource flag: " + i);
        }
    }

    private void suspend(Xid xid) throws XAException {
        AbstractTx tx = findTransaction(xid);

        if (!tx.isActive()) {
            throw new XAException(xid + " is already suspended");
        }

        tx.setActive(false);
    }

    private void fail(Xid xid, XAResource res) throws XAException {
        final AbstractTx tx = findTransaction(xid);

        Xid delistXid;

        synchronized (resourceXids) {
            // The mapping is removed before the check. On a mismatch the resource stays unmapped
            // and the transaction is not marked rollback-only.
            delistXid = resourceXids.remove(res);
        }

        if (!xid.equals(delistXid)) {
            throw new XAException("Transaction that failed does not match the transaction the resource claims to be a part of: "
                    + xid);
        }

        tx.setRollBackOnly();
    }

    /**
     * Disassociate the resource from the specified transaction.  Specifically, remove the resource from the list of
     * resource in use by the specified transaction so it can be re-associated with a new transaction.
     *
     * @param xid  the xid of the associated transaction
     * @param res  the resource
     * @throws XAException if there has been a problem with the interaction between the resource and the transaction.
     */
    private void delist(Xid xid, XAResource res) throws XAException {
        Xid theCurVal;

        synchronized (resourceXids) {
            theCurVal = resourceXids.remove(res);
        }

        // Also throws when the resource was mapped to a different xid, and that mapping is already
        // removed.
        if (!(theCurVal != null && theCurVal.equals(xid))) {
            throw new XAException("Resource not a part of the specified transaction: " + xid);
        }
    }

    public void forget(Xid xid) throws XAException {
        // Throws for an unknown xid; the transaction is removed before the log is written.
        AbstractTx tx = removeTransaction(xid);

        if (!tx.isRecovered()) {
            tx.getLog().done(xid.getGlobalTransactionId(), tx.getId());
        }
    }

    public int prepare(Xid xid) throws XAException {
        AbstractTx tx = findTransaction(xid);

        tx.prepare();

        // The prepare record is written only after tx.prepare succeeds. The vote is always XA_OK,
        // never XA_RDONLY.
        tx.getLog().prepare(xid.getGlobalTransactionId(), tx.getId());

        return XAResource.XA_OK;
    }

    public Xid[] recover() throws XAException {
        Set<Xid> xids;

        synchronized (transactions) {
            xids = Sets.newLinkedHashSet(transactions.keySet());
        }

        // Holds every known xid regardless of state; the array is empty when there are none.
        Xid xidArr[] = new Xid[xids.size()];

        int i = 0;

        for (Xid anXids : xids) {
            xidArr[i++] = anXids;
        }

        return xidArr;
    }

    public void rollback(Xid xid) throws XAException {
        AbstractTx tx = findTransaction(xid);

        if (!tx.isRecovered()) {
            // The rollback record is written before the rollback runs. Done is written only if
            // both rollback and close succeed.
            tx.getLog().rollback(xid.getGlobalTransactionId(), tx.getId());
        }

        tx.rollback();

        tx.close();

        if (!tx.isRecovered()) {
            tx.getLog().done(xid.getGlobalTransactionId(), tx.getId());
        }
    }

    public void start(Xid xid, XAResource res, int i) throws XAException {
        // NOFLAGS enlists and may create the transaction, RESUME reactivates a suspended one, and
        // JOIN adds a resource to an existing one.
        if (i == XAResource.TMNOFLAGS) {
            enlist(xid, res);
        } else if (i == XAResource.TMRESUME) {
            resume(xid);
        } else if (i == XAResource.TMJOIN) {
            associate(xid, res);
        } else {
            throw new XAException("Unknown or unsupported XAResource flag: " + i);
        }
    }

    private void resume(Xid xid) throws XAException {
        final AbstractTx tx;

        // Resume only flips the active flag; resource mappings are not touched.
        synchronized (transactions) {
            tx = transactions.get(xid);
        }

        if (tx == null) {
            throw new XAException("Transaction does not exist");
        }

        if (tx.isActive()) {
            throw new XAException("Transaction is already active");
        }

        tx.setActive(true);
    }

    /**
     * Associate the resource with an existing transaction, used when the resource joins that transaction.
     *
     * @param xid the xid of the transaction being joined
     * @param res the resource which is joining the transaction
     * @throws XAException if there's a problem associating the resource with the transaction
     */
    private void associate(Xid xid, XAResource res) throws XAException {
        synchronized (transactions) {
            // the transaction needs to exist, i.e. already be enlisted
            if (!transactions.containsKey(xid)) {
                throw new XAException("Transaction does not exist");
            }
        }

        synchronized (resourceXids) {
            // if the resource has already been associated with a different transaction, then this is a failure
            if (resourceXids.containsKey(res)) {
                // Rejoining the same xid is allowed and just rewrites the mapping.
                if (!resourceXids.get(res).equals(xid)) {
                    throw new XAException("Resource already associated with a transaction");
                }
            }

            resourceXids.put(res, xid);
        }
    }

    private void enlist(Xid xid, XAResource res) throws XAException {
        // if the resource has already been enlisted, then somebody needs to first delist it before trying to add
        // it to a different transaction
        synchronized (resourceXids) {
            if (resourceXids.containsKey(res)) {
                throw new XAException("Cannot add resource to transaction, it is already a part of a transaction");
            }

            // The mapping is recorded before the transaction exists, and an exception below removes
            // it again.
            resourceXids.put(res, xid);
        }

        boolean aEnlisted = false;
        try {
            synchronized (transactions) {
                // A second resource starting the same xid reuses the existing transaction, and no new
                // start record is written.
                if (!transactions.containsKey(xid)) {
                    if (!(res instanceof ManagedResource)) {
                        // we don't know what to do with this resource, so reject it
                        throw new IllegalArgumentException("ResourceManager does not support non-ManagedResource objects");
                    }

                    final ManagedResource aResource = (ManagedResource) res;

                    // first creating the transaction
                    final AbstractTx aTx = aResource.getTxFactory().create(xid);

                    // The start record is written before the transaction is registered in the map.
                    aTx.getLog().start(xid, aTx.getId());

                    transactions.put(xid, aTx);
                }
            }
            aEnlisted = true;
        }
        finally {
            if (!aEnlisted) {
                synchronized (resourceXids) {
                    if (xid.equals(resourceXids.get(res))) {
                        resourceXids.remove(res);
                    }
                }
            }
        }
    }

    /**
     * Lookup the {@link AbstractTx} associated with the {@link Xid}
     *
     * @param xid the xid
     * @return the transaction corresponding with the xid
     * @throws XAException if there is no transaction with that xid.
     */
    private AbstractTx findTransaction(final Xid xid)
            throws XAException {
        final AbstractTx aTx;

        synchronized (transactions) {
            aTx = transactions.get(xid);
        }

        if (aTx == null) {
            throw new XAException("Unknown transaction id");
        }

        return aTx;
    }

    private AbstractTx removeTransaction(final Xid xid)
            throws XAException {
        final AbstractTx aTx;

        synchronized (transactions) {
            aTx = transactions.remove(xid);
        }

        if (aTx == null) {
            throw new XAException("Unknown transaction id");
        }

        return aTx;
    }

    /**
     * Removes the transaction and every resource mapped to it. An unknown xid only clears stale
     * mappings.
     */
    public void close(Xid xid) throws XAException {
        synchronized (transactions) {
            AbstractTx tx = transactions.remove(xid);

            if (tx != null) {
                tx.close();
            }
        }

        List<XAResource> toRemove = Lists.newArrayList();

        synchronized (resourceXids) {
            // Matches are collected first, because removing keys while iterating keySet would
            // throw ConcurrentModificationException.
            for (XAResource res : resourceXids.keySet()) {
                if (resourceXids.get(res).equals(xid)) {
                    toRemove.add(res);
                }
            }

            for (XAResource res : toRemove) {
                resourceXids.remove(res);
            }
        }
    }
}
