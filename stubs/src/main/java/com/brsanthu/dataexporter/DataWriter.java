// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter;

import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.ExportOptions;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/**
 * <p>
 * Renders the columns and rows of a {@link DataExporter} in one output format.
 * </p>
 */
public abstract class DataWriter {

	private final ExportOptions mOptions;

	private final PrintWriter mOut;

	protected DataWriter(final ExportOptions theOptions, final Writer theOut) {
		mOptions = theOptions;
		mOut = new PrintWriter(theOut);
	}

	public ExportOptions getOptions() {
		return mOptions;
	}

	protected void print(final String theText) {
		mOut.print(theText);
	}

	public abstract void startExporting(List<Column> theColumns);

	public abstract void writeRow(List<CellDetails> theCells);

	public void finishExporting() {
		mOut.flush();
	}
}
