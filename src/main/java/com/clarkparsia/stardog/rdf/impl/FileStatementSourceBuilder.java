/*
 * Collects added statements as Turtle text in a buffer that spills to a temporary file, then hands
 * that buffer to a FileStatementSource. The writer is started in the constructor and ended in
 * build(), so add() calls belong between them.
 */
package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.rdf.StatementSource;
import com.google.common.io.FileBackedOutputStream;

import java.io.IOException;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

/**
 * <p>Builder used to construct a statement source backed by a temporary file.</p>
 */
public final class FileStatementSourceBuilder extends AbstractStatementSourceBuilder<IOException> {

	private final FileBackedOutputStream backingStream;

	private final RDFWriter writer;

	public FileStatementSourceBuilder() {
		// Up to 50 * 1024 * 1024 = 52,428,800 bytes stay in memory before the data moves to a
		// file.
		backingStream = new FileBackedOutputStream(50 * 1024 * 1024);
		writer = Rio.createWriter(RDFFormat.TURTLE, backingStream);
		try {
			writer.startRDF();
		} catch (RDFHandlerException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public StatementSource.Builder<IOException> add(Statement statement) throws IOException {
		try {
			writer.handleStatement(statement);
			mSize++;
			return this;
		} catch (RDFHandlerException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		// The built source reads through this stream's supplier, so resetting it here discards the
		// data that source would read.
		backingStream.reset();
	}

	@Override
	public StatementSource<IOException> build() throws IOException {
		try {
			writer.endRDF();
			backingStream.flush();

			return new FileStatementSource(RDFFormat.TURTLE, backingStream.getSupplier(), getContext());
		} catch (RDFHandlerException e) {
			throw new IOException(e);
		}
	}
}
