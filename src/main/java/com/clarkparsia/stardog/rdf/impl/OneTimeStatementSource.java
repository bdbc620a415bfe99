package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.io.StreamStatementIteration;

import java.io.IOException;
import java.io.InputStream;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

/**
 * <p>A {@link StatementSource} parsing the statements of a stream, which can therefore give a single iteration.</p>
 */
final class OneTimeStatementSource extends BaseStatementSource<IOException> {

	private final RDFFormat mFormat;

	private final Resource mContext;

	/**
	 * The stream, null once handed to the iteration
	 */
	private InputStream mInput;

	OneTimeStatementSource(final RDFFormat theFormat, final InputStream theInput, final Resource theContext) {
		mFormat = theFormat;
		mInput = theInput;
		mContext = theContext;
	}

	/**
	 * @throws IOException if the statements were already iterated or the source is closed
	 */
	@Override
	public synchronized StatementIteration<IOException> statements() throws IOException {
		if (mInput == null) {
			throw new IOException("The statements of this source can be iterated only once");
		}

		final InputStream aInput = mInput;
		mInput = null;

		return new StreamStatementIteration(aInput, mFormat, mContext);
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	/**
	 * Closes the stream if no iteration took it; the iteration closes it otherwise.
	 */
	@Override
	public synchronized void close() throws IOException {
		if (mInput != null) {
			mInput.close();
			mInput = null;
		}
	}
}
