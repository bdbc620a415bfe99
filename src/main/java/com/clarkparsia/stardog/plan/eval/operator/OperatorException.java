/*
 * Checked exception thrown when operators iterate, close or skip, and when solution hashtables and
 * lists are iterated.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public final class OperatorException extends Exception {
	public OperatorException() {
	}

	public OperatorException(final String message) {
		super(message);
	}

	public OperatorException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public OperatorException(final Throwable cause) {
		super(cause);
	}
}
