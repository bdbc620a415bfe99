package com.clarkparsia.stardog.util;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.output.html.HtmlExportOptions;
import com.brsanthu.dataexporter.output.html.HtmlExporter;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;
import org.openrdf.query.resultio.TupleQueryResultWriterRegistry;

/**
 * <p>
 * A writer of SPARQL query results in HTML
 * </p>
 *
 */
public class HTMLQueryResultWriter extends AbstractQueryResultWriter {

	/**
	 * The HTML query result format constant
	 */
	public static final TupleQueryResultFormat FORMAT = TupleQueryResultFormat.register("HTML", "text/html", "html");

	/**
	 * The HTML query result writer factory
	 */
	public static final TupleQueryResultWriterFactory FACTORY = new TupleQueryResultWriterFactory() {
		
		@Override
		public TupleQueryResultFormat getTupleQueryResultFormat() {
			return FORMAT;
		}

		public HTMLQueryResultWriter createWriter(OutputStream theOut) {
			return new HTMLQueryResultWriter(theOut);
		}

		@Override
		public TupleQueryResultWriter getWriter(OutputStream theOut) {
			// The interface method delegates to createWriter, which also gives callers the
			// concrete writer type.
			return createWriter(theOut);
		}
	};

	static {
		// Registration happens when this class is loaded. Until then, the registry has no writer
		// for FORMAT.
		TupleQueryResultWriterRegistry.getInstance().add(FACTORY);
	}

	/**
	 * Create a new HTMLQueryResultWriter
	 *
	 * @param theOut the output stream to write results
	 */
	public HTMLQueryResultWriter(final OutputStream theOut) {
		super(theOut, true);
	}

	@Override
	protected DataExporter createExporter() {
		HtmlExportOptions aOpts = new HtmlExportOptions();
		aOpts.setPrettyPrint(true);

		// Output goes to the stream held by the superclass, with pretty printing turned on.
		return new HtmlExporter(aOpts, mOut);
	}

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return FORMAT;
	}
	 
}
