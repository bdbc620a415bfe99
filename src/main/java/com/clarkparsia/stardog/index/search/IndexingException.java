package com.clarkparsia.stardog.index.search;

/**
 * Checked exception for indexing failures. IndexingUtils wraps IndexException in it, so callers
 * handle fewer exception types.
 */
public class IndexingException extends Exception{

	/**
	 * Construct a new IndexingException instance
	 *
	 */
	public IndexingException(){
		super();
	}

	/**
	 * Construct a new IndexingException instance
	 *
	 * @param theMessage the message
	 */
	public IndexingException(String theMessage){
		super(theMessage);
	}

	/**
	 * Construct a new IndexingException instance
	 *
	 * @param theMessage the message
	 * @param theCause the cause
	 */
	public IndexingException(String theMessage,Throwable theCause){
		super(theMessage,theCause);
	}

	/**
	 * Construct a new IndexingException instance
	 *
	 * @param theCause the cause
	 */
	public IndexingException(Throwable theCause){
		super(theCause);
	}
}
