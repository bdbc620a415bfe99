/*
 * Wraps a cause exception together with a caller-supplied UUID, which getId returns.
 */
package com.clarkparsia.stardog.snarl.shared;

import java.util.UUID;

public class IdAwareException extends Exception {
    private final UUID id;

    public IdAwareException(UUID id, Throwable e) {
        super(e);
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
