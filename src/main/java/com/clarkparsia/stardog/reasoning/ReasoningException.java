/*
 * Checked exception for reasoning failures, with constructors for an optional message and an
 * optional cause.
 */
package com.clarkparsia.stardog.reasoning;

public class ReasoningException extends Exception {

	public ReasoningException() {
	
	}
	
	public ReasoningException(final String theMessage) {
		super(theMessage);
	}
	
	public ReasoningException(final Throwable theCause) {
		super(theCause);
	}
	 
	public ReasoningException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
