package com.clarkparsia.stardog.index.search;

/**
 * A subclass of SearchException indicating the index located at a given directory is obsolete
 *
 * @see com.clarkparsia.stardog.index.search.SearchIndexFactory#create(java.io.File)
 * 
 */
public final class ObsoleteIndexException extends SearchException{
	/**
	 * Construct a new ObsoleteIndexException instance
	 *
	 * @param theMessage the message
	 */
	public ObsoleteIndexException(String theMessage){
		// Only takes a message. Because it is a SearchException, catch blocks for SearchException
		// also catch it.
		super(theMessage);
	}
}
