package com.clarkparsia.stardog.snarl.shared;

/**
 * Thrown when a command is missing the required id value. 
 *
 */
public final class MissingIdException extends Exception {

    /**
     * Create MissingIdException
     */
    public MissingIdException() {
        // Fixed text. toException rebuilds this type without the packet's message.
        super("Missing required command id in payload provided to server");
    }
}
