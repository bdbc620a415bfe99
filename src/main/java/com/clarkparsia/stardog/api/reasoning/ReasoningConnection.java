package com.clarkparsia.stardog.api.reasoning;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.reasoning.StardogExplainer;

import java.util.Collection;

import org.openrdf.model.URI;

/**
 * <p>Interface to a connection with Stardog that supports reasoning. The method signatures are the same as
 * {@link com.clarkparsia.stardog.api.Connection} but additionally consistency and satisfiability checks
 * are included.</p>
 * 
 */
public interface ReasoningConnection extends Connection, StardogExplainer {

	/**
	 * <p>Returns true if and only if the current reasoning connection is consistent.</p>
	 * 
	 * @throws StardogException thrown when a connection to the database cannot be checked for consistency 
	 */
	public boolean isConsistent() throws StardogException;
	
	/**
	 * <p>Same as {@link #isConsistent()} but performed against the given set of graphs rather than the entire database</p>
	 * 
	 * @param uris the set of graphs to check for consistency
	 * @return true if the given graphs are consistent
	 * @throws StardogException thrown when the underlying database cannot be checked for consistency
	 */
	public boolean isConsistent(Collection<URI> uris) throws StardogException;
	
	/**
	 * <p>Returns whether the entity identified by the given URI is satisfiable</p>
	 * 
	 * @param theEntityURI the entity to check
	 * @return true if the entity is satisfiable
	 * @throws StardogException thrown when the check cannot be performed
	 */
	public boolean isSatisfiable(URI theEntityURI) throws StardogException;
	
	/**
	 * <p>Access the underlying "base" connection used to produce the current connection</p>
	 * 
	 * @return the base connection relative to the current connection
	 */
	public Connection getBaseConnection() throws StardogException;
}
