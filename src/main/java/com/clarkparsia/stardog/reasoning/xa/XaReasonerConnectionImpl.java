/*
 * Wraps a ReasonerConnection as an XA resource. The constructor builds a BaseResource for it, and
 * performReasoning adds a command to the current transaction. isConsistent, getExplainer and close
 * go directly to mObj.
 */
package com.clarkparsia.stardog.reasoning.xa;

import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.reasoning.StardogExplainer;
import com.clarkparsia.stardog.tx.impl.StardogXid;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.xa.AbstractXaConnection;
import com.clarkparsia.stardog.tx.xa.BaseResource;
import com.clarkparsia.stardog.tx.xa.ResourceManager;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;

import javax.transaction.xa.XAException;

import org.openrdf.model.URI;

final class XaReasonerConnectionImpl extends AbstractXaConnection<ReasonerConnection> implements XaReasonerConnection {

	@Inject
	XaReasonerConnectionImpl(final ResourceManager theManager,
	                         @Assisted final String theBaseName,
	                         @Assisted final TxBranchLog theLog,
	                         @Assisted final ReasonerConnection theDelegate) {
		// The ID bytes are turned back into a String and appended to the base name before the
		// branch id is generated. The resource's log is a ReasonerBranchLog built from the given
		// log and the delegate.
		super(new BaseResource(StardogXid.generateBranchId(theBaseName + (new String(ID))),
		                       theManager,
		                       new ReasonerBranchLog(theLog, theDelegate)),
		      theDelegate);
	}

	/**
	 * Close the underlying reasoner connection
	 */
	@Override
	public void close() {
		mObj.close();
	}

	@Override
	public void performReasoning() throws XAException {
		// Nothing is called on mObj here. A new ReasonerCommand is only added to the current
		// transaction.
		getTransaction().addCommand(new ReasonerCommand());
	}

	@Override
	public boolean isConsistent(final Collection<URI> theGraphs) throws XAException {
		// Calls mObj directly and adds no command to the transaction.
		return mObj.isConsistent(theGraphs);
	}

	@Override
	public StardogExplainer getExplainer() {
		return mObj.getExplainer();
	}
}
