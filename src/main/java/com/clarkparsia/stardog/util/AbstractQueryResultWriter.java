package com.clarkparsia.stardog.util;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.TupleQueryResultWriter;

/**
 * <p>Base of the query result writers which write the results as a table through a {@link DataExporter}: one column
 * per binding name, one row per solution, with the values formatted by {@link RDFValueColumn}s.  An unbound value is
 * an empty cell.</p>
 */
public abstract class AbstractQueryResultWriter implements TupleQueryResultWriter {

	/**
	 * The stream the results are written to
	 */
	protected final OutputStream mOut;

	/**
	 * Whether literals are written quoted, with their language or datatype, or as their bare label
	 */
	private final boolean mQuoteLiterals;

	private List<String> mBindingNames;

	private DataExporter mExporter;

	/**
	 * @param theOut the stream to write the results to
	 * @param theQuoteLiterals whether literals are written quoted with their language or datatype rather than as their label
	 */
	protected AbstractQueryResultWriter(final OutputStream theOut, final boolean theQuoteLiterals) {
		mOut = theOut;
		mQuoteLiterals = theQuoteLiterals;
	}

	/**
	 * Creates the exporter writing the table to {@link #mOut}.
	 */
	protected abstract DataExporter createExporter();

	/**
	 * Creates the column for a binding name.
	 */
	protected RDFValueColumn createColumn(final String theBindingName) {
		final RDFValueColumn aColumn = new RDFValueColumn(theBindingName);
		aColumn.setQuoteLiterals(mQuoteLiterals);

		return aColumn;
	}

	@Override
	public void startQueryResult(final List<String> theBindingNames) throws TupleQueryResultHandlerException {
		mBindingNames = theBindingNames;
		mExporter = createExporter();

		for (String aName : theBindingNames) {
			mExporter.addColumns(createColumn(aName));
		}

		mExporter.startExporting();
	}

	@Override
	public void handleSolution(final BindingSet theBindings) throws TupleQueryResultHandlerException {
		final Object[] aRow = new Object[mBindingNames.size()];

		for (int i = 0; i < aRow.length; i++) {
			final Value aValue = theBindings.getValue(mBindingNames.get(i));
			aRow[i] = aValue == null ? "" : aValue;
		}

		mExporter.addRow(aRow);
	}

	@Override
	public void endQueryResult() throws TupleQueryResultHandlerException {
		mExporter.finishExporting();
	}
}
