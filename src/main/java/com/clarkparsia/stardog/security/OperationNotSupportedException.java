/*
 * A security exception for operations that are refused. Its constructors pass any message and
 * cause on to StardogSecurityException.
 */
package com.clarkparsia.stardog.security;

public class OperationNotSupportedException extends StardogSecurityException {
	public OperationNotSupportedException() {
	}

	public OperationNotSupportedException(String message) {
		super(message);
	}

	public OperationNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	public OperationNotSupportedException(Throwable cause) {
		super(cause);
	}

}
