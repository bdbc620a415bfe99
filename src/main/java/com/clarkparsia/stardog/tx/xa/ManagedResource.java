package com.clarkparsia.stardog.tx.xa;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * <p>Any resource (e.g., connection, database, whatever) which can support two-phase commit behavior</p>
 *
 */
public interface ManagedResource extends XAResource {

    /**
     * Get the resource manager which is managing this XAResource
     *
     * @return the ResourceManager for the Resource
     */
    public ResourceManager getResourceManager();

    /**
     * Returns the transaction this resource is currently started on, or null when it is not
     * associated.
     */
    public AbstractTx getTransaction() throws XAException;

    /**
     * ResourceManager uses this factory when this resource is the first to start a new xid.
     */
    public TxFactory getTxFactory();

    public byte[] getBranchId();
}
