/*
 * Writes the statements of a database in an RDF syntax to a file or to standard output. execute
 * opens the destination and picks a format, then writes the connection's namespaces and the
 * statements of one context through a Rio writer, and reports the count when the output is a file.
 * writeStatements streams that single context and counts each statement it hands to the writer.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.cli.ExportCmd;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.io.Closeables;
import com.google.inject.Inject;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

/**
 * <p>
 * Dump the contents of an existing database to file
 * </p>
 */
final class ExportImpl extends StardogConnCmd<ExportCmd> {
	@Inject
	ExportImpl(final PasswordReader thePasswordReader) {
		super(ExportCmd.class, thePasswordReader);
	}
	
	@Override
	protected void execute(final ExportCmd theCmd, final Connection theConn) throws StardogException {
		OutputStream aOut = System.out;
		
		if (theCmd.isFile()) {
			// A missing output file is created first, and an IOException from creating it is
			// wrapped as a StardogException.
			if (!theCmd.getFile().exists()) {
				try {
					theCmd.getFile().createNewFile();
				} catch (IOException e) {
					throw new StardogException(e);
				}
			}
			
			try {
				aOut = new FileOutputStream(theCmd.getFile());
			} catch (FileNotFoundException e) {
				throw new StardogException(e);
			}
		}
		
		RDFFormat aFormat = null;
		
		// A file extension is used only when no format flag is given; for example, "out.ttl"
		// without a flag gives Turtle. For an unknown extension or for standard output, the flag's
		// format or ExportCmd.DEFAULT_FORMAT is used.
		if (! theCmd.isRDFFormat() && theCmd.isFile()) {
			aFormat = RDFFormat.forFileName(theCmd.getFile().getName());
		}
		
		if (aFormat == null) {
			aFormat = (theCmd.isRDFFormat()) ? CliUtil.getFormat(theCmd.getRDFFormat()) : ExportCmd.DEFAULT_FORMAT;
			
			// A format flag that CliUtil does not recognize comes back as null and stops the
			// export before any statement is written.
			if (aFormat == null) {
				throw new StardogException("Unrecognized output format: " + theCmd.getRDFFormat());
			}
		}
		
		
		Iterable<Namespace> aNS = theConn.namespaces();
		
		RDFWriter aWriter = Rio.createWriter(aFormat, aOut);
		
		try {
			aWriter.startRDF();
			
			for (Namespace aEntry : aNS) {
				aWriter.handleNamespace(aEntry.getPrefix(), aEntry.getName());
			}
		
			URI aGraph = null;
			
			if (theCmd.isGraph()) {
				aGraph = StardogValueFactory.instance().createURI(theCmd.getGraph());
			}
			else {
				// Without a graph flag, formats that support contexts export every context, and
				// other formats get only the default graph.
				aGraph = aFormat.supportsContexts() ? Contexts.ALL : Contexts.DEFAULT; 
			}
			
			long s = writeStatements(theConn, aWriter, aGraph);
			
			aWriter.endRDF();
			
			if (theCmd.getFile() != null) {
				System.out.println(get("export.msg.success", s, aFormat.getName(), theCmd.getFile().getName()));
			}
		} catch (Exception e) {
			throw new StardogException(e);
		}
		finally {
			// Only a file stream is closed; System.out stays open for later output.
			if (theCmd.getFile() != null) {
				Closeables.closeQuietly(aOut);
			}
		}
	}
	
	/**
	 * Write the statements in the specified context to the given writer
	 * @param theConn the connection to read from
	 * @param theWriter the writer to write to
	 * @param theCtx the context whose statements are written
	 * @return the number of statements written
	 */
	private long writeStatements(final Connection theConn, final RDFWriter theWriter, final Resource theCtx) throws RDFHandlerException, QueryEvaluationException, StardogException {
		Iteration<Statement, StardogException> s = theConn.get().context(theCtx).iterator();
		
		try {
			long aCount = 0;
			
			while (s.hasNext()) {
				theWriter.handleStatement(s.next());
				
				aCount++;
			}
			
			return aCount;
		}
		finally {
			// The iteration is closed in finally, so it is released even when the writer throws
			// partway through.
			s.close();
		}
	}
}
