package com.clarkparsia.stardog.io;

import java.io.Flushable;

/**
 * <p>A {@link ByteWriter} which can be flushed.</p>
 *
 */
public interface FlushableByteWriter extends ByteWriter, Flushable {
}
