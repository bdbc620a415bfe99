package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.rdf.StatementSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

/**
 * <p>A {@link StatementSource} over a stream too large to keep in memory: the stream is copied to a temporary file,
 * whose statements are parsed anew, without being held in memory, by every iteration.  Closing the source deletes the
 * file.</p>
 */
final class StreamingStatementSource extends FileStatementSource {

	private final File mFile;

	StreamingStatementSource(final RDFFormat theFormat, final InputStream theInput, final Resource theContext) throws IOException {
		this(theFormat, copy(theInput), theContext);
	}

	private StreamingStatementSource(final RDFFormat theFormat, final File theFile, final Resource theContext) {
		super(theFormat, Files.newInputStreamSupplier(theFile), theContext);

		mFile = theFile;
	}

	/**
	 * Copies the stream, which is closed afterwards, to a new temporary file.
	 */
	private static File copy(final InputStream theInput) throws IOException {
		final File aFile = File.createTempFile("stream", ".rdf");
		final OutputStream aOut = new FileOutputStream(aFile);

		try {
			ByteStreams.copy(theInput, aOut);
		}
		catch (IOException e) {
			Closeables.closeQuietly(aOut);
			aFile.delete();
			throw e;
		}
		finally {
			Closeables.closeQuietly(theInput);
		}
		aOut.close();

		return aFile;
	}

	@Override
	public void close() throws IOException {
		if (!mFile.delete()) {
			mFile.deleteOnExit();
		}
	}
}
