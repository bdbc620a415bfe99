// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter.model;

/**
 * <p>
 * A named column which turns its cell values into text.
 * </p>
 */
public abstract class Column {

	private final String mName;

	/**
	 * Width in characters; 0 means the text table sizes the column to its widest cell.
	 */
	private int mWidth;

	public Column(final String theName) {
		mName = theName;
	}

	public String getName() {
		return mName;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(final int theWidth) {
		mWidth = theWidth;
	}

	/**
	 * @return the number of lines the cell needs at the width of this column
	 */
	public abstract int getMaxRowHeight(CellDetails theDetails);

	/**
	 * @return the text of the cell
	 */
	public abstract String format(CellDetails theDetails);
}
