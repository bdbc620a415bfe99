package com.clarkparsia.stardog.security;

/**
 * A specialization of the StardogSecurityException to signal that the Authentication of a user has
 * failed, e.g. on login.
 *
 */

public class StardogAuthenticationException extends StardogSecurityException{

	/**
	 * Marks a failed login. Refused commands use StardogAuthorizationException instead.
	 */
	public StardogAuthenticationException() {
	}

	public StardogAuthenticationException(String message) {
		super(message);
	}

	public StardogAuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public StardogAuthenticationException(Throwable cause) {
		super(cause);
	}

}
