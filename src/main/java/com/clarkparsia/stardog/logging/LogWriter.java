package com.clarkparsia.stardog.logging;

import com.clarkparsia.stardog.KernelEvent;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>Represents an interface that knows how to write events to a particular log.</p>
 */
public interface LogWriter extends Closeable {

	/**
	 * Write the event to the log
	 *
	 * @throws IOException if there is an error writing to the log
	 * @param theEvent the event to write
	 */
	void write(KernelEvent theEvent) throws IOException;
}
