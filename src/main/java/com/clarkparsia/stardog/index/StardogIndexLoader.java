package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.util.ReportIntervalCounter;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.input.BOMInputStream;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.UnsupportedRDFormatException;
import org.openrdf.rio.helpers.RDFHandlerBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads data from RDF files and/or streams into a {@link StardogIndex}.
 */
public final class StardogIndexLoader {

	private static final Logger log = LoggerFactory
			.getLogger(StardogIndexLoader.class);

	/**
	 * Zero-length batch compared by identity only; it is never filled or recycled. One copy stops
	 * every consumer, because each consumer puts it back before exiting.
	 */
	private static final StatementBatch endMarker = new StatementBatch(0);;
	
	/**
	 * Loads an RDF file from disk into a
	 * {@link StardogDiskIndex}
	 * 
	 * @param loader the loader to load the index
	 * @param file   the RDF file to add
	 * @throws IOException     on an I/O error
	 * @throws RDFParseException on malformed input
	 */
	public static void load(final IndexBulkLoader loader, final File file)
			throws IOException, RDFParseException, IndexException {
		load(loader, file, null);
	}
	
	/**
	 * Loads an RDF file from disk into a
	 * {@link StardogDiskIndex}
	 * 
	 * @param loader the loader to load the index
	 * @param file   the RDF file to add
	 * @param ctx    the resource (if any) for the specified file. Ignored if the
	 * format supports quads and the quads contain an graph name.
	 * @throws IOException     on an I/O error
	 * @throws RDFParseException on malformed input
	 */
	public static void load(final IndexBulkLoader loader, final File file, final Resource ctx)
			throws IOException, RDFParseException, IndexException {
			loadParser(loader, new FileParser(file, ctx));
	}
	
	/**
	 * Loads an RDF stream into a
	 * {@link StardogDiskIndex}
	 * 
	 * @param loader the loader to load the index
	 * @param input  the RDF data to load
	 * @param format the format of the data
	 * @throws IOException     on an I/O error
	 * @throws RDFParseException on malformed input
	 */
	public static void load(final IndexBulkLoader loader, final InputStream input, final RDFFormat format)
			throws IOException, RDFParseException, IndexException {
		load(loader, input, format, null, "http://api.stardog.com");
	}
	
	/**
	 * Loads an RDF stream into a
	 * {@link StardogDiskIndex}
	 * 
	 * @param loader the loader to load the index
	 * @param input  the RDF data to load
	 * @param format the format of the data
	 * @param ctx    the resource (if any) for the specified file
	 * @throws IOException     on an I/O error
	 * @throws RDFParseException on malformed input
	 */
	public static void load(final IndexBulkLoader loader, final InputStream input, final RDFFormat format,
			final Resource ctx)
			throws IOException, RDFParseException, IndexException {
		load(loader, input, format, ctx, "http://api.stardog.com");
	}
	
	/**
	 * Loads an RDF stream into a
	 * {@link StardogDiskIndex}
	 * 
	 * @param loader the loader to load the index
	 * @param input  the RDF data to load
	 * @param format the format of the data
	 * @param ctx    the resource (if any) for the specified file
	 * @param baseURI manually specified baseURI (if any)
	 * @throws IOException       on an I/O error
	 * @throws RDFParseException on malformed input
	 */
	public static void load(final IndexBulkLoader loader, final InputStream input, final RDFFormat format,
			final Resource ctx, final String baseURI)
			throws IOException, RDFParseException, IndexException {
		loadParser(loader, new StreamParser(input, format, ctx, baseURI));
	}

	public static Map<File, Throwable> load(final IndexBulkLoader loader,
			final Function<File, Resource> resourceMapper,
			final Iterable<File> files) {
		final Map<File, Parser> parsers = Maps.newHashMap();
		// Lists.transform is a lazy view: apply runs when LoadManager copies the list into its
		// queue, and that fills parsers with the same Parser instances later used as failure keys.
		// Iterating the view again would build new parsers that match no recorded failure.
		final List<Parser> parserList = Lists.transform(Lists
				.newArrayList(files), new Function<File, Parser>() {
			@Override
			public Parser apply(final File file) {
				final Parser parser = new FileParser(file, resourceMapper
						.apply(file));
				parsers.put(file, parser);
				return parser;
			}
		});

		final Map<Parser, Throwable> results = parseAll(loader, parserList);

		// Files that loaded are left out, so an empty result means every file loaded.
		return results.isEmpty() ? Collections.<File, Throwable> emptyMap()
				: joinMaps(parsers, results);
	}
	
	private static <K, X, V> Map<K, V> joinMaps(
			final Map<K, X> keyToIntermediate,
			final Map<X, V> intermediateToValue) {
		final Map<K, V> keyToValue = Maps.newHashMap();
		for (final Map.Entry<K, X> keyEntry : keyToIntermediate.entrySet()) {
			if (intermediateToValue.containsKey(keyEntry.getValue())) {
				keyToValue.put(keyEntry.getKey(), intermediateToValue
						.get(keyEntry.getValue()));
			}
		}
		return keyToValue;
	}

	static void loadParser(final IndexBulkLoader loader, final Parser parser)
			throws RDFParseException, IOException, IndexException {
		// Runs the single parser through the same concurrent pipeline and turns its recorded
		// failure back into a checked exception.
		Map<Parser, Throwable> failedParsers = parseAll(loader, Arrays.asList(parser));
		if (!failedParsers.isEmpty()) {
			Throwable cause = failedParsers.get(parser);
			// The handler wraps interruptions and consumer failures in RDFHandlerException.
			// Unwrapping lets an original IOException, RDFParseException or IndexException reach
			// the caller; anything else is rethrown as an RDFParseException.
			if (cause instanceof RDFHandlerException && cause.getCause() != null) {
				cause = cause.getCause();
			}
			Throwables.propagateIfInstanceOf(cause, IOException.class);
			Throwables.propagateIfInstanceOf(cause, RDFParseException.class);
			Throwables.propagateIfInstanceOf(cause, IndexException.class);
			throw new RDFParseException(cause);
		}
	}

	private static Map<Parser, Throwable> parseAll(
			final IndexBulkLoader loader, final List<Parser> parsers) {
		final ConcurrentLoadManager manager = new LoadManager(loader, parsers);
		return manager.loadAll();
	}
	
	/**
	 * Producer threads parse into fixed-size batches on batchQueue, and consumer threads map each
	 * statement to ids and add it to the bulk loader. Emptied batches return through
	 * idleBatchQueue for reuse.
	 */
	private static class LoadManager implements ConcurrentLoadManager {

		private final int capacity = 80;
		private final IndexBulkLoader loader;
		private final List<Parser> parsers;
		private final BlockingQueue<Parser> parserQueue;
		private final Thread[] parserThreads = new Thread[StardogConfiguration.get().LOAD_PARSER_COUNT];
		private final Thread[] processorThreads = new Thread[StardogConfiguration.get().LOAD_PROCESSOR_COUNT];

		private final BlockingQueue<StatementBatch> batchQueue = new ArrayBlockingQueue<StatementBatch>(capacity);
		/**
		 * Sized for the batches that can be in use at once: up to capacity queued plus one held by
		 * each producer and each consumer, so recycleBatch does not wait.
		 */
		private final BlockingQueue<StatementBatch> idleBatchQueue = new ArrayBlockingQueue<StatementBatch>(capacity + parserThreads.length + processorThreads.length);
		
		private final ConcurrentMap<Parser, Throwable> failures = new ConcurrentHashMap<Parser, Throwable>();
		
		private ReportIntervalCounter reportCounter = new ReportIntervalCounter(1000L);
		
		private LoadManager(final IndexBulkLoader loader, final List<Parser> parsers) {
			this.loader = loader;
			// Copied once, so the parsers handed out are the ones a failure is recorded against.
			this.parsers = Lists.newArrayList(parsers);
			// Capacity equals the parser count but is at least one, because
			// ArrayBlockingQueue rejects a capacity of zero. Parsers are handed out in list order.
			this.parserQueue = new ArrayBlockingQueue<Parser>(Math.max(1, this.parsers.size()), false, this.parsers);
		}

        @Override
		public StatementBatch nextBatch() throws InterruptedException {
			return batchQueue.take();
		}

        @Override
		public void submitBatch(final StatementBatch batch) throws InterruptedException {
			batchQueue.put(batch);
		}
		
        @Override
		public void recycleBatch(final StatementBatch batch) throws InterruptedException {
			idleBatchQueue.put(batch);
		}

		@Override
		public StatementBatch newBatch(final Parser parser, final long ctxId) throws InterruptedException {
			// Non-blocking: when no idle batch exists, a new 1000-statement batch is allocated
			// instead of waiting. setSource resets the count, so a reused batch starts empty.
			StatementBatch batch = idleBatchQueue.poll();
			if (batch == null) {
				batch = new StatementBatch();
			}
			batch.setSource(parser, ctxId);

			return batch;
		}
		
        @Override
		public Parser nextParser() {
        	// Returns null once every parser has been taken, which ends the producer loop.
        	return parserQueue.poll();
		}

	    @Override
        public IndexBulkLoader getLoader() {
        	return loader;
        }
	    
	    @Override
        public void recordFailure(final Parser parser, final Throwable cause) {
        	failures.put(parser, cause);
        }
	    
	    @Override
        public boolean hasFailed(final Parser parser) {
	    	return failures.containsKey(parser);
        }
	    
	    @Override
        public Throwable getFailure(final Parser parser) {
	    	return failures.get(parser);
        }
		
		@Override
        public void reportStatus(final boolean force) {
			// Unless forced, logs only when reportCounter signals an interval. handleStatement
			// calls this once per submitted batch.
			if (log.isDebugEnabled() && (force || reportCounter.increment())) {
				log.debug(String.format(
						"Queue size: %,d Idle size: %,d (P: %d C: %d)",
						batchQueue.size(), idleBatchQueue.size(),
						parserThreads.length, processorThreads.length));
			}
		}
		
		
		@Override
		public Map<Parser, Throwable> loadAll() {
			try {
				// Start the consuming (processing) threads
				for (int t = 0; t < processorThreads.length; t += 1) {
					processorThreads[t] = new Thread(new ConsumerTask(this), "Stardog.Loader.Consumer" + t);
					processorThreads[t].start();
				}

				// Start the producing (parsing) threads
				for (int t = 0; t < parserThreads.length; t += 1) {
					parserThreads[t] = new Thread(new ProducerTask(this), "Stardog.Loader.Producer" + t);
					parserThreads[t].start();
				}

				// Wait for producing threads to complete
				for (int t = 0; t < parserThreads.length; t += 1) {
					// Every producer must finish before the end marker goes in. The queue is
					// first-in first-out, so consumers see every data batch before the marker.
					parserThreads[t].join();
				}

				// Push end markers for consumers
				batchQueue.put(endMarker);

				// Wait for consumers to complete
				for (int t = 0; t < processorThreads.length; t += 1) {
					processorThreads[t].join();
				}

				// Clear any idle batches, to enable GC
				idleBatchQueue.clear();

			} catch (final InterruptedException ie) {
				// No parser is known to have finished, so each one not failed already gets the interruption.
				for (Parser aParser : parsers) {
					failures.putIfAbsent(aParser, ie);
				}
			}

			// Returns the live failure map, keyed by the Parser instances passed in.
			return failures;
		}
		
		@Override
		public void addNamespace(final String prefix, final String namespace) {
			loader.addNamespace(prefix, namespace);
		}
		
	}
	
	private static class ProducerTask implements Runnable {

		private final ConcurrentLoadManager manager;

		private ProducerTask(final ConcurrentLoadManager manager) {
			this.manager = manager;
		}

        @Override
        public void run() {
        	while(true) {
        		Parser current = null;
        		try {
        			// Each producer keeps taking parsers until the queue is empty. A failing
        			// parser is recorded and the thread moves on to the next one.
        			current = manager.nextParser();
        			if (current == null) { // no more parsers, kill the thread
        				return;
        			}
        			log.debug("Start parsing {}", current.describe());
        			final RDFHandler handler = new ParseHandler(manager, current);
        			current.parse(handler);
        		} catch (final Throwable t) {
        			manager.recordFailure(current, t);
        			log.warn("Error parsing {} {}", current.describe(), t.getMessage());
        		}
        	}
        }

	}

	private static class ConsumerTask implements Runnable {

		private final ConcurrentLoadManager manager;

		public ConsumerTask(final ConcurrentLoadManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			final IndexBulkLoader loader = manager.getLoader();
			final MappingDictionaryBuilder mappings = loader.getMappings();
			
			while (true) {
				StatementBatch batch = null;
				try {
					batch = manager.nextBatch();

					if (batch == endMarker) {
						// pass the end marker on to the other consumers
						manager.submitBatch(endMarker);
						break;
					}

					Resource current = null;
					long subj = 0;

					final long defaultContext = batch.contextId;
					final Statement[] array = batch.statements;
					final int size = batch.count;

					for (int i = 0; i < size; i++) {
						final Statement st = array[i];
						final Resource subject = st.getSubject();
						// Reference comparison only: consecutive statements sharing one subject
						// object are mapped once, while equal but distinct subject objects are
						// mapped again.
						if (current != subject) {
							current = subject;
							subj = mappings.map(current);
						}
						// A statement without its own context falls back to the batch's context
						// id, which is -1 when the parser has no resource.
						loader.add(subj,
						           mappings.map(st.getPredicate()),
						           mappings.map(st.getObject()),
						           st.getContext() == null ? defaultContext : mappings.map(st.getContext()));
					}

					// Recycled only after all its statements were added; a batch whose processing
					// threw is not returned to the idle queue.
					manager.recycleBatch(batch);
					
				} catch (final InterruptedException ie) {
					// keep consuming until the end marker arrives
				} catch (final Throwable t) {
					manager.recordFailure(batch.source, t);
					log.warn("Error parsing {} {}", batch.source.describe(),
					         t.getMessage());
				}
			}
		}
	}

	private static class ParseHandler extends RDFHandlerBase {

		private final ConcurrentLoadManager manager;
		private final long resourceId;
		private final Parser parser;
		private StatementBatch batch;

		public ParseHandler(final ConcurrentLoadManager manager, final Parser parser) {
			final Resource resource = parser.getResource();
			this.manager = manager;
			this.parser = parser;
			// -1 stands for "no context", the same value TripleImpl.hasContext treats as absent.
			this.resourceId = (resource == null) ? -1 : manager.getLoader()
			        .getMappings().map(resource);
		}

		private StatementBatch acquireBatch() throws InterruptedException {
			return manager.newBatch(parser, resourceId);			
		}
		
		@Override
		public void startRDF() throws RDFHandlerException {
			try {
				// Called once per document. For a zip archive the same handler sees one document
				// per entry, each with a fresh batch.
				batch = acquireBatch();
			} catch (final InterruptedException ie) {
				throw new RDFHandlerException(ie);
			}
		}

		@Override
		public void handleNamespace(final String prefix, final String uri)
				throws RDFHandlerException {
			manager.addNamespace(prefix, uri);
		}

		@Override
		public void handleStatement(final Statement st)
				throws RDFHandlerException {
			try {
				if (batch.addStatement(st)) {
					// Checked only when a batch fills. If a consumer already recorded a failure
					// for this parser, parsing stops by throwing instead of submitting more
					// batches.
					if (manager.hasFailed(parser)) {
						final Throwable cause = manager.getFailure(parser);
						Throwables.propagateIfInstanceOf(cause, RDFHandlerException.class);
						throw new RDFHandlerException(cause);
					}
		        	
					manager.submitBatch(batch);
					manager.reportStatus(false);
					batch = acquireBatch();
				}
			} catch (final InterruptedException ie) {
				throw new RDFHandlerException(ie);
			}
		}

		@Override
		public void endRDF() throws RDFHandlerException {
			try {
				// Submits the last, possibly partial, batch; an empty one adds nothing when
				// consumed.
				manager.submitBatch(batch);
			} catch (final InterruptedException ie) {
				throw new RDFHandlerException(ie);
			}			
		}
	}

	private interface ConcurrentLoadManager {

		public void submitBatch(StatementBatch batch) throws InterruptedException;

		public StatementBatch nextBatch() throws InterruptedException;
		
		public void recycleBatch(StatementBatch batch) throws InterruptedException;

		public StatementBatch newBatch(Parser parser, long ctxId) throws InterruptedException;

		public Parser nextParser();

		public IndexBulkLoader getLoader();
		
		public void recordFailure(Parser parser, Throwable cause);
		
		public boolean hasFailed(Parser parser);
		
		public Throwable getFailure(Parser parser);

		public void reportStatus(boolean force);
		
		public void addNamespace(String prefix, String namespace);

		/**
		 * Load all data from the registered parsers.
		 * 
		 * @return a map of all parsers that could not be parsed
		 */
		public Map<Parser, Throwable> loadAll();
		
	}
	
	private static class StatementBatch {

		private final Statement[] statements;
		private int count;
		private long contextId;
		private Parser source;
		
		public StatementBatch() {
			this(1000);
		}
		
		public StatementBatch(final int size) {
			this.statements = new Statement[size];
			this.count = 0;
			this.contextId = -1;
		}
		
		/**
		 * Add a statement.
		 * 
		 * @return true if the batch is full
		 */
		public boolean addStatement(final Statement statement) {
			// No bounds check: the caller must submit the batch as soon as this returns true,
			// before adding again.
			statements[count++] = statement;
			return count == statements.length;
		}
		
		public void setSource(final Parser source, final long contextId) {
			// Resets only the count; old Statement references stay in the array until overwritten.
			this.count = 0;
			this.source = source;
			this.contextId = contextId;
		}
	}
	
	interface Parser {		
		/**
		 * Parse the statements passed in and feed them to the handler
		 * 
		 * @param handler
		 * @throws IOException
		 * @throws RDFParseException
		 * @throws IndexException
		 */
		void parse(RDFHandler handler) throws IOException, RDFParseException, IndexException, RDFHandlerException;
		
		/**
		 * Get the resource for this parser
		 * 
		 * @return resource the resource or null
		 */
		Resource getResource();
		
		/**
		 * Return a human readable description of the parser
		 * @return description
		 */
		String describe();
		
	}

	
	private static abstract class BaseParser implements Parser {
		private Resource resource;
		
		private BaseParser(final Resource resource) {
			this.resource = resource;
		}

		protected void parseStream(final RDFHandler handler, final InputStream input, final RDFFormat format)
				throws RDFParseException, RDFHandlerException, IOException {
			parseStreamWithBase(handler, input, format, "http://api.stardog.com");
		}

		protected void parseStreamWithBase(final RDFHandler handler, final InputStream input,
				final RDFFormat format, final String baseURI)
				throws RDFParseException, RDFHandlerException, IOException {
			final RDFParser parser = Stardog.createParser(format);
			parser.setRDFHandler(handler);
			// BOMInputStream drops a leading byte order mark so the parser does not read it as
			// content. A null base URI falls back to the default.
			parser.parse(new BOMInputStream(input), baseURI == null ? "http://api.stardog.com" : baseURI);
		}


		@Override
        public Resource getResource() {
	        return resource;
        }
	}
	
	private static class FileParser extends BaseParser {

		private final File file;
		
		private FileParser(final File file, final Resource resource) {
			super(resource);
			this.file = file;
		}
		
		@Override
		public void parse(final RDFHandler handler) throws RDFParseException,
				IOException, IndexException, RDFHandlerException {
			parsePath(handler, file, false);
		}

		public void parsePath(final RDFHandler handler, final File file,
				final boolean isMember) throws RDFParseException, IOException,
				IndexException, RDFHandlerException {

			// if file is a directory, recursively add all files
			if (file.isDirectory()) {
				// Children are parsed with isMember true, so files with unknown extensions are
				// skipped instead of failing the whole directory.
				final File[] files = file.listFiles();

				for (final File child : files) {
					parsePath(handler, child, true);
				}
				return;
			}


			String filename = file.getName();
			InputStream ins = new FileInputStream(file);

			// if file is an zip, create a zip file input stream
			if (filename.endsWith(".zip")) {
				final ZipInputStream zins = new ZipInputStream(new BufferedInputStream(ins));

				try {
					// The wrapper keeps the archive open if the parser closes its input after an
					// entry, so getNextEntry can still read on. The finally block closes the
					// archive once.
					final InputStream nonClosing = new NonClosingInputStream(zins);
		
					// add each zip entry separately
					ZipEntry zipEntry;
					while ((zipEntry = zins.getNextEntry()) != null) {
						final RDFFormat zipEntryRDFFormat = RDFFormat.forFileName(zipEntry.getName());
	
						// Directories and entries whose name gives no known format are skipped
						// without error.
						if (!zipEntry.isDirectory() && zipEntryRDFFormat != null) {
							// Parse the zip entry directly from the archive stream
							parseStream(handler, nonClosing, zipEntryRDFFormat);
						}
					}
				} finally {
					zins.close();
				}
				
				// early return from zip handling code
				return;
			}
		
			try {
			// if ends with gzip extension, create a gzip input stream
			if (filename.endsWith(".gz")) {
				// Example: "data.ttl.gz" is read through GZIPInputStream, and its format is then
				// taken from "data.ttl".
				ins = new GZIPInputStream(ins, 8192);
	
				// remove the .gz extension so RDFFormat mimetype detection works
				filename = filename.substring(0, filename.length() - 3);
			} else {
				ins = new BufferedInputStream(ins);
			}
			
			// treat all other file types individually
			final RDFFormat format = RDFFormat.forFileName(filename);
	
			if (format != null) {
				parseStream(handler, ins, format);
			} else {
				// Only the top-level path reports an unknown extension as an error.
				if (isMember) {
					return;
				} else {
					throw new UnsupportedRDFormatException(
					        "No known format matches the file extension: " + filename);
			}
			}
			} finally {
				ins.close();
			}
		}
		
		@Override
        public String describe() {
	        return "File: " + file.toString();
        }
	}
	
	private static class StreamParser extends BaseParser {
		private final InputStream stream;
		private final RDFFormat format;
		private final String baseURI;
		
		private StreamParser(final InputStream stream, final RDFFormat format,
				final Resource resource, final String baseURI) {
			super(resource);
	        this.stream = stream;
	        this.format = format;
	        // A null base URI is replaced by the default here, at construction.
	        this.baseURI = baseURI == null ? "http://api.stardog.com" : baseURI;
        }

        @Override
        public void parse(final RDFHandler handler) throws IOException, RDFParseException,
                IndexException, RDFHandlerException {
        	parseStreamWithBase(handler, stream, format, baseURI);
        }
		
		@Override
        public String describe() {
	        return format + " Stream: " + stream;
        }
	}
	
	/**
	 * An input stream that doesn't close itself when closed
	 */
	private static class NonClosingInputStream extends FilterInputStream {
		protected NonClosingInputStream(final InputStream in) {
			super(in);
		}

		@Override
		public final void close() throws IOException {
			// do nothing
		}
	}
	
}
