package com.clarkparsia.stardog.security;

/**
 * Exception to signal that a resource already exists (e.g. permission, role, user,..).
 *
 */
public class ResourceExistsException extends StardogSecurityException{
    /**
     * The no-argument form leaves the message null; the others pass everything to
     * StardogSecurityException.
     */
    public ResourceExistsException() {
    }

    public ResourceExistsException(String message) {
        super(message);
    }

    public ResourceExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceExistsException(Throwable cause) {
        super(cause);
    }
}
