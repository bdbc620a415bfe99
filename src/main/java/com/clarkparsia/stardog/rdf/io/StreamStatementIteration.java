/*
 * Parses an RDF stream of a given format on a background service started in the constructor and
 * yields its statements through a queue of 1000, optionally rewriting each one into a fixed
 * context. The handler gathers namespaces and releases headerLatch at the first statement, at the
 * end or on failure, so namespaces() waits until the prefix declarations are known. The service
 * puts an end marker when parsing stops, successful or not, and computeNext reports a recorded
 * parse error as IOException. close marks the iteration closed, empties the queue and stops the
 * service, whose shutDown closes the input.
 */
package com.clarkparsia.stardog.rdf.io;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AbstractExecutionThreadService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.input.BOMInputStream;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.helpers.RDFHandlerBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Iteration over the statements in a stream of the given {@link RDFFormat}. The stream is parsed by a background
 * service which hands the statements to the iteration through a bounded queue.</p>
 */
public final class StreamStatementIteration extends AbstractIteration<Statement, IOException> implements StatementIteration<IOException> {

	private static final Logger log = LoggerFactory.getLogger(StreamStatementIteration.class);

	private StatementParseService parser;
	private AtomicBoolean closed = new AtomicBoolean(false);
	/**
	 * Serves only to build the end marker, which is compared by identity and never by value.
	 */
	private static final URI sentinelUri = new URIImpl(":");
	private static final Statement endMarker = new StatementImpl(sentinelUri, sentinelUri, sentinelUri);
	private ArrayBlockingQueue<Statement> queue = new ArrayBlockingQueue<Statement>(1000);

	/**
	 * Filled on the parser thread; namespaces() returns this same list.
	 */
	private final List<Namespace> namespaces = Lists.newArrayList();
	/**
	 * Released at the first statement, at the end of the document or when the parse fails, since
	 * namespaces come before statements.
	 */
	private final CountDownLatch headerLatch = new CountDownLatch(1);

	private Exception parseError;

	/**
	 * When set, every parsed statement is rewritten into this context; null keeps statements as
	 * parsed.
	 */
	private Resource context;

	public StreamStatementIteration(InputStream stream, RDFFormat theFormat) {
		this(stream, theFormat, null);
	}

	public StreamStatementIteration(InputStream stream, RDFFormat theFormat, Resource context) {
		this.context = context;
		parser = new StatementParseService(stream, theFormat);
		// Parsing begins at once, so up to 1000 statements may be queued before the first call to
		// next.
		parser.start();
	}

	/**
	 * @return the {@link Namespace Namespaces} associated with the statements
	 */
	@Override
	public Iterable<Namespace> namespaces() {
		// Blocks until the parser reaches the first statement, the end or a failure; on interrupt it
		// returns whatever has been gathered so far.
		try {
			// only return them if they've been parsed out
			headerLatch.await();
		} catch (InterruptedException e) {
			log.warn("Error getting namespaces", e);
		}
		return namespaces;
	}

	@Override
	protected Statement computeNext() throws IOException {
		if (closed.get()) {
			return endOfData();
		}

		try {
			Statement statement = queue.take();

			// The end marker is queued after parseError is set, so a failed parse surfaces as an
			// error rather than a normal end.
			if (parseError != null) {
				throw new IOException(parseError);
			}

			if (statement != endMarker) {
				return statement;
			}
			else {
				return endOfData();
			}
		}
		catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		closed.set(true);
		// Clearing frees a parser blocked on put; its next statement then sees closed and aborts.
		queue.clear();
		parser.stop();
	}

	private class StatementHandler extends RDFHandlerBase {

		@Override
		public void handleNamespace(String prefix, String name) throws RDFHandlerException {
			namespaces.add(Values.namespace(prefix, name));
		}

		@Override
		public void handleStatement(Statement statement) throws RDFHandlerException {
			// Counting down on every statement is harmless after the first, since the latch stays
			// at zero.
			headerLatch.countDown();

			if (closed.get()) {
				// Throwing stops the parse; run's catch records it as parseError, but the
				// iteration has already ended at close.
				throw new RDFHandlerException("Iteration already closed");
			}

			try {
				if (context == null) {
					queue.put(statement);
				}
				else {
					queue.put(new ContextStatementImpl(statement.getSubject(), statement.getPredicate(),
							statement.getObject(), context));
				}
			}
			catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
			catch (Exception e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void endRDF() throws RDFHandlerException {
			headerLatch.countDown();
		}
	}

	private class StatementParseService extends AbstractExecutionThreadService {

		private BOMInputStream input;
		private RDFFormat format;

		private StatementParseService(InputStream stream, RDFFormat theFormat) {
			// The BOMInputStream wrapper strips a leading UTF-8 byte order mark so the parser does
			// not read it as content.
			input = stream instanceof BOMInputStream ? (BOMInputStream) stream : new BOMInputStream(stream);
			format = theFormat;
		}

		@Override
		protected String serviceName() {
			return "Stardog.StreamStatementIteration.ParseService";
		}

		@Override
		protected void run() throws Exception {
			try {
				RDFParser parser = Stardog.createParser(format);

				parser.setRDFHandler(new StatementHandler());
				parser.parse(input, "http://api.triplestore.example");
			}
			catch (Exception e) {
				parseError = e;
				// Releases callers waiting in namespaces() even when the failure came before any
				// statement or endRDF.
				headerLatch.countDown();
			}
			finally {
				// In finally so a consumer waiting on take is released after success or failure
				// alike.
				queue.put(endMarker);
			}
		}

		@Override
		protected void shutDown() {
			// Guava runs shutDown on the service thread after run returns, so the input is closed
			// however parsing ended.
			try {
				if (input != null) {
					input.close();
				}
			}
			catch (Exception e) {
				log.warn("Failed to close input stream from parsing: {}",
						                e.getMessage() != null ? e.getMessage() : e.toString(), e);
			}
		}

	}
}
