/*
 * Renders rows as a pretty-printed HTML table. Each column wraps a plain string column for its
 * width and row height. It can HTML-escape that column's formatted text before it is written.
 */
package com.clarkparsia.stardog.util;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.html.HtmlExportOptions;
import com.brsanthu.dataexporter.output.html.HtmlWriter;

import java.io.OutputStream;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * HTML table -- optionally escaping HTML control characters
 */
public class HTMLTabularOutput extends AbstractTabularOutput {
	public HTMLTabularOutput(final OutputStream theOutputStream, final String[] theColumns) {
		super(theOutputStream, theColumns);
	}

	@Override
	protected Column createColumn(String name, boolean theEscapeHTML) {
		final StringColumn column = new StringColumn(name);

		// Row height is taken from the unescaped text, so escaping may lengthen a cell without
		// changing its computed height.
		return new Column(name) {
			@Override
			public int getMaxRowHeight(CellDetails theOpts) {
				return column.getMaxRowHeight(theOpts);
			}

			@Override
			public String format(CellDetails theOpts) {
				String aVal = column.format(theOpts);

				// Escaping is applied to the already formatted text. For example, a & b becomes a
				// &amp; b.
				return theEscapeHTML ? StringEscapeUtils.escapeHtml(aVal) : aVal;
			}
		};
	}

	@Override
	protected DataExporter createExporter() {
		HtmlExportOptions aOptions = new HtmlExportOptions();
		aOptions.setPrettyPrint(true);

		// Each cell is printed as exactly what its column's format returns, so any escaping done
		// in createColumn is what reaches the output.
		return new DataExporter(new HtmlWriter(aOptions, getOut()) {
			public void writeRowCell(CellDetails opts) {
				print(opts.getColumn().format(opts));
			}
		}) {};
	}
}
