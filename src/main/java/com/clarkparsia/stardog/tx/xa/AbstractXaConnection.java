/*
 * Holds a managed resource and a wrapped object of type T. Transaction lookup is delegated to that
 * resource, and close is left to subclasses.
 */
package com.clarkparsia.stardog.tx.xa;

import javax.transaction.xa.XAException;

public abstract class AbstractXaConnection<T> implements XaConnection<T> {
    private final ManagedResource xaResource;

    protected final T mObj;

    protected AbstractXaConnection(final ManagedResource theResource, final T theObj) {
        xaResource = theResource;

        mObj = theObj;
    }

    protected T getResource() {
        return mObj;
    }

    @Override
    public ManagedResource getXaResource() {
        return xaResource;
    }

    @Override
    public AbstractTx<T> getTransaction() throws XAException {
        return xaResource.getTransaction();
    }
}
