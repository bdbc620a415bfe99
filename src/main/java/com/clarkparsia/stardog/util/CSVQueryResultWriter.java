package com.clarkparsia.stardog.util;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.DataWriter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.ExportOptions;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.openrdf.query.resultio.TupleQueryResultFormat;

/**
 * <p>Writes query results as SPARQL CSV: a header line of the binding names, then a line per solution, lines ending
 * with CRLF.  URIs and blank nodes are written plainly, literals as their label; a field holding a comma, a quote or
 * a line break is quoted.</p>
 */
public class CSVQueryResultWriter extends AbstractQueryResultWriter {

	public static final TupleQueryResultFormat FORMAT = TupleQueryResultFormat.CSV;

	public CSVQueryResultWriter(final OutputStream theOut) {
		super(theOut, false);
	}

	@Override
	protected DataExporter createExporter() {
		return new DataExporter(new DelimitedWriter(mOut, false)) {};
	}

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return FORMAT;
	}

	/**
	 * Writes a table as lines of delimited fields in UTF-8, the column names first: separated by commas, with
	 * quoting and CRLF line ends, or separated by tabs, unquoted, with LF line ends.
	 */
	static final class DelimitedWriter extends DataWriter {

		private final boolean mTabs;

		DelimitedWriter(final OutputStream theOut, final boolean theTabs) {
			super(new ExportOptions(), new OutputStreamWriter(theOut, Charset.forName("UTF-8")));
			mTabs = theTabs;
		}

		private void line(final List<String> theFields) {
			final StringBuilder aLine = new StringBuilder();

			for (int i = 0; i < theFields.size(); i++) {
				final String aField = theFields.get(i);

				if (i > 0) {
					aLine.append(mTabs ? '\t' : ',');
				}

				if (!mTabs && (aField.indexOf(',') >= 0 || aField.indexOf('"') >= 0 || aField.indexOf('\n') >= 0 || aField.indexOf('\r') >= 0)) {
					aLine.append('"').append(aField.replace("\"", "\"\"")).append('"');
				}
				else {
					aLine.append(aField);
				}
			}

			print(aLine.append(mTabs ? "\n" : "\r\n").toString());
		}

		@Override
		public void startExporting(final List<Column> theColumns) {
			if (getOptions().isPrintHeaders()) {
				final List<String> aNames = new ArrayList<String>();

				for (Column aColumn : theColumns) {
					aNames.add(aColumn.getName());
				}

				line(aNames);
			}
		}

		@Override
		public void writeRow(final List<CellDetails> theCells) {
			final List<String> aFields = new ArrayList<String>();

			for (CellDetails aCell : theCells) {
				aFields.add(aCell.getColumn().format(aCell));
			}

			line(aFields);
		}
	}
}
