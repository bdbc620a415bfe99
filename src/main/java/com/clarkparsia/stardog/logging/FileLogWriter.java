package com.clarkparsia.stardog.logging;

import java.io.File;
import java.io.IOException;

/**
 * <p>Represents a specialized {@link LogWriter} that writes to a particular file.</p>
 */
public interface FileLogWriter extends LogWriter {

	/**
	 * Returns the {@link File} that this writer is writing to.
	 *
	 * @return the file being written to
	 */
	File getFile();

	/**
	 * Called to "re-hup" the writer, i.e. close the log file currently being written and reopen it.
	 *
	 * @throws IOException if there is an error reopening the log file
	 */
	void rehup() throws IOException;
}
