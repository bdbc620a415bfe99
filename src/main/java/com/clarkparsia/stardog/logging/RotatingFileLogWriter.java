package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.base.Dates;
import com.clarkparsia.stardog.KernelEvent;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * <p>A {@link LogWriter} that will rotate the file being written according to a {@link FileRotationStrategy}.  When the
 * current file needs to be rotated, the current file is renamed as {@code [log-file-name].[date]} and a new log is
 * created.</p>
 *
 */
public final class RotatingFileLogWriter implements FileLogWriter {

	private final FileRotationStrategy mRotationStrategy;

	private final FileLogWriter mWriter;

	public RotatingFileLogWriter(FileLogWriter theWriter, FileRotationStrategy theStrategy) {
		mWriter = theWriter;
		mRotationStrategy = theStrategy;
	}

	@Override
	public synchronized void write(KernelEvent theEvent) throws IOException {
		// Checked under the lock before every write. Rotation and the triggering write therefore
		// cannot interleave with another write.
		if (mRotationStrategy.needsRotation(mWriter.getFile())) {
			rotate(mWriter.getFile());
			// The file is renamed first, so reopening at the original path starts a fresh file.
			mWriter.rehup();
		}

		mWriter.write(theEvent);
	}

	/**
	 * Static and unsynchronized. Callers must keep writes to the file from running concurrently.
	 */
	public static void rotate(File theCurrentFile) throws IOException {
		// The suffix uses the file's last modification time, the end of the period it covers.
		final String date = Dates.date(new Date(theCurrentFile.lastModified()));

		File aNewFile = new File(theCurrentFile.getParent(), theCurrentFile.getName() + "." + date);

		// append a counter until an unused file name is found
		int counter = 0;
		
		while(aNewFile.exists()) {
			// Tries name.date, then name.date.0, name.date.1 and so on, so existing rotated files
			// are never overwritten.
			aNewFile = new File(theCurrentFile.getParent(), theCurrentFile.getName() + "." + date + "." + counter++);
		}
		
		Files.move(theCurrentFile, aNewFile);
	}

	@Override
	public void close() throws IOException {
		mWriter.close();
	}

	@Override
	public File getFile() {
		return mWriter.getFile();
	}

	@Override
	public void rehup() throws IOException {
		mWriter.rehup();
	}
}
