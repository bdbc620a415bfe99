/*
 * Checked exception raised when turning a plan into operators fails; its four constructors mirror
 * those of Exception.
 */
package com.clarkparsia.stardog.plan.eval;

public class TranslateException extends Exception {

	public TranslateException() {
	}

	public TranslateException(String message) {
		super(message);
	}

	public TranslateException(String message, Throwable cause) {
		super(message, cause);
	}

	public TranslateException(Throwable cause) {
		super(cause);
	}

}
