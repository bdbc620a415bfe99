package com.clarkparsia.stardog;

/**
 * <p>
 * Thrown when creating a database whose name already has a Stardog database associated with it.
 * </p>
 * 
 */
public final class DatabaseExistsException extends StardogException {
    /**
     * These mirror the StardogException constructors, so a message and a cause can be passed
     * through unchanged.
     */
    public DatabaseExistsException() {
        super();
    }

    public DatabaseExistsException(final String theMsg) {
        super(theMsg);
    }

    public DatabaseExistsException(final String theMsg, final Throwable theT) {
        super(theMsg, theT);
    }

    public DatabaseExistsException(final Throwable theT) {
        super(theT);
    }
}
