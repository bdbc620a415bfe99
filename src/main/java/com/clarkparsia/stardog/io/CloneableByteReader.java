package com.clarkparsia.stardog.io;

/**
 * <p>A {@link ByteReader} whose output can be additionally cloned.  When a clone is created it creates an independent
 * snapshot of the byte output.  Note that this <b>does not</b> guarantee thread-safety or that cloning is inexpensive.</p>
 *
 */
public interface CloneableByteReader extends ByteReader {

    /**
     * @return a new {@code ByteReader} containing the current snapshot of the stream
     */
    CloneableByteReader clone();
}
