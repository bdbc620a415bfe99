package com.clarkparsia.blackout;

/**
 * <p>Thrown when a query cannot be turned into clauses.</p>
 */
public class InvalidQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidQueryException(final String theMessage) {
		super(theMessage);
	}
}
