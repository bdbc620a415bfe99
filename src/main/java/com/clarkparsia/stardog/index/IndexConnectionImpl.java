package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.cache.PlanCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of {@link IndexConnection} over an {@link AbstractIndex}. Readers and the writer are created as
 * accessors of the index; each reader sees the index data current when it was created, and the writer hands its
 * committed changes to the index.</p>
 */
final class IndexConnectionImpl implements IndexConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexConnectionImpl.class);

	private final AbstractIndex mIndex;

	private final AtomicBoolean mOpen = new AtomicBoolean(true);

	/**
	 * The readers handed out and not yet closed.
	 */
	private final Set<IndexReaderImpl> mReaders = Sets.newSetFromMap(new ConcurrentHashMap<IndexReaderImpl, Boolean>());

	/**
	 * The writer of this connection, null until first asked for and after it is closed.
	 */
	private IndexWriterImpl mWriter;

	IndexConnectionImpl(final AbstractIndex theIndex) {
		mIndex = theIndex;
	}

	@Override
	public boolean isOpen() {
		return mOpen.get() && !mIndex.isClosed();
	}

	private void checkOpen() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
	}

	@Override
	public synchronized IndexReader getReader() {
		checkOpen();

		IndexReaderImpl aReader = mIndex.createAccessor(new IndexAccessorFactory<IndexReaderImpl>() {
			@Override
			public IndexReaderImpl create(final IndexData theData, final MappingDictionary theMappings, final SelectivityStatistics theStatistics) {
				return new IndexReaderImpl(IndexConnectionImpl.this, theData, theMappings, theStatistics);
			}
		});

		mReaders.add(aReader);

		return aReader;
	}

	@Override
	public synchronized IndexWriter getWriter() {
		checkOpen();

		if (mWriter == null) {
			mWriter = mIndex.createAccessor(new IndexAccessorFactory<IndexWriterImpl>() {
				@Override
				public IndexWriterImpl create(final IndexData theData, final MappingDictionary theMappings, final SelectivityStatistics theStatistics) {
					return new IndexWriterImpl(IndexConnectionImpl.this, theData, theMappings, theStatistics);
				}
			});
		}

		return mWriter;
	}

	@Override
	public PlanCache getPlanCache() {
		return mIndex.getPlanCache();
	}

	/**
	 * Hands the changes of a committing writer to the index.
	 *
	 * @return the index data the writer works on from now on
	 */
	IndexData applyChanges(final IndexWriterImpl theWriter, final boolean theClear, final Set<Quad> theAdds, final Set<Quad> theRemoves) throws IndexException {
		return mIndex.updateData(theWriter, theClear, theAdds, theRemoves);
	}

	void writerCommitted() {
		LOGGER.debug("Writer committed on {}", mIndex);
	}

	synchronized void writerClosed(final IndexWriterImpl theWriter) {
		if (mWriter == theWriter) {
			mWriter = null;
		}

		mIndex.closeAccessor(theWriter);
	}

	void readerClosed(final IndexReaderImpl theReader) {
		mReaders.remove(theReader);

		mIndex.closeAccessor(theReader);
	}

	/**
	 * Closes the writer, rolling back an open transaction, and every reader still open. Closing again does nothing.
	 */
	@Override
	public void close() throws IndexException {
		if (!mOpen.compareAndSet(true, false)) {
			return;
		}

		IndexException aError = null;

		final IndexWriterImpl aWriter;
		final ImmutableList<IndexReaderImpl> aReaders;
		synchronized (this) {
			aWriter = mWriter;
			aReaders = ImmutableList.copyOf(mReaders);
		}

		if (aWriter != null) {
			try {
				aWriter.close();
			}
			catch (IndexException e) {
				aError = e;
			}
		}

		for (IndexReaderImpl aReader : aReaders) {
			try {
				aReader.close();
			}
			catch (IndexException e) {
				if (aError == null) {
					aError = e;
				}
			}
		}

		if (aError != null) {
			throw aError;
		}
	}
}
