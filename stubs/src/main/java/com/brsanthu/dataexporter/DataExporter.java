// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter;

import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.ExportOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Collects columns and rows and hands them to a {@link DataWriter}, which renders the table.
 * </p>
 */
public abstract class DataExporter {

	private final DataWriter mWriter;

	private final List<Column> mColumns = new ArrayList<Column>();

	public DataExporter(final DataWriter theWriter) {
		mWriter = theWriter;
	}

	/**
	 * @return the options of the writer, which may be changed until {@link #startExporting}
	 */
	public ExportOptions getOptions() {
		return mWriter.getOptions();
	}

	public void addColumns(final Column... theColumns) {
		mColumns.addAll(Arrays.asList(theColumns));
	}

	public void startExporting() {
		mWriter.startExporting(mColumns);
	}

	/**
	 * Add a row; the i-th value belongs to the i-th column.
	 */
	public void addRow(final Object... theValues) {
		List<CellDetails> aCells = new ArrayList<CellDetails>();
		for (int i = 0; i < mColumns.size(); i++) {
			aCells.add(new CellDetails(mColumns.get(i), theValues[i]));
		}
		mWriter.writeRow(aCells);
	}

	/**
	 * Complete the table and flush the output; the underlying stream or writer is not closed.
	 */
	public void finishExporting() {
		mWriter.finishExporting();
	}
}
