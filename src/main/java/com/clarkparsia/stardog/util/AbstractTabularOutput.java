package com.clarkparsia.stardog.util;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import com.google.common.collect.Lists;

/**
 * <p>A table which is filled row by row and then written to an output stream by {@link #output()}.  Subclasses
 * choose the output format through the exporter and the columns they create.</p>
 */
public abstract class AbstractTabularOutput {

	private final OutputStream mOut;

	private final String[] mColumns;

	/**
	 * For each column, whether HTML control characters in its cells are escaped (default true)
	 */
	private final boolean[] mShouldEscape;

	/**
	 * The largest width of a column, 0 for no limit
	 */
	private int mMaxColWidth = 0;

	private final List<Object[]> mRows = Lists.newArrayList();

	public AbstractTabularOutput(final OutputStream theOut, final String[] theColumns) {
		mOut = theOut;
		mColumns = theColumns;
		mShouldEscape = new boolean[theColumns.length];
		Arrays.fill(mShouldEscape, true);
	}

	/**
	 * Creates the column of the given name.
	 *
	 * @param theName the name of the column
	 * @param theEscapeHTML whether HTML control characters in the cells are to be escaped
	 */
	protected abstract Column createColumn(String theName, boolean theEscapeHTML);

	/**
	 * Creates the exporter writing the table to {@link #getOut()}.
	 */
	protected abstract DataExporter createExporter();

	protected OutputStream getOut() {
		return mOut;
	}

	public void setShouldEscape(final int theColumn, final boolean theShouldEscape) {
		mShouldEscape[theColumn] = theShouldEscape;
	}

	/**
	 * Limits the width of the columns; longer cells wrap where the format supports it.
	 */
	public void setMaxColWidth(final int theMaxColWidth) {
		mMaxColWidth = theMaxColWidth;
	}

	/**
	 * Adds a row; the i-th value goes in the i-th column.
	 */
	public void addRow(final Object... theValues) {
		mRows.add(theValues);
	}

	/**
	 * Writes the table with the rows added so far.  The output stream is flushed, not closed.
	 */
	public void output() {
		final Column[] aColumns = new Column[mColumns.length];

		for (int i = 0; i < mColumns.length; i++) {
			aColumns[i] = createColumn(mColumns[i], mShouldEscape[i]);

			if (mMaxColWidth > 0) {
				int aWidth = mColumns[i].length();

				for (Object[] aRow : mRows) {
					aWidth = Math.max(aWidth, aColumns[i].format(new CellDetails(aColumns[i], aRow[i])).length());
				}

				if (aWidth > mMaxColWidth) {
					aColumns[i].setWidth(mMaxColWidth);
				}
			}
		}

		final DataExporter aExporter = createExporter();
		aExporter.addColumns(aColumns);
		aExporter.startExporting();

		for (Object[] aRow : mRows) {
			aExporter.addRow(aRow);
		}

		aExporter.finishExporting();
	}
}
