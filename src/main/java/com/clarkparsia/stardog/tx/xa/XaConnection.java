/*
 * Pairs an XA resource with its current transaction and a close that releases the connection.
 */
package com.clarkparsia.stardog.tx.xa;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

public interface XaConnection<T> {

    public XAResource getXaResource();

    public AbstractTx<T> getTransaction() throws XAException;

    /**
     * Close the connection, release resources
     */
    public void close();
}
