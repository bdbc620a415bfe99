package com.clarkparsia.openrdf;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;

/**
 * <p>Reading and writing RDF with Sesame's Rio parsers and writers.</p>
 */
public final class OpenRdfIO {

	/**
	 * Relative IRIs in the data are resolved against this base
	 */
	private static final String BASE_URI = "";

	/**
	 * Only static methods; no instances.
	 */
	private OpenRdfIO() {
	}

	/**
	 * Read a graph from the stream. The stream is not closed.
	 *
	 * @param theInput the stream
	 * @param theFormat the RDF format of the stream
	 * @return the statements in the stream
	 * @throws IOException if the stream cannot be read
	 * @throws RDFParseException if the stream is not valid in the format
	 */
	public static Graph readGraph(final InputStream theInput, final RDFFormat theFormat) throws IOException, RDFParseException {
		Graph aGraph = Graphs.newGraph();

		try {
			newParser(theFormat, aGraph).parse(theInput, BASE_URI);
		}
		catch (RDFHandlerException e) {
			// the statement collector does not throw
			throw new IOException(e);
		}

		return aGraph;
	}

	/**
	 * Read a graph from the reader. The reader is not closed.
	 *
	 * @param theInput the reader
	 * @param theFormat the RDF format of the characters
	 * @return the statements read
	 * @throws IOException if the reader cannot be read
	 * @throws RDFParseException if the characters are not valid in the format
	 */
	public static Graph readGraph(final Reader theInput, final RDFFormat theFormat) throws IOException, RDFParseException {
		Graph aGraph = Graphs.newGraph();

		try {
			newParser(theFormat, aGraph).parse(theInput, BASE_URI);
		}
		catch (RDFHandlerException e) {
			throw new IOException(e);
		}

		return aGraph;
	}

	/**
	 * Write the graph to the writer in the RDF format. The writer is not flushed or closed.
	 *
	 * @param theGraph the graph
	 * @param theWriter the writer
	 * @param theFormat the RDF format
	 * @throws IOException if the graph cannot be written
	 */
	public static void writeGraph(final Graph theGraph, final Writer theWriter, final RDFFormat theFormat) throws IOException {
		RDFWriter aWriter = Rio.createWriter(theFormat, theWriter);

		try {
			aWriter.startRDF();

			for (Statement aStmt : theGraph) {
				aWriter.handleStatement(aStmt);
			}

			aWriter.endRDF();
		}
		catch (RDFHandlerException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Add the RDF read from the reader to the repository. The reader is not closed.
	 *
	 * @param theRepo the repository
	 * @param theInput the reader
	 * @param theFormat the RDF format of the characters
	 * @param theContext the context the statements are added to, or null for the default graph
	 * @throws IOException if the reader cannot be read
	 * @throws RDFParseException if the characters are not valid in the format
	 * @throws RepositoryException if the statements cannot be added
	 */
	public static void addData(final ExtRepository theRepo, final Reader theInput, final RDFFormat theFormat, final Resource theContext)
		throws IOException, RDFParseException, RepositoryException {
		addData(theRepo, theInput, theFormat, theContext, BASE_URI);
	}

	/**
	 * Add the RDF read from the reader to the repository. The reader is not closed.
	 *
	 * @param theRepo the repository
	 * @param theInput the reader
	 * @param theFormat the RDF format of the characters
	 * @param theContext the context the statements are added to, or null for the default graph
	 * @param theBase the IRI relative IRIs are resolved against, or null
	 * @throws IOException if the reader cannot be read
	 * @throws RDFParseException if the characters are not valid in the format
	 * @throws RepositoryException if the statements cannot be added
	 */
	public static void addData(final ExtRepository theRepo, final Reader theInput, final RDFFormat theFormat, final Resource theContext, final String theBase)
		throws IOException, RDFParseException, RepositoryException {
		RepositoryConnection aConn = theRepo.getConnection();

		try {
			String aBase = theBase == null ? BASE_URI : theBase;

			if (theContext == null) {
				aConn.add(theInput, aBase, theFormat);
			}
			else {
				aConn.add(theInput, aBase, theFormat, theContext);
			}
		}
		finally {
			aConn.close();
		}
	}

	private static RDFParser newParser(final RDFFormat theFormat, final Graph theGraph) {
		RDFParser aParser = Rio.createParser(theFormat, StardogValueFactory.instance());

		aParser.setRDFHandler(new StatementCollector(theGraph));

		return aParser;
	}
}
