package com.clarkparsia.stardog.io;

import java.io.IOException;

/**
 * <p>Defines an interface for objects which can be persisted to a {@link ByteWriter} and then {@code read} back from
 * its persisted form.</p>
 *
 */
public interface Persistable {
    void write(ByteWriter out) throws IOException;

    /**
     * Must accept exactly the form that write produces.
     */
    void read(ByteReader in) throws IOException;
}
