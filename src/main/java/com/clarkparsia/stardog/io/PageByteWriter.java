package com.clarkparsia.stardog.io;

/**
 * <P>
 * A writer which can write to a page
 * </P>
 * 
 */
public interface PageByteWriter extends FlushableByteWriter {
    /**
     * Points this writer at newPage; an unsuitable page may be refused with
     * IllegalArgumentException.
     */
    void reset(Page newPage) throws IllegalArgumentException;
}
