package com.clarkparsia.stardog.index.search;

public interface Searchable {

    /**
     * Any negative threshold disables the minimum score, following getThreshold.
     */
    public static final float NO_MINIMUM_THRESHOLD = -1.0f;

    public static final int DEFAULT_LIMIT = 50;

    /**
     * Property URI for text-match patterns. It must match the exact string used in queries, or
     * text search is never triggered.
     */
    public static final String MATCH_PREDICATE = "http://jena.hpl.hp.com/ARQ/property#textMatch";

    /**
     * The minimum score a hit must have to be returned.
     *
     * @return the minimum score; a value less than 0 is no minimum.
     */
    public double getThreshold();

    /**
     * Pass a negative value to accept hits of any score.
     */
    public void setThreshold(double theThreshold);

    /**
     * The default limit to the number of results.
     *
     * @return the default limit
     */
    public int getDefaultLimit();

    public void setDefaultLimit(int theLimit);

    /**
     * Return search results matching the given search string, in the named graphs, starting at result index
     * offset and limited to limit results.
     *
     * @param theSearchString the search string
     * @param theGraphs the named graphs to search
     * @param offset the starting offset result index
     * @param limit the limit on the number of results to return
     * @return the found results
     */
    public InternalSearchResults search(String theSearchString, long[] theGraphs, int offset, int limit) throws SearchException;

    /**
     * Return the search results matching the given search string.
     *
     * @param theSearchString the search string
     * @return the found resources
     */
    public InternalSearchResults search(String theSearchString, int offset, int limit) throws SearchException;

    /**
     * Return the search results from the given named graphs that match the given search string.
     *
     * @param theSearchString the search string
     * @param theGraphs the named graphs to search in
     * @return the found resources
     */
    public InternalSearchResults search(String theSearchString, long[] theGraphs) throws SearchException;
    
    /**
     * Return the search results matching the given search string.
     *
     * @param theSearchString the search string
     * @return the found resources
     */
    public InternalSearchResults search(String theSearchString) throws SearchException;
}
