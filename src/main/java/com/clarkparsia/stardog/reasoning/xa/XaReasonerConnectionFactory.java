/*
 * Builds an XA-aware reasoner connection from a base name, a transaction branch log and the
 * reasoner connection it wraps.
 */
package com.clarkparsia.stardog.reasoning.xa;

import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.tx.log.TxBranchLog;

public interface XaReasonerConnectionFactory {
	XaReasonerConnection create(final String theBaseName,
	                            final TxBranchLog theLog,
	                            final ReasonerConnection theDelegate);
}
