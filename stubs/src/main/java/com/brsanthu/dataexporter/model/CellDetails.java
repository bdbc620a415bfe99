// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter.model;

/**
 * <p>
 * One cell of a row: its column and its value.
 * </p>
 */
public class CellDetails {

	private final Column mColumn;

	private final Object mCellValue;

	public CellDetails(final Column theColumn, final Object theCellValue) {
		mColumn = theColumn;
		mCellValue = theCellValue;
	}

	public Column getColumn() {
		return mColumn;
	}

	public Object getCellValue() {
		return mCellValue;
	}
}
