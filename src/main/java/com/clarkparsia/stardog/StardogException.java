package com.clarkparsia.stardog;

/**
 * <p>Exception thrown during database operations</p>
 *
 */
public class StardogException extends Exception {

	/**
	 * Create a new StardogException
	 */
	public StardogException() {
	}

	/**
	 * Create a new StardogException
	 *
	 * @param theString the message associated with the exception
	 */
	public StardogException(String theString) {
		super(theString);
	}

	/**
	 * Create a new StardogException
	 *
	 * @param theString the message associated with the exception
	 * @param theThrowable the original throwable being wrapped
	 */
	public StardogException(String theString, Throwable theThrowable) {
		// The wrapped throwable is kept as the cause and returned by getCause().
		super(theString, theThrowable);
	}

	/**
	 * Create a new StardogException
	 * @param theThrowable the original throwable being wrapped
	 */
	public StardogException(Throwable theThrowable) {
		// With only a cause, the message becomes the cause's toString(), or null if the cause is
		// null.
		super(theThrowable);
	}
}
