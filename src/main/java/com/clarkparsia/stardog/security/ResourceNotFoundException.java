package com.clarkparsia.stardog.security;

/**
 * Exception to indicate that the resource requested does not exist.
 *
 */
public class ResourceNotFoundException  extends StardogSecurityException{
	/**
	 * The interfaces here declare it for absent users or roles; it is also a
	 * StardogSecurityException.
	 */
	public ResourceNotFoundException() {
	}

	public ResourceNotFoundException(String message) {
		super(message);
	}

	public ResourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResourceNotFoundException(Throwable cause) {
		super(cause);
	}
}
