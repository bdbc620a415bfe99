/*
 * Wraps a BPlusForest as the on-disk form of the singleton index data, turning forest trees into
 * the mutable index views the superclass works with. The Builder flushes the forest and then
 * either has the new instance create fresh indexes or has it adopt the indexes the Builder
 * collected. copy makes a second instance over the same forest with copied index objects. persist
 * runs the superclass step and then the forest flusher, and close shuts down the superclass state
 * and then the forest. Forest IO failures surface as IndexException.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.DifferentialIndexManager;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.MutableBinaryIndex;
import com.clarkparsia.stardog.index.MutableContextIndex;
import com.clarkparsia.stardog.index.MutableTertiaryIndex;
import com.clarkparsia.stardog.index.MutableUnaryIndex;
import com.clarkparsia.stardog.index.NaryIndex;
import com.clarkparsia.stardog.index.NaryIndexType;
import com.clarkparsia.stardog.index.SingletonIndexData;
import com.clarkparsia.stardog.index.disk.BPlusForest;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.Flusher;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.metadata.Metadata;

import java.io.IOException;

/**
 * <p>Disk index</p>
 *
 */
final class DiskIndexData extends SingletonIndexData {

	/**
     * 	Storage location
     */
	private final BPlusForest forest;

	/**
	 * Index flusher that flushes it's storage to disk
	 */
	private final Flusher flusher;

	/**
	 * Fresh path: forest and flusher are assigned before createIndexes is called, since this
	 * class's index factory methods read forest.
	 */
	private DiskIndexData(final BPlusForest forest, final Metadata options) throws IndexException {
		super(options);
		this.forest = forest;
		this.flusher = Flusher.create(forest);
		createIndexes();
	}

	/**
	 * Adopting path, used by copy and by the Builder when it already holds indexes: the given
	 * indexes go to the superclass and no new ones are created.
	 */
	private DiskIndexData(final BPlusForest forest, final Metadata options, Iterable<NaryIndex<?>> indexes) {
		super(options, indexes);
		this.forest = forest;
		this.flusher = Flusher.create(forest);
	}

	@Override
	protected DifferentialIndexManager getDifferentialIndexManager(boolean createNew) throws IndexException {
		try {
			// The forest's directory must be a DiskDirectory, and any other Directory fails the
			// cast; an IOException from opening the manager is rethrown as IndexException.
			return new DiskDifferentialIndexManager((DiskDirectory)forest.getDirectory(), createNew);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

    @Override
    protected MutableTertiaryIndex createTertiaryIndex(final IndexOrder order) throws IOException {
        // Tertiary and binary indexes are both backed by a quad tree for the order, while the
        // unary index uses a triple tree; every factory method here requests BASE trees.
        return IndexUtils.createTertiaryIndex(forest.createQuadTree(order, NaryIndexType.BASE), order);
    }

    @Override
    protected MutableBinaryIndex createBinaryIndex(final IndexOrder order) throws IOException {
        return IndexUtils.createBinaryIndex(forest.createQuadTree(order, NaryIndexType.BASE), order);
    }

    @Override
    protected MutableUnaryIndex createUnaryIndex(final IndexOrder order) throws IOException {
        return IndexUtils.createUnaryIndex(forest.createTripleTree(order, NaryIndexType.BASE), order);
    }

    @Override
    protected MutableContextIndex createContextIndex() throws IOException {
        // The context index is backed by a context count tree and takes no order.
        return IndexUtils.createContextIndex(forest.createContextCountTree(NaryIndexType.BASE));
    }

	@Override
	public DiskIndexData copy() {
		// The copy shares this instance's forest and options and only the indexes are copied, so
		// closing either instance closes the one shared forest.
		return new DiskIndexData(forest, mOptions, copyIndexes());
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
     * This implementation also closes the underlying {@link BPlusForest}.
     * </p>
     */
    @Override
    public synchronized void close() throws IndexException {
    	// Superclass state is closed before the forest, so a forest IOException is reported as
    	// IndexException only after the superclass close has already run.
    	super.close();
    	try {
    		forest.close();
    	}
    	catch (IOException e) {
			throw new IndexException(e);
		}
    }
    
    
    /**
     * Returns the directory of the underlying forest.
     */
    public Directory getDirectory() {
    	
    	return forest.getDirectory();
    }

	@Override
	public void persist() throws IndexException {
		super.persist();
		// The flusher runs only if the superclass persist step returns without throwing.
		flusher.run();
	}

	@Override
	public String toString() {
		return "Disk" + super.toString();
	}

	public static class Builder extends SingletonIndexData.Builder {

		private final BPlusForest forest;

		public Builder(final BPlusForest forest, final Metadata options) throws IOException {
			super(options);
			this.forest = forest;
		}

		@Override
		public DiskIndexData build() throws IndexException {
			try {
				// The forest is flushed before any DiskIndexData exists, so a flush failure means
				// no instance is built.
				forest.flush();
			}
			catch (IOException e) {
				throw new IndexException(e);
			}
			// With no collected indexes the new instance creates its own; otherwise the collected
			// ones are adopted as they are.
			if (mIndexes.isEmpty()) {
				return new DiskIndexData(forest, mOptions);
			}
			else {
				return new DiskIndexData(forest, mOptions, mIndexes);
			}
		}
	}


}
