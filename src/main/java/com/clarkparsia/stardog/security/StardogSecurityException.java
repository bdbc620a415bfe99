package com.clarkparsia.stardog.security;

import com.clarkparsia.stardog.StardogException;

/**
 * An exception to signal security errors, optionally caused by further exceptions
 * thrown from internal functions.
 *
 */
public class StardogSecurityException  extends StardogException{

	/**
	 * Base type of the security exceptions here and itself a StardogException, so one catch covers
	 * them all.
	 */
	public StardogSecurityException() {
	}

	public StardogSecurityException(String message) {
		super(message);
	}

	public StardogSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	public StardogSecurityException(Throwable cause) {
		super(cause);
	}
}
