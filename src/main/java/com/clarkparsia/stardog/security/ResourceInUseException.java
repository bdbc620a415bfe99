package com.clarkparsia.stardog.security;

/**
 * Exception to indicate that the user tries to delete a resource (e.g. user) that is being used
 * (e.g. administrative user).
 *
 */
public class ResourceInUseException extends StardogSecurityException{
    /**
     * All four constructors only forward to StardogSecurityException, so it can still be caught as
     * that type.
     */
    public ResourceInUseException() {
    }

    public ResourceInUseException(String message) {
        super(message);
    }

    public ResourceInUseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceInUseException(Throwable cause) {
        super(cause);
    }
}
