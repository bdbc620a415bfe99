// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter.model;

/**
 * <p>
 * Options common to all output formats.
 * </p>
 */
public class ExportOptions {

	private boolean mPrintHeaders = true;

	public boolean isPrintHeaders() {
		return mPrintHeaders;
	}

	/**
	 * @param thePrintHeaders whether a row with the column names starts the table (default true)
	 */
	public void setPrintHeaders(final boolean thePrintHeaders) {
		mPrintHeaders = thePrintHeaders;
	}
}
