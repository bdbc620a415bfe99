package com.clarkparsia.stardog.api.search;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;

/**
 * <p>A connection to Stardog that supports searching</p>
 * 
 */
public interface SearchConnection extends Connection {
	
	/**
	 * <p>Return an object for performing searches on the underlying database.</p>
	 * 
	 * <p>See {@link Searcher} for the available search options.</p>
	 * 
	 * @return an object through which searches can be performed
	 * @throws StardogException thrown if the searcher cannot be created
	 */
	public Searcher search() throws StardogException;
}
