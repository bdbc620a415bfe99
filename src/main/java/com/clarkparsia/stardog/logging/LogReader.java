package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.KernelEvent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a written log back into events. Read errors can also surface while iterating.
 */
public interface LogReader {

	/**
	 * Reads the events in the log represented by the contents of <code>theInput</code>.
	 *
	 * @param theInput the contents of the log
	 * @return the events in the log
	 */
	Iteration<KernelEvent, IOException> read(InputStream theInput) throws IOException;
}
