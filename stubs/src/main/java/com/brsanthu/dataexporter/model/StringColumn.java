// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter.model;

/**
 * <p>
 * A column which shows the string form of its values, and an empty text for null.
 * </p>
 */
public class StringColumn extends Column {

	public StringColumn(final String theName) {
		super(theName);
	}

	@Override
	public int getMaxRowHeight(final CellDetails theDetails) {
		return Math.max(1, (int) Math.ceil((float) format(theDetails).length() / getWidth()));
	}

	@Override
	public String format(final CellDetails theDetails) {
		return theDetails.getCellValue() == null ? "" : theDetails.getCellValue().toString();
	}
}
