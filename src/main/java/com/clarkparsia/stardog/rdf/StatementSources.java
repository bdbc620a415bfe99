package com.clarkparsia.stardog.rdf;

import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.stardog.rdf.impl.ContextOverrideStatementSource;
import com.clarkparsia.stardog.rdf.impl.IterationStatementSource;
import com.clarkparsia.stardog.rdf.impl.MemoryStatementSource;
import com.clarkparsia.stardog.rdf.impl.StreamStatementSources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for working with StatementSources
 */
public final class StatementSources {

	private static final Logger logger = LoggerFactory.getLogger(StatementSources.class);

	private StatementSources() {
	}

	/**
	 * Close the provided statement source quietly, ignoring any errors that could occur during the close
	 * @param src the statement source
	 */
	public static void closeQuietly(final StatementSource src) {
		try {
			if (src != null) {
				src.close();
			}
		} catch (Exception e) {
			logger.error("There was an error closing a statement source.", e);
		}
	}

	/**
	 * Return a new statement source which is a view of the given source where all the returned statements
	 * will have the provided context
	 * @param src the source to produce a new view of
	 * @param ctx the new context for the view
	 * @return the statement view of the source
	 */
	public static <E extends Exception> StatementSource<E> usingContext(final StatementSource<E> src, final Resource ctx) {
		return new ContextOverrideStatementSource<E>(src, ctx);
	}

	/**
	 * Load up the results of the underlying source into a graph
	 * @param src the source to load graph with
	 * @return the loaded in memorygraph
	 * @throws E if there is an error reading the data
	 */
	public static <E extends Exception> Graph toGraph(final StatementSource<E> src) throws E {
		// Reads the whole source into memory. The iteration is closed whether or not reading
		// succeeds.
		final Graph aGraph = Graphs.contextGraph();
		// Declared outside the try so the finally block can reach it, even when statements()
		// throws.
		StatementIteration<E> aIter = null;

		try {
			aIter = src.statements();

			while (aIter.hasNext()) {
				aGraph.add(aIter.next());
			}

			return aGraph;
		}
		finally {
			Iterations.closeQuietly(aIter);
		}
	}

	/**
	 * Write out the graph associated with the statement source to the provided RDF format and stream
	 * @param src the source to handle
	 * @param format the rdf format
	 * @param stream the stream to write to
	 * @throws E if there is an error reading the results
	 * @throws RDFHandlerException if there is an error writing the results
	 */
	public static <E extends Exception> void write(final StatementSource<E> src, final RDFFormat format, final OutputStream stream) throws E, RDFHandlerException {
		final RDFWriter wtr = Rio.createWriter(format, stream);
		// Opened before the try, so if statements() throws there is no iteration to close. The
		// output stream is not closed by this method.
		final StatementIteration<E> iter = src.statements();

		try {
			wtr.startRDF();
			while (iter.hasNext()) {
				wtr.handleStatement(iter.next());
			}
			// endRDF is only reached after every statement was handled. On an error the iteration
			// is still closed, but the document is left unfinished.
			wtr.endRDF();
		}
		finally {
			Iterations.closeQuietly(iter);
		}
	}

	/**
	 * Return a statement source over the given input stream
	 *
	 * @param format the format of the input stream
	 * @param stream the input stream
	 * @return the statement source
	 * @throws IOException if the stream cannot be read
	 */
	public static StatementSource fromStream(final RDFFormat format, final InputStream stream) throws IOException {
		return StreamStatementSources.create(format, stream, null);
	}
	/**
	 * Return a statement source over the given input stream
	 *
	 * @param format the format of the input stream
	 * @param stream the input stream
	 * @param ctx the stardard context to associate with all the returned statements
	 * @return the statement source
	 * @throws IOException if the stream cannot be read
	 */
	public static StatementSource fromStream(final RDFFormat format, final InputStream stream, final Resource ctx) throws IOException {
		return StreamStatementSources.create(format, stream, ctx);
	}

	/**
	 * Return a statement source over the given input stream which can only produce a single iteration
	 *
	 * @param format the format of the input stream
	 * @param stream the input stream
	 * @return the statement source which can only produce a single iteration
	 * @throws IOException if the stream cannot be read
	 */
    public static StatementSource<IOException> fromStreamOneIteration(final RDFFormat format, final InputStream stream) throws IOException {
        // The returned source supports a single iteration over the stream.
        return StreamStatementSources.createOneTimeIteration(format, stream, null);
    }

	/**
	 * Return a statement source over the given input stream
	 *
	 * @param format the format of the input stream
	 * @param stream the input stream
	 * @param ctx the standard context associated with the returned statements
	 * @return the statement source which can only produce a single iteration
	 * @throws IOException if the stream cannot be read
	 */
    public static StatementSource<IOException> fromStreamOneIteration(final RDFFormat format, final InputStream stream, final Resource ctx) throws IOException {
        return StreamStatementSources.createOneTimeIteration(format, stream, ctx);
    }

	/**
	 * Return a statement source that will return the single memory copy of the original source
	 *
	 * @param src the original source
	 * @return the statement source that is a copy of the original
	 * @throws E if there is an error while iterating over the source
	 */
	public static <E extends Exception> StatementSource<Exception> copyOf(final StatementSource<E> src) throws E {
		// Copies every statement into memory and keeps the original source's context. The original
		// source is not closed here.
		return new MemoryStatementSource(toGraph(src), src.getContext());
	}

	/**
	 * Return a statement source that will return a disk copy of the original source
	 *
	 * @param src the original source
	 * @return the disk copy of the tuple source
	 * @throws IOException if there is an error creating the disk copy
	 * @throws E if there is an error while iterating over the source
	 */
	public static <E extends Exception> StatementSource<IOException> diskCopyOf(final StatementSource<E> src) throws IOException, E {
		// The iteration opened here is not closed by this method. It is handed to the new source
		// along with the original source's context.
		return new IterationStatementSource(src.statements(), true, src.getContext());
	}
}
