package com.clarkparsia.stardog.index.search.waldo;

import com.carrotsearch.hppc.LongArrayList;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.search.DescribeStrategy;
import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.IndexingStrategy;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.NumericRangeQuery;
import org.openrdf.model.Literal;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Common logic for indexing strategies that decide to index literal objects</p>
 *
 */
abstract class AbstractLiteralCentricIndexingStrategy implements IndexingStrategy {

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(AbstractLiteralCentricIndexingStrategy.class);

	/**
	 * Describe strategy used to discover other data hanging off the subject that can be indexed to improve the search
	 * results
	 */
	protected final DescribeStrategy mDescribeStrategy;

	/**
	 * Parser for SPARQL queries
	 */
	protected static final SPARQLParser mParser = new SPARQLParser();

	/**
	 * Create a new AbstractLiteralCentricIndexingStrategy for testing purposes
	 */
	@VisibleForTesting
	AbstractLiteralCentricIndexingStrategy() {
		this(new DefaultDescribeStrategy());
	}

	/**
	 * Create a new literal centric indexing strategy
	 *
	 * @param theDescribeStrategy
	 */
	protected AbstractLiteralCentricIndexingStrategy(final DescribeStrategy theDescribeStrategy) {
		mDescribeStrategy = theDescribeStrategy;
	}

	/**
	 * Iterate over all the data in the RDF database and index all the objects that are literals.  For each literal,
	 * add a new {@link Document} to the search index so it can be searched over in the future.
	 *
	 * @param theConn
	 * @param theIndex
	 */
	@Override
	public void index(final SearchIndexConnection theConn, IndexReader theIndex) throws IndexingException {
		indexValues(theConn, theIndex, Iterators.transform(IndexUtils.selectIterator(theIndex, IndexOrder.O, false).iterator(), new ValueLookup(theIndex.getMappings())));
	}

	/**
	 * Producer and consumer run concurrently: this thread feeds values into a bounded queue and
	 * five workers index them. Only literal values get a document; other values are dequeued and
	 * dropped.
	 */
	private void indexValues(final SearchIndexConnection theConn, final IndexReader theIndex, final Iterator<Value> theObjIter) throws IndexingException {
		// use a queue to shuffle objects from this producer to the threaded consumers
		BlockingQueue<Value> aQueue = new ArrayBlockingQueue<Value>(10000);

		// this is a special flag used to exit worker poll loops
		final AtomicBoolean aDoneLoading = new AtomicBoolean(false);
		final AtomicReference<Exception> anError = new AtomicReference<Exception>(null);

		ProgressMonitor aMonitor = ProgressMonitor.minimal("Building Search Index", System.out);

		try {
			logger.debug("Starting concurrent incremental indexing");

			// we'll collect the threads in here when they're created
			List<Thread> aThreadList = Lists.newArrayList();

			// The worker count is fixed at five regardless of input size.
			for (int x = 0; x < 5; x++) {
				Thread aThread = new Thread(new AbstractLiteralCentricIndexingStrategy.IndexWorker(theConn, theIndex, aMonitor, aQueue, aDoneLoading, anError),
						"Stardog.Search.IncrementalIndex");

				aThread.start();

				aThreadList.add(aThread);
			}


			// put the data on the queue
			while (theObjIter.hasNext() && anError.get() == null) {
				Value aValue = theObjIter.next();
				while (!aQueue.offer(aValue, 1, TimeUnit.MILLISECONDS) && anError.get() == null) {
					// wait for space while the workers are still running
				}
			}

			// The flag is set only after every value has been queued, or once a worker has failed. A
			// worker that sees an empty queue plus this flag can then exit without losing values.
			aDoneLoading.set(true);

			// Joining before reading the error ensures every worker has finished writing to it.
			for (Thread aThread : aThreadList) {
				// wait for the threads to exit
				aThread.join();
			}

			// Only the first worker failure is kept. It is reported after all threads have
			// stopped.
			Exception anException = anError.get();

			if (anException != null) {
				if (anException instanceof IndexingException) {
					throw (IndexingException)anException;
				}
				else {
					throw new IndexingException(anException);
				}
			}

			// A non-empty queue here means the workers exited while values were still pending.
			if (!aQueue.isEmpty()) {
				throw new RuntimeException("Index not completed, but threads done processing");
			}
		}
		catch (Exception e) {
			throw new IndexingException(e);
		}
		finally {
			// Runs on success and failure alike, so the workers are told to exit and the progress
			// monitor is always stopped.
			aDoneLoading.set(true);
			aMonitor.stop();
		}
	}

	/**
	 * Re-index the literal objects of the statements in the given source
	 *
	 * @param theDeltas
	 * @param theConn
	 * @param theIndex
	 * @throws IndexingException
	 */
	@Override
	public void index(final SearchIndexConnection theConn, IndexReader theIndex, final StatementSource<? extends Exception> theDeltas) throws IndexingException {
		logger.debug("Re-indexing");

		Iteration<Value, ? extends Exception> aStmts = null;
		 
		try {
			// Duplicate objects across the deltas are collapsed, so each value is re-indexed once
			// per call.
			aStmts = Iterations.unique(Iterations.transform(theDeltas.statements(), new ObjectOfStatement()));

			indexValues(theConn, theIndex, Iterations.toIterator(aStmts));

			// Closing here lets a close failure surface as an IndexingException. The finally block
			// only covers the paths where this line is skipped.
			aStmts.close();
		}
		catch (IndexingException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IndexingException(e);
		}
		finally {
			Iterations.closeQuietly(aStmts);
		}
	}

	/**
	 * Helper method to extract the context IDs from given index.
	 *
	 * @param theIndex
	 * @param theID
	 * @return
	 */
	private LongArrayList contexts(IndexReader theIndex, long theID) throws IndexException {
		// Collects the context id of each statement whose object has this id. These ids become the
		// document's "context" fields.
		Iterator<Triple> aContextIter = IndexUtils.selectIterator(theIndex, IndexOrder.OC, false)
				.first(theID)
				.context(-2L)
				.iterator();

		LongArrayList theContexts = new LongArrayList();

		while(aContextIter.hasNext()) {
			theContexts.add(aContextIter.next().getContext());
		}

		return theContexts;
	}

	/**
	 * Create a new Lucene document for the given literal value of {@code theObject}
	 *
	 * @param theIndexReader
	 * @param theId                
	 * @param theObject
	 * @return
	 */
	protected abstract Document createDocument(IndexReader theIndexReader, long theId, Literal theObject, LongArrayList theContextIds) throws IndexingException;

	private static class ObjectOfStatement implements Function<Statement, Value> {
		@Override
		public Value apply(final Statement theS) {
			return theS.getObject();
		}
	}

	/**
	 * Consumer loop that deletes any existing document for a literal and writes its replacement.
	 */
	class IndexWorker implements Runnable {
		private AtomicBoolean done;
		private BlockingQueue<Value> queue;
		private AtomicReference<Exception> error;
		SearchIndexConnection connection;
		IndexReader reader;
		ProgressMonitor monitor;

		public IndexWorker(final SearchIndexConnection theConnection, final IndexReader theIndex, final ProgressMonitor theMonitor, final BlockingQueue<Value> theQueue, final AtomicBoolean theDone, final AtomicReference<Exception> theError) {
			queue = theQueue;
			done = theDone;
			error = theError;
			reader = theIndex;
			connection = theConnection;
			monitor = theMonitor;
		}

		@Override
		public void run() {
			do {
				try {
					// The 1 ms timeout lets the worker recheck the done flag often rather than
					// block forever on an empty queue.
					Value aValue = queue.poll(1, TimeUnit.MILLISECONDS);

					if (aValue == null) {
						// An empty poll alone is not enough to exit, because the producer may
						// simply be behind. The worker quits only once loading is also done.
						if (queue.isEmpty() && done.get()) {
							break;
						}
					}
					else if (aValue instanceof Literal) {
						long aId = reader.getMappings().getID(aValue);

						// Deleting by id first means re-indexing replaces a literal's document
						// rather than duplicating it. This happens even if no new document is
						// produced below.
						connection.deleteDocuments(NumericRangeQuery.newLongRange("id", aId, aId, true, true));

						monitor.increment(1);

						Document aDoc = createDocument(reader, aId, (Literal)aValue, contexts(reader, aId));

						if (aDoc != null) {
							connection.addDocument(aDoc);
						}
					}
				}
				catch (InterruptedException e) {
					// keep polling
				}
				catch (Exception e) {
					// Later errors never overwrite the first one.
					error.compareAndSet(null, e);                  
					queue.clear(); // clear the queue so the other workers will terminate as well
					break;
				}
			}
			while (true);
		}
	}

	/**
	 * Resolves the X id of each triple to its value. An id missing from the dictionary aborts the
	 * producer with a RuntimeException.
	 */
	private static class ValueLookup implements Function<Triple, Value> {
		private final MappingDictionary dictionary;

		private ValueLookup(final MappingDictionary dictionary) {
			this.dictionary = dictionary;
		}

		@Override
		public Value apply(final Triple input) {
			Value aVal = dictionary.getValue(input.getX());

			if (aVal != null) {
				return aVal;
			}

			throw new RuntimeException("The value should be in the dictionary.");
		}
	}
}
