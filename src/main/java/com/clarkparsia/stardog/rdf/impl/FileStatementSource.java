/*
 * Exposes RDF read from a stream supplier, usually a file, as statements in a fixed format and
 * context. The three shorter constructors all funnel into the supplier-based one. Each call to
 * statements() asks the supplier for a new input, so the data can be read more than once.
 */
package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.io.StreamStatementIteration;
import com.google.common.io.Files;
import com.google.common.io.InputSupplier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Implementation of {@link StatementSource} which exposes statements from a file.</p>
 */
public class FileStatementSource implements StatementSource<IOException> {

	private final Resource context;
	private final InputSupplier<? extends InputStream> inputSupplier;
	private final RDFFormat format;

	public FileStatementSource(final File theFile) {
		// The format is picked from the file name's extension, and no context is set.
		this(RDFFormat.forFileName(theFile.getName()), theFile, null);
	}

	public FileStatementSource(final RDFFormat theFormat, final File theFile) {
		this(theFormat, theFile, null);
	}

	public FileStatementSource(final RDFFormat theFormat, final File theFile, final Resource theContext) {
		this(theFormat, Files.newInputStreamSupplier(theFile), theContext);
	}

	public FileStatementSource(final RDFFormat theFormat, final InputSupplier<? extends InputStream> theStreamSupplier,
							   final Resource theContext) {
		context = theContext;
		inputSupplier = theStreamSupplier;
		format = theFormat;
	}

	@Override
	public StatementIteration<IOException> statements() throws IOException {
		return new StreamStatementIteration(inputSupplier.getInput(), format, context);
	}

	@Override
	public Resource getContext() {
		return context;
	}

	/**
	 * Holds no stream of its own; each stream is opened in statements() and handed to the
	 * iteration.
	 */
	@Override
	public void close() throws IOException {}
}
