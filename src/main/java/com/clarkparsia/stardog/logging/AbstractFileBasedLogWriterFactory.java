/*
 * Resolves the "file" property to a file, with relative paths taken against the Stardog home
 * directory, and creates the file and its parent directories if the file does not exist. It then
 * hands the file to the subclass's create(File). An IOException from directory creation or from
 * the subclass becomes a StardogException, while a failed touch is ignored.
 */
package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.StardogException;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public abstract class AbstractFileBasedLogWriterFactory implements LogWriterFactory {

	protected abstract LogWriter create(final File theFile) throws IOException;

	@Override
	public final LogWriter create(EnhancedProperties theProps) throws StardogException {
		File aFile = new File(theProps.getProperty("file"));

		if (!aFile.isAbsolute()) {
			// For example "logs/audit.log" becomes "<home>/logs/audit.log", while an absolute path
			// is used as given.
			aFile = new File(new File(Stardog.getHome()), theProps.getProperty("file"));
		}

		if (!aFile.exists()) {
			try {
				Files.createParentDirs(aFile);
			}
			catch (IOException e) {
				throw new StardogException("Could not create parent directories of log file: " + aFile.getParentFile());
			}

			try {
				Files.touch(aFile);
			}
			catch (IOException e) {
				// nothing we can do
			}
		}


		try {
			return create(aFile);
		}
		catch (IOException e) {
			throw new StardogException(e);
		}
	}
}
