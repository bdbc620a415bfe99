// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter.output.html;

import com.brsanthu.dataexporter.model.ExportOptions;

/**
 * <p>
 * Options of the HTML output.
 * </p>
 */
public class HtmlExportOptions extends ExportOptions {

	private boolean mPrettyPrint;

	public boolean isPrettyPrint() {
		return mPrettyPrint;
	}

	/**
	 * @param thePrettyPrint whether tags go on indented lines of their own (default false: one line)
	 */
	public void setPrettyPrint(final boolean thePrettyPrint) {
		mPrettyPrint = thePrettyPrint;
	}
}
