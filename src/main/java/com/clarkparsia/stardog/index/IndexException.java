package com.clarkparsia.stardog.index;

/**
 * <p>Exception thrown when an operation on an index, its data or its connections fails.</p>
 */
public class IndexException extends Exception {

	/**
	 * Create a new IndexException
	 *
	 * @param theMessage the message associated with the exception
	 */
	public IndexException(final String theMessage) {
		super(theMessage);
	}

	/**
	 * Create a new IndexException
	 *
	 * @param theMessage the message associated with the exception
	 * @param theCause the original throwable being wrapped
	 */
	public IndexException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	/**
	 * Create a new IndexException
	 *
	 * @param theCause the original throwable being wrapped
	 */
	public IndexException(final Throwable theCause) {
		super(theCause);
	}
}
