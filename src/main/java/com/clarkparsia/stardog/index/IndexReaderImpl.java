/*
 * Gives read access to one connection's index data, mapping dictionary and selectivity statistics.
 * Every accessor except size() and getPlanCache() first checks that both this reader and its
 * connection are open. The constructor takes a reference on the statistics, and close() gives it
 * back exactly once, after telling the owning connection that the reader is done.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.cache.PlanCache;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of an IndexReader.</p>
 *
 * @see IndexReader
 *
 */
final class IndexReaderImpl implements IndexReader {

	/**
	 * Our log, with the name instance for the interface as they are more of a contract than an implementation we want to log from
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger(IndexReader.class);

	protected final IndexConnectionImpl mIndexConnection;
	protected final IndexData mData;
	/**
	 * Starts true and is cleared by the first close(); the atomic flag keeps close() from running
	 * twice, even across threads.
	 */
	private final AtomicBoolean open = new AtomicBoolean(true);
  private final SelectivityStatistics statistics;
  private final MappingDictionary mappings;

	/**
	 * The statistics may be null; a reference is taken only when they are present, matching the
	 * null check before release() in close().
	 */
	IndexReaderImpl(final IndexConnectionImpl conn, final IndexData data, final MappingDictionary mappings, final SelectivityStatistics statistics) {
		mIndexConnection = conn;
		mData = data;
    this.statistics = statistics;
    this.mappings = mappings;

    if (this.statistics != null) {
      this.statistics.addRef();
    }
	}

  @Override
  public PlanCache getPlanCache() {
    return mIndexConnection.getPlanCache();
  }

  /**
	 * @see IndexReader#size()
	 */
	@Override
	public long size() {
		return mData.size();
	}

	@Override
	public void close() throws IndexException {
		// Only the call that flips the flag from true to false gets past this check. A second or
		// concurrent close() therefore neither notifies the connection again nor releases the
		// statistics twice.
		if (open.compareAndSet(true, false)) {
			// let the owning connection know this reader is no longer in use
			mIndexConnection.readerClosed(this);

      if (statistics != null) {
        statistics.release();
      }
		}
	}

  @Override
  public boolean isOpen() {
    // A reader counts as closed once its connection closes, even if close() was never called on
    // the reader itself.
    return mIndexConnection.isOpen() && open.get();
  }

  @Override
  public BinaryIndex getBinaryIndex(final IndexOrder order) {
    // Throws IllegalStateException once either the reader or its connection is closed; the
    // accessors below use the same guard.
    Preconditions.checkState(isOpen(), "Cannot use a closed connection");

    return mData.getBinaryIndex(order);
  }

  @Override
  public TertiaryIndex getTertiaryIndex(final IndexOrder order) {
    Preconditions.checkState(isOpen(), "Cannot use a closed connection");

    return mData.getTertiaryIndex(order);
  }

  @Override
  public UnaryIndex getUnaryIndex(final IndexOrder order) {
    Preconditions.checkState(isOpen(), "Cannot use a closed connection");

    return mData.getUnaryIndex(order);
  }

  @Override
  public ContextIndex getContextIndex() {
    Preconditions.checkState(isOpen(), "Cannot use a closed connection");

    return mData.getContextIndex();
  }

  @Override
  public MappingDictionary getMappings() {
    Preconditions.checkState(isOpen(), "Cannot use a closed connection");

    return mappings;
  }

  @Override
  public SelectivityStatistics getStatistics() {
    Preconditions.checkState(isOpen(), "Cannot use a closed connection");

    // Returns null if the reader was built without statistics.
    return statistics;
  }

  @Override
  public Set<IndexOrder> getOrders() {
    Preconditions.checkState(isOpen(), "Cannot use a closed connection");

    return mData.getOrders();
  }
}
