package com.clarkparsia.stardog.util;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;

import java.io.OutputStream;

/**
 * <p>Creates the tabular output for a format name: TEXT, CSV or HTML, in any case.</p>
 */
public final class TabularOutputFactory {

	private TabularOutputFactory() {
	}

	/**
	 * @throws IllegalArgumentException if the format is not one of TEXT, CSV and HTML
	 */
	public static AbstractTabularOutput createTabularOutput(final String theFormat, final OutputStream theOut, final String[] theColumns) {
		if ("TEXT".equalsIgnoreCase(theFormat)) {
			return new TextTabularOutput(theOut, theColumns);
		}
		else if ("HTML".equalsIgnoreCase(theFormat)) {
			return new HTMLTabularOutput(theOut, theColumns);
		}
		else if ("CSV".equalsIgnoreCase(theFormat)) {
			return new AbstractTabularOutput(theOut, theColumns) {
				@Override
				protected Column createColumn(final String theName, final boolean theEscapeHTML) {
					return new StringColumn(theName);
				}

				@Override
				protected DataExporter createExporter() {
					return new DataExporter(new CSVQueryResultWriter.DelimitedWriter(getOut(), false)) {};
				}
			};
		}
		else {
			throw new IllegalArgumentException("Unknown tabular output format: " + theFormat + " (expected TEXT, CSV or HTML)");
		}
	}
}
