/*
 * Builds the transaction that ResourceManager registers when an xid is first enlisted.
 */
package com.clarkparsia.stardog.tx.xa;

import javax.transaction.xa.Xid;

public interface TxFactory<T> {

    AbstractTx<T> create(Xid xid);

}
