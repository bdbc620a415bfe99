package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.index.IndexConnection;

/**
 * Interface for a service which maintains the materialization of reasoning
 * entailments over the index so that they can be queried for. 
 */
public interface Reasoner {
	/**
	 * Get the Reasoning type of this reasoner
	 */
	public ReasoningType getReasoningType();
	
	/**
	 * Create a new reasoner connection
	 * @param theConn the repository connection for which the reasoner should be opened
	 */
	public ReasonerConnection openConnection(final IndexConnection theConn) throws ReasoningException;
	
	/**
	 * Closes the Reasoner and frees up any resources used by the reasoner
	 */
	public void close();
	
	/**
	 * Instruct the reasoner service that data is dirty and may require (incremental) re-materialization
	 */
	public void markDirty();
	
	/**
	 * Is the system which is reasoned over consistent?
	 * 
	 * @return Yes, no, or dont know
	 */
	public Boolean isConsistent();
}
