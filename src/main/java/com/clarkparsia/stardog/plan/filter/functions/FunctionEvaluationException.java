/*
 * Checked exception that function evaluation throws for a wrong argument count, a wrong argument
 * type, or a wrapped library error; the four constructors mirror those of Exception.
 */
package com.clarkparsia.stardog.plan.filter.functions;

/**
 * <p>Represents an error when evaluating a function.</p>
 *
 */
public final class FunctionEvaluationException extends Exception {

	public FunctionEvaluationException() {
		super();
	}

	public FunctionEvaluationException(String msg) {
		super(msg);
	}

	public FunctionEvaluationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public FunctionEvaluationException(Throwable cause) {
		super(cause);
	}
}
