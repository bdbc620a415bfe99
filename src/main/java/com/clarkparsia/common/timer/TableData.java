package com.clarkparsia.common.timer;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of values under named columns, printed by {@link #toString()} as a plain text table with the
 * columns padded to their widest cell.
 */
public final class TableData {

	private final List<String> mColumnNames;

	private final List<List<?>> mRows = new ArrayList<List<?>>();

	/**
	 * @param theColumnNames the names of the columns
	 */
	public TableData(final List<String> theColumnNames) {
		mColumnNames = new ArrayList<String>(theColumnNames);
	}

	/**
	 * Adds a row. Values are printed with their <code>toString</code>; a row shorter than the header
	 * leaves the last cells empty.
	 *
	 * @param theRow the values of the row, one per column
	 */
	public void add(final List<?> theRow) {
		mRows.add(new ArrayList<Object>(theRow));
	}

	@Override
	public String toString() {
		final int[] aWidths = new int[mColumnNames.size()];

		for (int i = 0; i < aWidths.length; i++) {
			aWidths[i] = mColumnNames.get(i).length();

			for (List<?> aRow : mRows) {
				aWidths[i] = Math.max(aWidths[i], cell(aRow, i).length());
			}
		}

		final StringBuilder aBuilder = new StringBuilder();

		appendRow(aBuilder, mColumnNames, aWidths);

		for (int i = 0; i < aWidths.length; i++) {
			if (i > 0) {
				aBuilder.append("-+-");
			}

			for (int j = 0; j < aWidths[i]; j++) {
				aBuilder.append('-');
			}
		}

		aBuilder.append('\n');

		for (List<?> aRow : mRows) {
			appendRow(aBuilder, aRow, aWidths);
		}

		return aBuilder.toString();
	}

	private static void appendRow(final StringBuilder theBuilder, final List<?> theRow, final int[] theWidths) {
		for (int i = 0; i < theWidths.length; i++) {
			if (i > 0) {
				theBuilder.append(" | ");
			}

			final String aCell = cell(theRow, i);

			theBuilder.append(aCell);

			for (int j = aCell.length(); j < theWidths[i]; j++) {
				theBuilder.append(' ');
			}
		}

		theBuilder.append('\n');
	}

	private static String cell(final List<?> theRow, final int theIndex) {
		return theIndex < theRow.size() ? String.valueOf(theRow.get(theIndex)) : "";
	}
}
