package com.clarkparsia.stardog.util;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;
import org.openrdf.model.Namespace;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;
import org.openrdf.query.resultio.TupleQueryResultWriterRegistry;

/**
 * <p>Writes query results as a plain text table, followed by a line with the number of results and, when a start time
 * was given, the time taken.  URIs in a namespace added with {@link #addNamespaces} are abbreviated to
 * {@code prefix:localName}.</p>
 */
public class TextTableQueryResultWriter extends AbstractQueryResultWriter {

	/**
	 * The text table query result format constant
	 */
	public static final TupleQueryResultFormat FORMAT = TupleQueryResultFormat.register("TEXT", "text/plain", "txt");

	/**
	 * The text table query result writer factory
	 */
	public static final TupleQueryResultWriterFactory FACTORY = new TupleQueryResultWriterFactory() {
		@Override
		public TupleQueryResultFormat getTupleQueryResultFormat() {
			return FORMAT;
		}

		@Override
		public TupleQueryResultWriter getWriter(final OutputStream theOut) {
			return new TextTableQueryResultWriter(theOut);
		}
	};

	static {
		TupleQueryResultWriterRegistry.getInstance().add(FACTORY);
	}

	/**
	 * Namespace name to prefix
	 */
	private final Map<String, String> mPrefixes = Maps.newHashMap();

	/**
	 * The time the query started, in milliseconds, or -1 if unknown
	 */
	private long mStartTime = -1;

	private long mCount;

	public TextTableQueryResultWriter(final OutputStream theOut) {
		super(theOut, true);
	}

	public void addNamespaces(final Iterable<Namespace> theNamespaces) {
		for (Namespace aNamespace : theNamespaces) {
			mPrefixes.put(aNamespace.getName(), aNamespace.getPrefix());
		}
	}

	/**
	 * @param theStartTime the time, as by {@link System#currentTimeMillis()}, the query started
	 */
	public void setStartTime(final long theStartTime) {
		mStartTime = theStartTime;
	}

	@Override
	protected RDFValueColumn createColumn(final String theBindingName) {
		final RDFValueColumn aColumn = new RDFValueColumn(theBindingName) {
			@Override
			protected String format(final Object theValue) {
				if (theValue instanceof URI) {
					final String aPrefix = mPrefixes.get(((URI) theValue).getNamespace());

					if (aPrefix != null) {
						return aPrefix + ":" + ((URI) theValue).getLocalName();
					}
				}

				return super.format(theValue);
			}
		};

		return aColumn;
	}

	@Override
	protected DataExporter createExporter() {
		return new TextTableExporter(new OutputStreamWriter(mOut, Charset.forName("UTF-8")));
	}

	@Override
	public void startQueryResult(final List<String> theBindingNames) throws TupleQueryResultHandlerException {
		mCount = 0;
		super.startQueryResult(theBindingNames);
	}

	@Override
	public void handleSolution(final BindingSet theBindings) throws TupleQueryResultHandlerException {
		mCount++;
		super.handleSolution(theBindings);
	}

	@Override
	public void endQueryResult() throws TupleQueryResultHandlerException {
		super.endQueryResult();

		final PrintWriter aOut = new PrintWriter(new OutputStreamWriter(mOut, Charset.forName("UTF-8")));

		aOut.println();
		if (mStartTime >= 0) {
			final long aElapsed = System.currentTimeMillis() - mStartTime;
			aOut.format("Query returned %d results in %02d:%02d:%02d.%03d%n", mCount, aElapsed / 3600000, (aElapsed / 60000) % 60,
			            (aElapsed / 1000) % 60, aElapsed % 1000);
		}
		else {
			aOut.format("Query returned %d results%n", mCount);
		}
		aOut.flush();
	}

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return FORMAT;
	}
}
