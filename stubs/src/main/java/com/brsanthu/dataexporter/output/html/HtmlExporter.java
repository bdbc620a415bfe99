// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter.output.html;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;

/**
 * <p>
 * Exports the table as an HTML &lt;table&gt; to a stream.
 * </p>
 */
public class HtmlExporter extends DataExporter {

	public HtmlExporter(final HtmlExportOptions theOptions, final OutputStream theOut) {
		super(new HtmlWriter(theOptions, theOut));
	}
}
