package com.clarkparsia.stardog.index.search;

/**
 * Great name, huh? Anyway, an explicit interface describing the search configuration when search
 * is enabled.
 *
 * 
 */
public interface SearchSupport{

	/**
	 * Return the indexing strategy to use when indexing resources
	 * @return the indexing strategy
	 */
	public IndexingStrategy getIndexingStrategy();

	/**
	 * Factory for the search index that the strategy above fills.
	 */
	public SearchIndexFactory getIndexFactory();
}
