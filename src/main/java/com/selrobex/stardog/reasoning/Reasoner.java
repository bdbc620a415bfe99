package com.selrobex.stardog.reasoning;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.stardog.index.IndexConnection;

/**
 * Database-level reasoner; ConnectableReasoner creates it once through a ReasonerFactory.
 */
public interface Reasoner {

	/**
	 * Return true if the current state of the knowledge base is consistent
	 * 
	 * @return true if the knowledge base is consistent, false otherwise
	 */
	boolean isConsistent();
	
	ReasonerConnection openConnection(IndexConnection theIndexConnection) throws ReasoningException;
	
	/**
	 * Return a knowledge base with the schema statements loaded into it.
	 * 
	 * @return the schema-only knowledge base used by this reasoner.
	 */
	KnowledgeBase getSchema();

	/**
	 * Called on optimize when that option is set, and after commits made over non-reasoning
	 * connections.
	 */
	void markDirty();
	
	void close();
	
}
