package com.clarkparsia.stardog.index.search;

/**
 * Checked exception for failures of the search index: opening, reading, writing or closing it and
 * its connections.
 */
public class SearchException extends Exception {

	/**
	 * Construct a new SearchException instance
	 *
	 * @param theMessage the message
	 */
	public SearchException(final String theMessage) {
		super(theMessage);
	}

	/**
	 * Construct a new SearchException instance
	 *
	 * @param theCause the cause
	 */
	public SearchException(final Throwable theCause) {
		super(theCause);
	}
}
