package com.clarkparsia.stardog.api.search;

import com.clarkparsia.stardog.StardogException;

/**
 * <p>An interface to Stardog's search capabilities</p>
 * 
 */
public interface Searcher {

	/**
	 * <p>Set the max number of hits to retrieve in the final results</p>
	 * 
	 * @param theLimit the maximum number of results to return
	 * @return this object for method chaining
	 */
	public Searcher limit(int theLimit);
	
	/**
	 * <p>Set the offset of the search into the results (i.e. return results limit, starting at offset)</p>
	 * 
	 * @param theOffset the offset into the result set
	 * @return this object for method chaining
	 */
	public Searcher offset(int theOffset);
	
	/**
	 * <p>Set the search query to be used</p>
	 * 
	 * @param theString the search query
	 * @return this object for method chaining
	 */
	public Searcher query(String theString);
	
	/**
	 * <p>The threshold to use for cutting off results which have a score less than this amount.
	 * Only results with a score this value or greater will be returned.</p>
	 * 
	 * @param theScoreThreshold the minimum threshold for results
	 * @return this object for method chaining
	 */
	public Searcher threshold(double theScoreThreshold);

	/**
	 * <p>Do the query and return the results</p>
	 *
	 * @return the results of the query
	 * @throws StardogException thrown if there is a problem running the query
	 */
	public SearchResults search() throws StardogException;
}
