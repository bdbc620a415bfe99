/*
 * Runs a SPARQL query from the command line or from a UTF-8 file over an open connection and
 * prints the result in a format chosen by the user. The database's namespaces are read first and
 * used in three places: to parse typed bind values, to add PREFIX declarations to the query, and
 * to shorten output. Bindings are parsed before the query text is read and are applied to the
 * parsed query before it runs. The query type then picks the output path: a boolean for ASK, RDF
 * statements for graph queries, or a tuple writer for SELECT.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.QueryCmd;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.util.CSVQueryResultWriter;
import com.clarkparsia.stardog.util.HTMLQueryResultWriter;
import com.clarkparsia.stardog.util.TSVQueryResultWriter;
import com.clarkparsia.stardog.util.TextTableQueryResultWriter;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.Value;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResultUtil;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.turtle.TurtleParser;

/**
 * <p>Implementation of the "query" CLI command</p>
 * 
 */
final class QueryImpl extends StardogConnCmd<QueryCmd> {

	/**
	 * Keys are upper-case format names, and the SELECT branch upper-cases the user's option before
	 * the lookup, so "csv" and "Csv" both find the CSV writer.
	 */
	private static Map<String, TupleQueryResultFormat> formats = ImmutableMap.<String, TupleQueryResultFormat>builder()
		.put("SPARQL", TupleQueryResultFormat.SPARQL)
		.put("JSON", TupleQueryResultFormat.JSON)
		.put("TEXT", TextTableQueryResultWriter.FORMAT)
		.put("CSV", CSVQueryResultWriter.FORMAT)
		.put("TSV", TSVQueryResultWriter.FORMAT)
		.put("HTML", HTMLQueryResultWriter.FORMAT)
		.build();

	@Inject
	QueryImpl(final PasswordReader reader) {
		super(QueryCmd.class, reader);
	}

	/** {@inheritDoc} */
	@Override
	protected void execute(final QueryCmd cmd, final Connection aConnection) throws StardogException {
		// The empty default lets the code below (prefix adding, the value parser and the output
		// writers) run unchanged when namespaces cannot be read.
		Iterable<Namespace> namespaces = Collections.emptySet();

		try {
			namespaces = aConnection.namespaces();
		}
		catch (StardogAuthorizationException e) {
			// Only an authorization failure is absorbed here; any other StardogException from
			// namespaces() ends the command.
			System.out.println("Could not retrieve namespaces from database, proceeding without them.");
			// if they didn't have permission, we'd just do the same as if there were no namespaces
		}

		// This stays an empty immutable map unless bind variables were given, so the loop that
		// applies bindings later does nothing.
		Map<String, Value> bindings = ImmutableMap.of();

		if (cmd.isBindVariables()) {
			bindings = Maps.newHashMap();

			// The parser is seeded with the database prefixes, so a bind value written as a
			// prefixed name can resolve against them.
			NamespaceParser parser = new NamespaceParser(namespaces);

			for (String var : cmd.getBindVariables()) {
				// Splits on the first "=" only, so "x=<urn:a>" gives name "x" and value "<urn:a>", and
				// a value that itself contains "=" is kept whole.
				final String[] parts = var.split("=", 2);
				// A binding with no "=" splits into one part and is rejected here; for example "x"
				// gives a length of 1.
				if (parts.length != 2) {
					throw new CliException("Invalid binding: " + var);
				}

				try {
					final Value value = parser.parseString(parts[1]);
					// A name that is bound twice keeps its last value, because the later put
					// replaces the earlier one.
					bindings.put(parts[0], value);
				}
				catch (Exception e) {
					throw new CliException("Invalid bind value: " + var);
				}
			}
		}

		String qs = null;

		// If both an inline query and a file are given, the inline query wins and the file is
		// never read.
		if (cmd.isQuery()) {
			qs = cmd.getQuery();
		}
		else if (cmd.isFile()) {
			if (!cmd.getFile().exists()) {
				throw new CliException(get("query.error.nofile"));
			}
			try {
				qs = Files.toString(cmd.getFile(), Charsets.UTF_8);
			}
			catch (IOException e) {
				throw new CliException(e);
			}
		}
		else {
			throw new CliException(get("query.error.noquery"));
		}

		qs = CliUtil.cleanQuery(qs);

		// The query is printed before prefixes are added, so the echo shows the user's text
		// without the PREFIX lines.
		System.out.println(get("query.msg.exec", qs) + "\n");

		qs = CliUtil.prependPrefixes(qs, namespaces);

		// The start time is taken before parsing, so the elapsed time that the text table writer
		// reports includes both parsing and execution.
		final long start = System.currentTimeMillis();

		Query query = null;
		try {
			query = aConnection.query(qs);
		}
		catch (Exception e) {
			// Only the innermost cause's message is shown, because a parse error usually arrives
			// wrapped in other exceptions.
			throw new CliException(get("query.error.parse", Throwables.getRootCause(e).getMessage()));
		}
		
        for (Map.Entry<String, Value> entry : bindings.entrySet()) {
            query.parameter(entry.getKey(), entry.getValue());
		}

		// If the parsed query is none of ASK, graph or SELECT, nothing is printed.
		if (query.isAsk()) {
			System.out.println(get("query.msg.result.ask", query.executeAsk()));
		}
		else if (query.isGraph()) {
			RDFFormat fmt = RDFFormat.NTRIPLES;

			if (cmd.isFormat()) {
				fmt = CliUtil.getFormat(cmd.getFormat());

				// An unknown graph format prints the list of accepted names and returns without
				// running the query.
				if (fmt == null) {
					System.out.println(get("query.error.noformat", cmd.getFormat(), "NTRIPLES, RDFXML, TURTLE, TRIG, TRIX, N3, NQUADS"));
					return;
				}
			}

			CliUtil.writeStatements(query.executeGraph(), fmt, namespaces);
		}
		else if (query.isSelect()) {
			TupleQueryResultFormat resultFormat = TextTableQueryResultWriter.FORMAT;

			if (cmd.isFormat()) {
				resultFormat = formats.get(cmd.getFormat().toUpperCase());

				if (resultFormat == null) {
					System.out.println(get("query.error.noformat", cmd.getFormat(), "SPARQL, JSON, TEXT, CSV, TSV, HTML"));
					return;
				}
			}

			TupleQueryResultWriter writer = QueryResultIO.createWriter(resultFormat, System.out);

			// Only the text table writer receives the namespaces and the start time; the other
			// formats print full IRIs.
			if (writer instanceof TextTableQueryResultWriter) {
				TextTableQueryResultWriter ttw = (TextTableQueryResultWriter) writer;
				ttw.addNamespaces(namespaces);
				ttw.setStartTime(start);
			}

			TupleQueryResult result = query.executeSelect();
			try {
				// This streams every solution into the writer; the writer and evaluation
				// exceptions are rewrapped as StardogException so the command throws only one
				// checked type.
				QueryResultUtil.report(result, writer);
			}
			catch (TupleQueryResultHandlerException e) {
				throw new StardogException(e);
			}
			catch (QueryEvaluationException e) {
				throw new StardogException(e);
			}
		}
	}

	/**
	 * NamespaceParser is a Turtle parser that we can use to parse
	 * values. Basically a hack to give us the Turtle value parsing
	 * but make it feel like we really only parsed a value.
	 * 
	 */
	private static class NamespaceParser extends TurtleParser {

		/**
		 * This field holds the current value text. It is replaced on each parseString call, and
		 * read and unread depend on it, so parseString must come first.
		 */
		private PushbackReader reader;

		/**
		 * Each database namespace is registered on the parent, so prefixed names in bind values
		 * expand as they would inside a Turtle document.
		 */
		public NamespaceParser(final Iterable<Namespace> namespaces) {
			super();

			for (Namespace ns : namespaces) {
				super.setNamespace(ns.getPrefix(), ns.getName());
			}
		}

		@Override
		public void setNamespace(final String prefix, final String name) {
			super.setNamespace(prefix, name);
		}

		/**
		 * A pushback of 2 lets the Turtle value parser look ahead and put back up to two
		 * characters; the parser stops after one value, so any text after it is ignored.
		 */
		public Value parseString(final String value) throws IOException, RDFParseException {
			reader = new PushbackReader(new StringReader(value), 2);
			return super.parseValue();
		}

		/* read from the value string and report without a location */

		protected int read() throws IOException {
			// All parser input comes from the value string, and -1 signals its end.
			return reader.read();
		}

		protected void unread(final int c) throws IOException {
			reader.unread(c);
		}

		protected void reportError(final String msg) throws RDFParseException {
			// Every error, even one the parent would treat as recoverable, becomes a fatal
			// RDFParseException with no line or column. The caller then reports the whole binding
			// as invalid.
			reportFatalError(msg, -1, -1);
		}

		protected void reportFatalError(final Exception e) throws RDFParseException {
			reportFatalError(e, -1, -1);
		}

		protected void reportFatalError(final String msg) throws RDFParseException {
			reportFatalError(msg, -1, -1);
		}

		protected void reportLocation() {
			reportLocation(-1, -1);
		}

		protected void reportWarning(final String msg) {
			reportWarning(msg, -1, -1);
		}
	}
}
