/*
 * Builds an XaIndexConnection from a transaction id string, a branch log and an index connection.
 */
package com.clarkparsia.stardog.tx.xa;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.tx.log.TxBranchLog;

/**
 * <p>Abstract factory which creates {@link XaIndexConnection}'s</p>
 *
 */
public interface XaIndexConnectionFactory {

    XaIndexConnection create(String txId, TxBranchLog branchLog, IndexConnection conn);

}
