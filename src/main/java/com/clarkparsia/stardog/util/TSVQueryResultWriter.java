package com.clarkparsia.stardog.util;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;

/**
 * <p>Writes query results as SPARQL TSV: a header line of the variables ({@code ?x}), then a line per solution, the
 * fields separated by tabs.  Values are written in their Turtle form: URIs in angle brackets, literals quoted.</p>
 */
public class TSVQueryResultWriter extends AbstractQueryResultWriter {

	public static final TupleQueryResultFormat FORMAT = TupleQueryResultFormat.TSV;

	public TSVQueryResultWriter(final OutputStream theOut) {
		super(theOut, true);
	}

	@Override
	protected RDFValueColumn createColumn(final String theBindingName) {
		final RDFValueColumn aColumn = super.createColumn("?" + theBindingName);
		aColumn.setEncloseURIs(true);

		return aColumn;
	}

	@Override
	protected DataExporter createExporter() {
		return new DataExporter(new CSVQueryResultWriter.DelimitedWriter(mOut, true)) {};
	}

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return FORMAT;
	}
}
