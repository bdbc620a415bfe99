// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.ExportOptions;

import java.io.Writer;

/**
 * <p>
 * Exports the table as plain text with borders.
 * </p>
 */
public class TextTableExporter extends DataExporter {

	public TextTableExporter(final Writer theOut) {
		super(new TextTableWriter(new ExportOptions(), theOut));
	}
}
