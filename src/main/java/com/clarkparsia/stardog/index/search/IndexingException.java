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
	 * @param theArg0 the message
	 */
	public IndexingException(String theArg0){
		super(theArg0);
	}

	/**
	 * Construct a new IndexingException instance
	 *
	 * @param theArg0 the message
	 * @param theArg1 the cause
	 */
	public IndexingException(String theArg0,Throwable theArg1){
		super(theArg0,theArg1);
	}

	/**
	 * Construct a new IndexingException instance
	 *
	 * @param theArg0 the cause
	 */
	public IndexingException(Throwable theArg0){
		super(theArg0);
	}
}
