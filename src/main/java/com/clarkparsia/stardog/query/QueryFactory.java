package com.clarkparsia.stardog.query;

import com.clarkparsia.stardog.StardogException;

/**
 * Factory for creating Stardog queries
 *
 * 
 */
public interface QueryFactory {

	/**
	 * Create a Stardog query
	 *
	 * @param qry the query to create
	 * @param baseURI the base URI of the query
	 * @return the query
	 * @throws com.clarkparsia.stardog.StardogException if there is an exception creating the query
	 */
	public IndexQuery createQuery(String qry, String baseURI) throws StardogException;

}
