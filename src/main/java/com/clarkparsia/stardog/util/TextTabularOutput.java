package com.clarkparsia.stardog.util;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * <p>A plain text table with bordered, padded columns.  Cells are written as they are: nothing is escaped.</p>
 */
public class TextTabularOutput extends AbstractTabularOutput {

	public TextTabularOutput(final OutputStream theOut, final String[] theColumns) {
		super(theOut, theColumns);
	}

	@Override
	protected Column createColumn(final String theName, final boolean theEscapeHTML) {
		return new StringColumn(theName);
	}

	@Override
	protected DataExporter createExporter() {
		return new TextTableExporter(new OutputStreamWriter(getOut(), Charset.forName("UTF-8")));
	}
}
