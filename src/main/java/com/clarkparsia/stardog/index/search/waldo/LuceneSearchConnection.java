package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.common.base.SystemUtil;
import com.clarkparsia.common.pool.Poolable;
import com.clarkparsia.stardog.StardogLicenseException;
import com.clarkparsia.stardog.index.search.SearchException;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.index.search.Searchable;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer and reader are opened lazily and dropped after each commit or rollback. Reads need no
 * transaction; writes need an open connection inside one.
 */
final class LuceneSearchConnection implements Poolable<SearchException>, SearchIndexConnection {
	private static final Logger log = LoggerFactory.getLogger(LuceneSearchConnection.class);

	/**
	 * Read once at class load. Sets the writer RAM buffer in MB, with a default of 1024.
	 */
	private static final int writerBufferMB = SystemUtil.getPropertyAsInt("luceneWriterBufferInMB", 1024);

	private boolean open = false;
	private boolean inTransaction = false;

	private final AtomicReference<IndexWriter> writerRef = new AtomicReference<IndexWriter>(null);
	private final AtomicReference<DirectoryReader> readerRef = new AtomicReference<DirectoryReader>(null);
	private final Directory directory;
	private final SearchLimit limit;

	LuceneSearchConnection(final Directory theDirectory, final SearchLimit limit) {
		directory = theDirectory;
		this.limit = limit;
	}

	
	/** Adds a set of fields to the Lucene index.
	 * See {@link org.apache.lucene.index.IndexWriter#addDocument(Iterable)}
	 * for most details.
	 * @param document the document to add
	 * @throws java.io.IOException If there is a low-level I/O error
	 * @throws IllegalStateException if this connection is closed or is not in a transaction
	 */
	@Override
	public void addDocument(final Document document) throws IOException {
		checkOpen();
		checkInTransaction();
		
		getWriter().addDocument(document);
	}

	/** Deletes all documents from the Lucene index.
	 * See {@link org.apache.lucene.index.IndexWriter#deleteAll()} for details.
	 * @throws java.io.IOException If there is a low-level I/O error
	 * @throws IllegalStateException if this connection is closed or is not in a transaction
	 */
	@Override
	public void deleteAll() throws IOException {
		checkOpen();
		checkInTransaction();
		
		getWriter().deleteAll();
	}

	/**
	 * Deletes the document specified by {@code document}.
	 * Returns {@code true} if the document was deleted, {@code false} o/w.
	 * @param document the document number to delete
	 * @return {@code true} if the document was deleted, {@code false} o/w
	 * @throws java.io.IOException If there is a low-level I/O error
	 * @throws IllegalStateException if this connection is closed or is not in a transaction
	 */
	@Override
	public boolean deleteDocument(final int document) throws IOException {
		checkOpen();
		checkInTransaction();
		
		// try to delete the document, it is deleted only if it exists
		// in the index. there might be a reader open, in which case 
		// we can check if in fact the doc has been deleted
		return getWriter().tryDeleteDocument(getReader(), document);
	}

	/** Deletes all documents containing a term from this Lucene index.
	 * @param term the term to identify the documents to be deleted
	 * @throws java.io.IOException If there is a low-level I/O error
	 * @throws IllegalStateException if this connection is closed or is not in a transaction
	 */
	@Override
	public void deleteDocument(final Term term) throws IOException {
		checkOpen();
		checkInTransaction();
		
		getWriter().deleteDocuments(term);
	}

	/** Deletes all documents matching the query from this Lucene index.
	 * @param query the query to match documents to delete
	 * @throws java.io.IOException If there is a low-level I/O error
	 * @throws IllegalStateException if this connection is closed or is not in a transaction
	 */
	@Override
	public void deleteDocuments(final Query query) throws IOException {
		checkOpen();
		checkInTransaction();
		
		getWriter().deleteDocuments(query);
	}

	/**
	 * If this connection is open, begins a new transaction on this connection.
	 * If this connection is not open, throws an {@link java.lang.IllegalStateException}.
	 * If the connection is already in a transaction, throws an {@link java.lang.IllegalStateException}.
	 *
	 * @throws IllegalStateException if this connection is closed or is already in a transaction
	 */
	@Override
	public void begin() throws SearchException {
		checkOpen();
		checkNotInTransaction();
		
		// Only sets the flag. The writer is opened by the first write operation.
		inTransaction = true;
	}

	/**
	 * If this connection is open and in a transaction, checks the index limit, commits the transaction
	 * and closes the underlying reader and writer.
	 * If this connection is not open, throws an {@link java.lang.IllegalStateException}.
	 * If the connection is open but not in a transaction, throws an {@link java.lang.IllegalStateException}.
	 *
	 * @throws IllegalStateException if this connection is closed or is not in a transaction
	 */
	@Override
	public void commit() throws SearchException {
		log.debug("Committing changes to search index");

		checkOpen();
		checkInTransaction();
		
		IndexReader ir = null;
		
		try {
			// The writer lock is held across the limit check, commit and close, so no other caller
			// can open a writer in between.
			synchronized (writerRef) {
				IndexWriter writer = getWriter();
				// The limit is checked before anything becomes durable. If it is exceeded,
				// inTransaction stays true, so the caller can still roll back.
				checkIndexLimit(writer.numDocs());
				writer.commit();
				closeAll();
			}
			
			// Cleared only after a successful commit. On an IOException the connection remains in
			// the transaction.
			inTransaction = false;
		}
		catch (IOException e) {
			throw new SearchException(e);
		}
	}
	
	/**
	 * If this connection is open and in a transaction, prepares to commit the 
	 * transaction, but does not perform an actual commit.
	 * If this connection is not open, throws an {@link java.lang.IllegalStateException}.
	 * If the connection is open but not in a transaction, throws an {@link java.lang.IllegalStateException}.
	 *
	 * @throws IllegalStateException if this connection is closed or is not in a transaction
	 */
	@Override
	public void prepare() throws SearchException {
		log.debug("Preparing commit to search index");

		checkOpen();
		checkInTransaction();
		
		try {

			// First phase of a two-phase commit; commit() completes it. The index limit is
			// enforced only in commit().
			getWriter().prepareCommit();
		}
		catch (IOException e) {
			throw new SearchException(e);
		}
	}
	

	/**
	 * If this connection is open and in a transaction, rolls back any changes made
	 * within the transaction and then closes the underlying reader and writer.
	 * If this connection is not open, throws an {@link java.lang.IllegalStateException}.
	 * If the connection is open but not in a transaction, throws an {@link java.lang.IllegalStateException}.
	 *
	 * @throws IllegalStateException if this connection is closed or is not in a transaction
	 */
	@Override
	public void rollback() throws SearchException {
		checkOpen();
		checkInTransaction();
		
		IndexReader ir = null;
		
		try {
			synchronized (writerRef) {
				getWriter().rollback();
				// Dropping both references makes the next write open a fresh writer and the next
				// read a fresh reader.
				closeAll();
			}
			
			inTransaction = false;
		}
		catch (IOException e) {
			throw new SearchException(e);
		}
	}

	/**
	 * Returns whether this connection is open and can be used or not.
	 * Returns true if the connection is open, false o/w.      
	 * 
	 * @return whether this connection is open and can be used or not
	 */
	@Override
	public boolean isOpen() {
		return open;
	}

	/** Finds the top {@code num} documents matching {@code query}.
	 *
	 * @param query the query to execute
	 * @param num the maximum number of results to return
	 * @return top documents matching the query
	 * @throws java.io.IOException If there is a low-level I/O error
	 */
	@Override
	public TopDocs search(final Query query, final int num) throws IOException {
		return search(query, num, null);
	}
	
	/** Finds the top {@code num} documents matching {@code query}, sorted by {@code sort}.
	 * The number of results is capped by the query limit.
	 *
	 * @param query the query to execute
	 * @param num the maximum number of results to return
	 * @param sort the sort order to return matches
	 * @return top documents matching the query
	 * @throws java.io.IOException If there is a low-level I/O error
	 */
	@Override
	public TopDocs search(final Query query, final int num, final Sort sort) throws IOException {
		IndexSearcher is = new IndexSearcher(getReader());
		
		// Caps the request by the license query limit. For example, num 100 with a limit of 50
		// searches for 50.
		int cappedNum = Math.min(num, limit.getQueryLimit());
		
		// Sorted hits keep their scores too: Lucene 4 leaves them unscored (NaN) unless asked to track them.
		return sort == null ? is.search(query, cappedNum) : is.search(query, null, cappedNum, sort, true, false);
	}
	
	/** Finds the document for id {@code docId}. 
	 *
	 * @param docId the id of the document to find
	 * @return the document found
	 * @throws java.io.IOException If there is a low-level I/O error
	 */
	@Override
	public Document doc(final int docId) throws IOException {
		return getReader().document(docId);
	}

	/** Returns the number of documents indexed.
	 *
	 * @return the number of documents indexed
	 * @throws java.io.IOException If there is a low-level I/O error
	 */
	@Override
	public int numDocs() throws IOException {
		return getReader().numDocs();
	}

	@Override
	public void close() throws SearchException {
		// Delegates to deactivate, so closing directly and returning to a pool behave the same.
		deactivate();
	}

	@Override
	public void activate() throws SearchException {
		try {
			// Discards any reader or writer left from an earlier use before the connection is
			// marked open.
			closeAll();
		} catch (IOException e) {
			throw new SearchException(e);
		}
		
		open = true;
	}

	@Override
	public void deactivate() throws SearchException {
		// Deactivating an already closed connection does nothing.
		if (!open) {
			return;
		}

		if (inTransaction) {
			// Uncommitted changes are discarded, not committed, when a connection is deactivated
			// mid-transaction.
			rollback();
		}

		try {
			closeAll();
		} catch (IOException e) {
			throw new SearchException(e);
		}
		
		open = false;
	}

	private void checkOpen() throws IllegalStateException {
		Preconditions.checkState(open, "Connection to search index *must* be open.");
	}
	
	private void checkNotInTransaction() throws IllegalStateException {
		Preconditions.checkState(!inTransaction, "You cannot be in a transaction in order to complete this operation.");
	}

	private void checkInTransaction() throws IllegalStateException {
		Preconditions.checkState(inTransaction, "You *must* be in a transaction to complete this operation.");
	}

	private void checkIndexLimit(final int count) {
		// A count equal to the limit is rejected too. With a limit of 1000, 1000 documents already
		// fails. The license exception travels as the cause of an unchecked IllegalStateException.
		if (count >= limit.getIndexLimit()) {
			throw new IllegalStateException(new StardogLicenseException("Search index exceeds the limit allowed by the license: " + limit.getIndexLimit()));
		}
	}

	private synchronized void closeAll() throws IOException {
		closeReader();
		closeWriter();
	}
	
	private void closeReader() throws IOException {
		synchronized (readerRef) {
			if (readerRef.get() != null) {
				DirectoryReader r = readerRef.get();
				r.close();
				// Clears the reference only if it still holds the reader that was just closed.
				readerRef.compareAndSet(r, null);
			}
		}
	}
	
	private void closeWriter() throws IOException {
		synchronized (writerRef) {
			if (writerRef.get() != null) {
				IndexWriter w = writerRef.get();
				w.close();
				writerRef.compareAndSet(w, null);
			}
		}
	}
	
	private IndexWriter getWriter() throws IOException {
		synchronized (writerRef) {
			if (writerRef.get() == null) {
				// Any reader is closed before a writer is created. The next getReader then opens a
				// near real-time reader on this writer instead of the directory.
				if (readerRef.get() != null) {
					closeReader();	
				}

				writerRef.compareAndSet(null, createWriter(directory));
			}
	
			return writerRef.get();
		}
	}
	
	private IndexReader getReader() throws IOException {
		synchronized (readerRef) {
			// A stale reader is reopened so reads see the latest changes, including those still
			// held by an open writer.
			if (readerRef.get() != null && !readerRef.get().isCurrent()) {
				closeReader();
			}
			
			if (readerRef.get() == null) {
				// The writer lock keeps a writer from appearing between the check and the open.
				// Without a writer, the reader sees only committed data.
				synchronized (writerRef) {
					if (writerRef.get() == null) {
						readerRef.compareAndSet(null, DirectoryReader.open(directory));
					}
					else {
						// near real-time reader over the open writer
						readerRef.compareAndSet(null, DirectoryReader.open(writerRef.get(), true));
					}
				}
			
				// Checked only when a new reader is opened, not on every read.
				checkIndexLimit(readerRef.get().numDocs());
			}
	
			return readerRef.get();
		}
	}

	private static IndexWriter createWriter(final Directory d) throws IOException {
		IndexWriterConfig conf = createWriterConfig();

		return new IndexWriter(d, conf);
	}

	static IndexWriterConfig createWriterConfig() {
		// Also used to build the spellcheck index, so any change here applies there as well.
		IndexWriterConfig conf = new IndexWriterConfig(Waldo.LUCENE_VERSION, new StandardAnalyzer(Waldo.LUCENE_VERSION));

		conf.setRAMBufferSizeMB(writerBufferMB);

		return conf;
	}

	@Override
	public Searchable searchable() {
		return new DocumentSearchable(this);
	}
}
