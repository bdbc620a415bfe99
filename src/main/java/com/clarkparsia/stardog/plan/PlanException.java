/*
 * Checked exception for plan failures; each constructor passes its message and cause straight to
 * Exception.
 */
package com.clarkparsia.stardog.plan;

public class PlanException extends Exception {

	public PlanException() {
		super();
	}

	public PlanException(final String message) {
		super(message);
	}

	public PlanException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public PlanException(final Throwable cause) {
		super(cause);
	}
}
