package com.clarkparsia.stardog.reasoning.xa;

import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.reasoning.StardogExplainer;
import com.clarkparsia.stardog.tx.xa.XaConnection;
import com.google.common.base.Charsets;

import java.util.Collection;

import javax.transaction.xa.XAException;

import org.openrdf.model.URI;

/**
 * <p>XA transaction aware ReasonerConnection.</p>
 * 
 */
public interface XaReasonerConnection extends XaConnection<ReasonerConnection> {
	/**
	 * Appended to the base name to build the branch id. The bytes are ASCII, so decoding them with
	 * the default charset gives the same text.
	 */
	byte[] ID = "papi".getBytes(Charsets.UTF_8);

	/**
	 * Perform reasoning on current model.
	 * 
	 *  @throws XAException
	 */
	void performReasoning() throws XAException;
	
	/**
	 * Determine whether the union of the given graphs is consistent.
	 * 
	 * @param theGraphs  graphs to include in the consistency check
	 * @return <code>true</code> if the graphs are consistent, <code>false</code> otherwise
	 * @throws XAException
	 */	
	boolean isConsistent(final Collection<URI> theGraphs) throws XAException;
	
	/**	 
	 * @return the explanation generator 
	 */
	StardogExplainer getExplainer();
}
