/*
 * Exposes a StatementIteration as bytes by serializing it on demand with an RDF writer, TriG
 * unless a format is given, into an in-memory buffer. Each read serves the next buffered byte;
 * when the buffer is empty it encodes one more statement, and after the last statement it writes
 * the document end, so the buffer holds about one statement's encoding at a time. The document
 * start and namespaces are written on the first read.
 */
package com.clarkparsia.stardog.rdf.io;

import com.clarkparsia.stardog.rdf.StatementIteration;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.openrdf.model.Namespace;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;
import org.openrdf.rio.RDFWriterRegistry;

/**
 * <p>An InputStream implementation for a {@link StatementIteration} which can serialize the statements into a stream of data.</p>
 */
public final class StatementIterationInputStream extends InputStream {

	private StatementIteration<?> statements;
	private RDFWriter writer;
	private ReadableByteBuffer buffer;
	private boolean headerPending = true;
	private boolean endPending = true;
	private OutputStreamWriter outputWriter;
	
	public StatementIterationInputStream(StatementIteration<?> statements) {
		this(statements, RDFFormat.TRIG);
	}

	public StatementIterationInputStream(StatementIteration<?> statements, RDFFormat theFormat) {
		this.statements = statements;
		
		buffer = new ReadableByteBuffer();
		outputWriter = new OutputStreamWriter(buffer, Charsets.UTF_8);
		
		RDFWriterFactory writerFactory = RDFWriterRegistry.getInstance().get(theFormat);
		writer = writerFactory.getWriter(outputWriter);
	}
	
	@Override
	public int read() throws IOException {
		try {
			if (headerPending) {
				headerPending = false;
				
				writer.startRDF();
				
    		// Namespaces are handed to the writer before any statement is written.
    		for (Namespace aNs : statements.namespaces()) {
    			writer.handleNamespace(aNs.getPrefix(), aNs.getName());
    		}			
			}
			
			if (!buffer.hasUnread()) {
				if (statements.hasNext()) {
					// Discards the bytes already served before encoding the next statement.
					buffer.reset();
					
					writer.handleStatement(statements.next());
					
					// Pushes characters held in the writer's encoder into the buffer; without the
					// flush hasUnread could stay false after a statement.
					outputWriter.flush();
				}
				else {
					if (endPending) {
						endPending = false;
						
						writer.endRDF();
						
						outputWriter.flush();
						
						// If ending the document produced no bytes the stream ends at once;
						// otherwise those closing bytes are served first.
						if (!buffer.hasUnread()) {
							return -1;
						}
					}
					else {
						return -1;
					}
				}
			}
			
			// Masks to 0..255 as InputStream requires, since -1 means end of stream; a byte of -1
			// is returned as 255.
			return buffer.nextByte() & 0xFF;
		} catch (Throwable e) {
			Throwables.propagateIfInstanceOf(e, Error.class);
			Throwables.propagateIfInstanceOf(e, IOException.class);
			
			throw new IOException(e);
		}
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		buffer.close();
		
		try {
	    statements.close();
    } catch (Throwable e) {
			Throwables.propagateIfInstanceOf(e, Error.class);
			Throwables.propagateIfInstanceOf(e, IOException.class);
			// Rethrows an IOException that the iteration wrapped as the cause.
			Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
			
			throw new IOException(e);
    }
	}

	/**
	 * ByteArrayOutputStream with a read cursor over its internal array; count is how many bytes
	 * have been written.
	 */
	private static class ReadableByteBuffer extends ByteArrayOutputStream {

		private int position = 0;

		@Override
		public void reset() {
			super.reset();
			position = 0;
		}

		public boolean hasUnread() {
			return position < count;
		}

		public byte nextByte() {
			return buf[position++];
		}
	}
}
