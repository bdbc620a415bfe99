package com.clarkparsia.stardog.plan.filter;

/**
 * An exception thrown when the value provider cannot provide a value
 */
public class ValueProviderException extends Exception {	
	/**
	 * It is a checked exception, so every caller of get or isTrue must handle or declare it.
	 */
	public ValueProviderException() {
		super();
	}
	
	public ValueProviderException(final String theMessage) {
		super(theMessage);
	}
	
	public ValueProviderException(final String theMessage, final Throwable theThrowable) {
		super(theMessage, theThrowable);
	}	
	
	public ValueProviderException(final Throwable theThrowable) {
		super(theThrowable);
	}			
}
