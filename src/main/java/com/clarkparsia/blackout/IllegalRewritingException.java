package com.clarkparsia.blackout;

/**
 * <p>Thrown when a set of clauses cannot be rewritten, for example when no query is given.</p>
 */
public class IllegalRewritingException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalRewritingException(final String theMessage) {
		super(theMessage);
	}

	public IllegalRewritingException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
