package com.clarkparsia.stardog.logging;

import com.clarkparsia.stardog.KernelEvent;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>Represents an event log interface to dispatch events to a log.</p>
 */
public interface Log extends Closeable {

	/**
	 * Log the event.
	 * 
	 * @param theEvent the event to log
	 */
	void log(KernelEvent theEvent) throws IOException;
}
