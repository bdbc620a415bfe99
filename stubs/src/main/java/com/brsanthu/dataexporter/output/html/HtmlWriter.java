// Small stand-in for the table-output library com.brsanthu.dataexporter, written from the project's callers.
package com.brsanthu.dataexporter.output.html;

import com.brsanthu.dataexporter.DataWriter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * <p>
 * Writes an HTML &lt;table&gt; in UTF-8: a header row of &lt;th&gt; cells with the column names, then one
 * &lt;tr&gt; per row. Rows are written as they are added.
 * </p>
 */
public class HtmlWriter extends DataWriter {

	public HtmlWriter(final HtmlExportOptions theOptions, final OutputStream theOut) {
		super(theOptions, new OutputStreamWriter(theOut, StandardCharsets.UTF_8));
	}

	private boolean isPrettyPrint() {
		return ((HtmlExportOptions) getOptions()).isPrettyPrint();
	}

	/**
	 * Print a tag, on its own line indented by the given depth when pretty printing.
	 */
	private void tag(final int theDepth, final String theTag) {
		if (isPrettyPrint()) {
			for (int i = 0; i < theDepth; i++) {
				print("\t");
			}
			print(theTag + "\n");
		}
		else {
			print(theTag);
		}
	}

	@Override
	public void startExporting(final List<Column> theColumns) {
		tag(0, "<table>");
		if (getOptions().isPrintHeaders()) {
			tag(1, "<tr>");
			for (Column aColumn : theColumns) {
				tag(2, "<th>" + escape(aColumn.getName()) + "</th>");
			}
			tag(1, "</tr>");
		}
	}

	@Override
	public void writeRow(final List<CellDetails> theCells) {
		tag(1, "<tr>");
		for (CellDetails aCell : theCells) {
			if (isPrettyPrint()) {
				print("\t\t");
			}
			print("<td>");
			writeRowCell(aCell);
			print(isPrettyPrint() ? "</td>\n" : "</td>");
		}
		tag(1, "</tr>");
	}

	/**
	 * Print the content of one cell: the formatted value with HTML special characters escaped.
	 */
	public void writeRowCell(final CellDetails theDetails) {
		print(escape(theDetails.getColumn().format(theDetails)));
	}

	@Override
	public void finishExporting() {
		tag(0, "</table>");
		super.finishExporting();
	}

	private static String escape(final String theText) {
		return theText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
