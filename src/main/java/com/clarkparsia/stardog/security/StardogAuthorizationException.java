package com.clarkparsia.stardog.security;

/**
 * Specialization of the StardogSecurityException to signal that an authenticated user
 * is not able to execute a privileged command, i.e. that the user is not authorized for this
 * operation.
 *
 */

public class StardogAuthorizationException extends StardogSecurityException{

	/**
	 * SecurityUtil.checkPermission throws this both for an unauthenticated subject and for a
	 * permission Shiro denies.
	 */
	public StardogAuthorizationException() {
	}

	public StardogAuthorizationException(String message) {
		super(message);
	}

	public StardogAuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}

	public StardogAuthorizationException(Throwable cause) {
		super(cause);
	}
}
