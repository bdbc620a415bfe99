// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.DataWriter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.ExportOptions;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Writes a plain text table framed by +---+ borders. Rows are kept until the end, then a column without
 * a width gets the width of its widest cell (header included); text longer than a set width wraps onto
 * further lines of the row.
 * </p>
 */
public class TextTableWriter extends DataWriter {

	private List<Column> mColumns;

	private final List<List<CellDetails>> mRows = new ArrayList<List<CellDetails>>();

	public TextTableWriter(final ExportOptions theOptions, final Writer theOut) {
		super(theOptions, theOut);
	}

	@Override
	public void startExporting(final List<Column> theColumns) {
		mColumns = theColumns;
	}

	@Override
	public void writeRow(final List<CellDetails> theCells) {
		mRows.add(theCells);
	}

	@Override
	public void finishExporting() {
		for (int i = 0; i < mColumns.size(); i++) {
			Column aColumn = mColumns.get(i);
			if (aColumn.getWidth() == 0) {
				int aWidth = getOptions().isPrintHeaders() ? aColumn.getName().length() : 1;
				for (List<CellDetails> aRow : mRows) {
					aWidth = Math.max(aWidth, aColumn.format(aRow.get(i)).length());
				}
				aColumn.setWidth(Math.max(aWidth, 1));
			}
		}

		StringBuilder aBorder = new StringBuilder("+");
		for (Column aColumn : mColumns) {
			aBorder.append(repeat('-', aColumn.getWidth() + 2)).append('+');
		}
		String aLine = aBorder.append('\n').toString();

		print(aLine);
		if (getOptions().isPrintHeaders()) {
			List<String> aNames = new ArrayList<String>();
			int aHeight = 1;
			for (Column aColumn : mColumns) {
				aNames.add(aColumn.getName());
				aHeight = Math.max(aHeight, (aColumn.getName().length() + aColumn.getWidth() - 1) / aColumn.getWidth());
			}
			printRow(aNames, aHeight);
			print(aLine);
		}
		for (List<CellDetails> aRow : mRows) {
			List<String> aTexts = new ArrayList<String>();
			int aHeight = 1;
			for (CellDetails aCell : aRow) {
				aTexts.add(aCell.getColumn().format(aCell));
				aHeight = Math.max(aHeight, aCell.getColumn().getMaxRowHeight(aCell));
			}
			printRow(aTexts, aHeight);
		}
		if (!mRows.isEmpty()) {
			print(aLine);
		}
		super.finishExporting();
	}

	/**
	 * Print the texts of one row over the given number of lines, each line of a cell holding the next
	 * width-sized piece of its text.
	 */
	private void printRow(final List<String> theTexts, final int theHeight) {
		for (int aLine = 0; aLine < theHeight; aLine++) {
			StringBuilder aOut = new StringBuilder("|");
			for (int i = 0; i < theTexts.size(); i++) {
				int aWidth = mColumns.get(i).getWidth();
				String aText = theTexts.get(i);
				int aStart = Math.min(aLine * aWidth, aText.length());
				String aPiece = aText.substring(aStart, Math.min(aStart + aWidth, aText.length()));
				aOut.append(' ').append(aPiece).append(repeat(' ', aWidth - aPiece.length())).append(" |");
			}
			print(aOut.append('\n').toString());
		}
	}

	private static String repeat(final char theChar, final int theCount) {
		StringBuilder aOut = new StringBuilder();
		for (int i = 0; i < theCount; i++) {
			aOut.append(theChar);
		}
		return aOut.toString();
	}
}
