package com.selrobex.stardog.reasoning.equality;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AbstractAutoDisposable;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.QueuedSortedIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SortedIterators;
import com.selrobex.common.io.Files2;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.Timer;
import com.selrobex.stardog.index.EqualityReasoningLevel;
import com.selrobex.stardog.index.ExternalSorter;
import com.selrobex.stardog.index.IndexBufferedUpdater;
import com.selrobex.stardog.index.IndexConnection;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexOptions;
import com.selrobex.stardog.index.IndexOrder;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.IndexUpdateFunction;
import com.selrobex.stardog.index.IndexUpdateOptions;
import com.selrobex.stardog.index.IndexUpdater;
import com.selrobex.stardog.index.IndexUtils;
import com.selrobex.stardog.index.IndexedCollection;
import com.selrobex.stardog.index.IndexedCollectionManager;
import com.selrobex.stardog.index.IndexedCollectionSpec;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.index.disk.btree.BPlusForest;
import com.selrobex.stardog.index.disk.btree.BPlusTree;
import com.selrobex.stardog.index.disk.rocks.Encoder;
import com.selrobex.stardog.index.disk.rocks.RocksIO;
import com.selrobex.stardog.index.memory.MemIndexedCollectionManager;
import com.selrobex.stardog.metadata.MetaProperty;
import com.selrobex.stardog.metadata.Metadata;
import com.selrobex.stardog.metadata.MetadataIO;
import com.selrobex.stardog.plan.eval.ExecutionException;
import com.selrobex.stardog.reasoning.Reasoner;
import com.selrobex.stardog.reasoning.ReasoningOptions;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEqualityIndex extends AbstractAutoDisposable implements EqualityIndex {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEqualityIndex.class);

	private static final String EQUALITY_INDEX_DIR = "eq";
	private static final String EQUALITY_LEVEL_FILE = "level";
	private static final String EQUALITY_METADATA_FILE = "eq.metadata";
	private final File mDir;
	private final Metadata mDbOptions;

	/**
	 * The index manager is used to create the two bufferedIndexes for this EqualityIndex.
	 */
	private final IndexedCollectionManager mIndexManager;

	/**
	 * When two tuples share an ID, the one with the larger canonical is kept. A null left side
	 * always yields the right side.
	 */
	private static final IndexUpdateFunction<EqualityTuple> UPDATE_FUNC = (theLeft, theRight) -> {

		final EqualityTuple t1 = theLeft;
		final EqualityTuple t2 = theRight;
		return t1 != null && t1.getCanonical() >= t2.getCanonical() ? t1 : t2;
	};

    private final IndexedCollection<EqualityTuple> mIndex;

	private final IndexedCollection<EqualityTuple> mReverseIndex;

	private final Metadata mOptions;


    private volatile DefaultEqualityIndex mCurrentIndex;

    public DefaultEqualityIndex(final File theHome, final Metadata theOptions, final MetricRegistry theMetricRegistry) throws Exception {
		mCurrentIndex = this;
		Preconditions.checkNotNull(theHome, "no home directory specified for the database.");

		mDir = new File(theHome, EQUALITY_INDEX_DIR);
        mDbOptions = theOptions;

		try {

            mOptions = readOptions().immutable();
			mIndexManager = IndexOptions.isMemory(theOptions) ? new MemIndexedCollectionManager() : BPlusForest.createForest(mDir.toPath(), theOptions, theMetricRegistry);
			mIndex = mIndexManager.createCollection(EqualityIndexType.ID);
            mReverseIndex = mIndexManager.createCollection(EqualityIndexType.CANONICAL);

            if (mIndexManager instanceof BPlusForest) {
                ((BPlusForest) mIndexManager).freeUnusedPages(ImmutableList.of((BPlusTree) mIndex, (BPlusTree) mReverseIndex));
            }
        }

		catch (Exception e) {
			LOGGER.error("Error reading equality index, equality reasoning will not be available", e);
			throw e;
		}
	}

	/**
	 * Create a copy of the provided equality index.
	 */
	public DefaultEqualityIndex(final DefaultEqualityIndex theIndex) {
		mCurrentIndex = this;
		mDir = theIndex.mDir;
        mDbOptions = theIndex.mDbOptions;
		mIndexManager = theIndex.mIndexManager;
		mIndex = theIndex.mIndex.copy();
		mReverseIndex = theIndex.mReverseIndex.copy();

        // When the database options differ from the stored ones, the copy records the new equality
        // level and schema graphs and persists them.
        if (theIndex.isOptionsUpdated(mDbOptions)) {
            mOptions = Metadata.create()
                .set(ReasoningOptions.EQUALITY_REASONING, mDbOptions.get(ReasoningOptions.EQUALITY_REASONING))
                .set(ReasoningOptions.SCHEMA_GRAPHS, mDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS))
                .immutable();

            writeOptions(mOptions);
        }

        else {
            mOptions = theIndex.mOptions;
        }
	}

	@Override
	public EqualityReasoningLevel getLevel() {
		return mOptions.get(ReasoningOptions.EQUALITY_REASONING);
	}

	@Override
	public Metadata getOptions() {
		return mOptions;
	}

    @Override
    public boolean isOptionsUpdated(Metadata theDbOptions) {
        // Only properties stored in this index's options are compared. A database option absent
        // from them never counts as a change.
        return Iterables.any(mOptions, aProperty -> {
            MetaProperty p = (MetaProperty) aProperty;

            return !mOptions.get(p).equals(theDbOptions.get(p));
        });
    }

    /**
     * The metadata file takes precedence. An older level-only file is converted to a metadata file
     * on first read. With neither file, or on a read error, the level is OFF.
     */
    public Metadata readOptions() {

        try {
            File metadataFile = new File(mDir, EQUALITY_METADATA_FILE);
            if (metadataFile.exists()) {
                return MetadataIO.read(metadataFile.toPath());
            }

            File levelFile = new File(mDir, EQUALITY_LEVEL_FILE);
            if (levelFile.exists()) {
                EqualityReasoningLevel aLevel = EqualityReasoningLevel.valueOf(Files2.toString(levelFile.toPath(), Charsets.UTF_8));
                Metadata aOptions = Metadata.create()
                        .set(ReasoningOptions.EQUALITY_REASONING, aLevel)
                        .set(ReasoningOptions.SCHEMA_GRAPHS, mDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS));

                writeOptions(aOptions);

                return aOptions;
            }
        }

        catch (IOException e) {
            LOGGER.warn("Error reading metadata, sameAs index will be recomputed: {}", e.getMessage());
        }

        return Metadata.create()
                .set(ReasoningOptions.EQUALITY_REASONING, EqualityReasoningLevel.OFF);
    }

    private void writeOptions(Metadata theOptions) {
        try {
            MetadataIO.write(theOptions, mDir.toPath().resolve(EQUALITY_METADATA_FILE));
        }

        catch (IOException e) {
            LOGGER.error("Error writing sameAs metadata", e);
        }
    }

	@Override
	public synchronized EqualityIndex update(IndexConnection theConnection, Function<EqualityIndex, Reasoner> theReasonerSupplier) throws Exception {
        // Only the newest index may be updated. The copy becomes current, and calling update on an
        // older instance fails.
        Preconditions.checkState(mCurrentIndex == this);

		// The copy is acquired so that it stays alive for the caller after update returns.
		DefaultEqualityIndex aUpdatedEqIndex = new DefaultEqualityIndex(this).acquire();

		try {
			Reasoner aReasoner = theReasonerSupplier.apply(aUpdatedEqIndex);

			aUpdatedEqIndex.updateInternal(theConnection, aReasoner);
		}
		catch (Exception e) {
			aUpdatedEqIndex.release();
			throw e;
		}

        mCurrentIndex = aUpdatedEqIndex;

		return aUpdatedEqIndex;
	}

	private void updateInternal(IndexConnection theConnection, final Reasoner theReasoner) throws Exception {
		SimpleProgressReporter aReporter = new SimpleProgressReporter("sameAs inference materialization");
		// A transaction is begun here only if the caller has none. Only such a transaction is
		// rolled back or committed here.
		boolean aTransacted = false;
		if (!theConnection.isInTransaction()) {
			theConnection.begin();
			aTransacted = true;
		}
		IndexReader aIndexReader = theConnection.getReader();
		try {

			boolean aFullEqualityReasoning = mDbOptions.get(ReasoningOptions.EQUALITY_REASONING) == EqualityReasoningLevel.FULL;
			// Turn off full equality reasoning if reasoning is not enabled
			boolean aNoReasoning = mDbOptions.get(ReasoningOptions.REASONING_TYPE) == ReasoningType.NONE;
			// FULL is downgraded to ON for this build only, and mDbOptions is left unchanged.
			if (aFullEqualityReasoning && aNoReasoning) {
				aFullEqualityReasoning = false;
				LOGGER.warn("Changing {} from {} to {} since {} is set to {} ", ReasoningOptions.EQUALITY_REASONING, EqualityReasoningLevel.FULL, EqualityReasoningLevel.ON, ReasoningOptions.REASONING_TYPE, ReasoningType.NONE);
			}

			EqualityAxiomsEngine aEqualityAxiomsEngine = new EqualityAxiomsEngine(theConnection, theReasoner, mDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS), aFullEqualityReasoning);
			aReporter.report("Phase 1 of 3 complete");

			// clear out the old indexes
			mIndex.clear();
			mReverseIndex.clear();

			final Iterator<EqualityTuple> aSortedCanonicals = createSortedCanonicals(aEqualityAxiomsEngine.getEqualityTuples(true));

			createIndex(aSortedCanonicals);
			aReporter.report("Phase 2 of 3 complete");

			materializeEquality(aIndexReader, aEqualityAxiomsEngine);
			aReporter.report("Phase 3 of 3 complete");
			aReporter.finish();

			mIndex.persist();
			mReverseIndex.persist();

			log("Equality index", mIndex.size(), mIndex.iterator(), aIndexReader.getMappings());

			mIndexManager.flush();
		}

		catch (Exception e) {
			LOGGER.error("Error building equality index, equality reasoning will not be available", e);
			if (aTransacted) {
				theConnection.rollback();
				aTransacted = false;
			}
			throw e;
		}

		finally {
			IndexUtils.closeQuietly(aIndexReader);
			if (aTransacted) {
				theConnection.commit();
			}
		}
	}

	/**
	 * Convert the equality tuples into canonical form, using the largest element as the canonical
	 * representative.  The elements are sorted so they can be merged into the component indexes.
	 *
	 * @param theEqualityTupleIterator a sorted iterator of sameAs tuples
	 * @return the sorted equality index tuples in canonical form
	 * @throws IndexException thrown if there is a problem updating the index
	 * @throws IOException thrown if there is an underlying IO problem
	 */
	private Iterator<EqualityTuple> createSortedCanonicals(final Iterator<EqualityTuple> theEqualityTupleIterator) throws IndexException, IOException, ExecutionException {
		// The sorter uses the duplicate-keeping order because one ID can land in several groups
		// with different canonicals. createIndex merges those groups.
		final ExternalSorter<EqualityTuple> aSorter = mIndexManager.createSorter(EqualityIndexType.ID_WITH_DUPLICATES, Options.of(IndexUpdateOptions.ESTIMATED_SIZE, 10_000));

		int aSize = 0;
		EquivalenceSet aEqSet = new EquivalenceSet();
		// -3 is a sentinel that no real ID is expected to equal, so the first subject starts a new
		// group. That first addTuples call is a no-op because the set is still empty.
		long aLastSubject = -3L;

		while(theEqualityTupleIterator.hasNext()) {
			aSize++;

			EqualityTuple aTuple = theEqualityTupleIterator.next();
			long aSubject = aTuple.getID();
			long aObject = aTuple.getCanonical();
			// Reflexive tuples carry no equivalence and are dropped.
			if (aSubject != aObject) { // throw out useless tups
				// Grouping by subject only works if the input arrives ordered by subject. Each
				// group holds the subject and all its objects, and every member is mapped to the
				// group's largest value. For example, (2,5) and (2,7) give (2,7) and (5,7).
				if (aSubject != aLastSubject) {
					aEqSet.addTuples(aSorter);
					aLastSubject = aSubject;
					aEqSet.add(aSubject);
				}
				aEqSet.add(aObject);
			}
		}
		aEqSet.addTuples(aSorter);
		LOGGER.debug("Read {} ({}) sameAs triples", Numbers.readable(aSize), aSize);
		return aSorter.sort();
	}

	private void createIndex(final Iterator<EqualityTuple> theSortedIterator) throws IndexException, IOException {

		// With no input, no updaters are opened and the indexes stay empty.
		if (!theSortedIterator.hasNext()) {
			return;
		}

		// We are looking for sequences in (id, canonical) where there is some id < canonical
		// We write (id, canonical) to the index such that the `canonical` is always the largest value in the
		// group
		final MultiIndexBuilder aIndexBuilder = new MultiIndexBuilder(mIndex, mReverseIndex);
		// unfortunately, we do need to merge by canonical as well
		final QueuedSortedIterator<EqualityTuple> aIt = SortedIterators.queued(theSortedIterator, EqualityTupleComparator.ID_FIRST);
		// insert a dummy tuple at the end to finish off the process
		aIt.add(EqualityTuples.create(Long.MAX_VALUE, Long.MAX_VALUE));

		final Comparator<EqualityTuple> aComparator = EqualityTupleComparator.ID_FIRST;

		final BufferList<EqualityTuple> aBuffer = BufferLists.unlimited(16);
		EqualityTuple aPrev = aIt.next();
		while (aIt.hasNext()) {
			final EqualityTuple aCurr = aIt.next();

			// A run of tuples with the same ID is collapsed to its last tuple, which
			// MultiIndexBuilder.add asserts has an ID below its canonical. Earlier tuples of the
			// run with a different canonical are buffered, and an equal canonical is a duplicate
			// and is dropped.
			if (aPrev.getID() == aCurr.getID()) {
				// This is the same subject
				if (aPrev.getCanonical() != aCurr.getCanonical()) {
					// not a duplicate, so we need to buffer
					aBuffer.add(aPrev);
				}
			}

			else {

				// Compare the current object to the canonical.  We will eventually reach the maximal element which
				// will be used as the canonical value for the group
				aIndexBuilder.add(aPrev);

				if (!aBuffer.isEmpty()) {

					long aCanonical = aPrev.getCanonical();
					for (EqualityTuple aTuple : aBuffer) {
						// One component of the coalesced tuple is the canonical value
						if (aTuple.getCanonical() != aCanonical) {

							// second, we build a new tuple and insert it into the queue.  Once we reach the value,
							// we can then get rid of it.  If the subject is less than or equal to the current canonical
							// value, we can just add it to the index directly since we will eventually get there next.
							final EqualityTuple aDeferredTuple = EqualityTuples.create(aTuple.getCanonical(), aCanonical);
							// If the derived tuple sorts after aCurr, it is queued so it is merged
							// in order. If it sorts before, the iterator has already passed that
							// point, so it is written now. If it equals aCurr, it is written
							// anyway when aCurr's run ends.
							final int aCmp = aComparator.compare(aCurr, aDeferredTuple);
							if (aCmp > 0) {
								aIndexBuilder.add(aDeferredTuple);
							}
							else if (aCmp < 0) {
								// otherwise the deferred tuple is greater than the current tuple, so we need to defer
								// it until the iterator reaches it
								LOGGER.trace("Defer tuple {}", aDeferredTuple);
								aIt.add(aDeferredTuple);
							}
						}
					}

					aBuffer.clear();
				}
			}
			// advance to next
			aPrev = aCurr;
		}

		assert aPrev.getID() == Long.MAX_VALUE;

		aIndexBuilder.finish();
	}

	private IndexBufferedUpdater.Builder<EqualityTuple> bulkUpdater() {
		return IndexBufferedUpdater.builder()
				.withBufferLimit(100_000);
	}

	private void materializeEquality(IndexReader theReader, EqualityAxiomsEngine theEqualityAxiomsEngine) throws Exception {
		// An empty index skips materialization entirely, so the axioms engine is never asked for
		// new tuples in that case.
		boolean aChanged = mIndex.size() > 0;
		int aIteration = 0;
		while (aChanged) {
			log("Index", mIndex.size(), mIndex.iterator(), theReader.getMappings());
			log("Reverse", mReverseIndex.size(), mReverseIndex.iterator(), theReader.getMappings());
			LOGGER.debug("Iteration {}", ++aIteration);
			// The non-short-circuit | makes both passes run on every iteration. The loop repeats
			// until neither pass reports a change.
			aChanged = materializeTransitivity(theReader) | materializeAxioms(theReader, theEqualityAxiomsEngine);
		}

	}

	/**
	 * Calculate the tuples required to materialize transitivity of the equality tuples.  In this case, the
	 * reverse index will be our outer loop.  We search the equality index hoping to find (object, X) tuples and we
	 * will update these to be a straggler now attached to the new canonical (subject, X).  This will generate
	 * tuples (X, subject).  Since the index is SPO, the X will be added first which means we will check against
	 * the reverse index in the next iteration.
	 *
	 * @param theReader the index reader
	 * @return whether or not anything changed
	 * @throws IndexException thrown if there is a problem accessing the index
	 */
	private boolean materializeTransitivity(IndexReader theReader) throws IndexException {

		final IndexBufferedUpdater<EqualityTuple> aRemoves = bulkUpdater()
			.removeFrom(mReverseIndex)
			.build();
		final IndexBufferedUpdater<EqualityTuple> aAdds = bulkUpdater()
			.update(mIndex, UPDATE_FUNC)
			.addTo(mReverseIndex)
			.build();

		// The probes start at ID -3 so that a skip on canonical lands before any real tuple with
		// that canonical.
		final MutableEqualityTuple aLeftSkip = EqualityTuples.mutable(-3, 0);
		final MutableEqualityTuple aRightSkip = EqualityTuples.mutable(-3, 0);

		boolean aChanged = false;

		SkippingIterator<EqualityTuple> aLeftIt = mIndex.iterator();
		SkippingIterator<EqualityTuple> aRightIt = mReverseIndex.iterator();

		EqualityTuple aLeftTuple = aLeftIt.next();
		EqualityTuple aRightTuple = aRightIt.next();

		while (aLeftTuple != null && aRightTuple != null) {

			long aLeftVal = aLeftTuple.getID();
			long aRightCanonical = aRightTuple.getCanonical();

			// Right is the reverse index, while left is the forward index.  If the canonical of the right is
			// the same as the id (object) of the left, then transitivity requires that we add (right id, left canonical)
			// because now it has been merged with the left
			while (aRightCanonical == aLeftVal) {

				aChanged = true;

				aRemoves.value(aRightTuple);
				aAdds.value(EqualityTuples.create(aRightTuple.getID(), aLeftTuple.getCanonical()));

				// next
				if (aRightIt.hasNext()) {
					aRightTuple = aRightIt.next();
					aRightCanonical = aRightTuple.getCanonical();
				}

				else {
					aRightTuple = null;
					break;
				}
			}

			if (aRightTuple == null) {
				break;
			}

			// This is a merge join: whichever side is behind skips forward to the other side's
			// key.
			if (aRightCanonical < aLeftVal) {

				// skip ahead to the equivalent value
				aRightSkip.setCanonical(aLeftVal);
				aRightTuple = aRightIt.skipTo(aRightSkip);
			}

			else {
				// and skip ahead to the correct id
				aLeftSkip.setID(aRightCanonical);
				aLeftTuple = aLeftIt.skipTo(aLeftSkip);
			}
		}

		LOGGER.debug("Materialized {} transitivity tuples (Changed={})", aAdds.getBuffer().size(), aChanged);
		log("Removes", aRemoves.getBuffer().size(), aRemoves.getBuffer().iterator(), theReader.getMappings());
		log("Adds", aAdds.getBuffer().size(), aAdds.getBuffer().iterator(), theReader.getMappings());

		// Removes are flushed before adds, so a tuple that is both removed and re-added in one
		// pass ends up present.
		aRemoves.flush();
		aAdds.flush();
		return aChanged;
	}

	/**
	 * Find any new equality tuples using the equality axioms engine.
	 *
	 * @param theReader the reader
	 * @param theEqualityAxiomsEngine the axioms engine
	 * @return true if anything changed, false otherwise.
	 * @throws Exception if something goes wrong
	 */
	private boolean materializeAxioms(IndexReader theReader, EqualityAxiomsEngine theEqualityAxiomsEngine) throws Exception {
		final IndexBufferedUpdater<EqualityTuple> aAdder = bulkUpdater()
			.addTo(mIndex)
			.addTo(mReverseIndex)
			.build();

		final Iterator<EqualityTuple> aIt = theEqualityAxiomsEngine.getEqualityTuples(false);

		// Any tuple produced counts as a change, even one already indexed. The fixpoint loop
		// therefore ends only once the engine yields nothing.
		boolean aChanged = aIt.hasNext();
		while (aIt.hasNext()) {
			final EqualityTuple aCurr = aIt.next();

			aAdder.value(aCurr);
		}

		LOGGER.debug("Materialized {} tuples from axioms (Changed={})", aAdder.getBuffer().size(), aChanged);
		log("Adds", aAdder.getBuffer().size(), aAdder.getBuffer().iterator(), theReader.getMappings());

		aAdder.flush();

		return aChanged;
	}

	protected void log(final String theName, final long theSize, final Iterable<EqualityTuple> theIt) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("{} ({}): {}", theName, theSize, Iterators.toString(Iterators.limit(theIt.iterator(), 10)));
		}
	}

	protected void log(final String theName, final long theSize, Iterator<EqualityTuple> theIt, final MappingDictionary theDict) {
		try {
			if (LOGGER.isTraceEnabled()) {
				// At most the first ten tuples are logged, each rendered through the dictionary.
				LOGGER.trace("{} ({}): {}", theName, theSize, Iterators.toString(Iterators.transform(Iterators.limit(theIt, 10), new Function<EqualityTuple, String>() {
					@Override
					public String apply(EqualityTuple input) {
						return "\n" + input.toString(theDict);
					}
				})));
			}
		} finally {
			if (theIt instanceof CloseableIterator) {
				((CloseableIterator) theIt).close();
			}
		}
	}

	@Override
	public void close() throws IndexException {
		try {
			mIndexManager.close();
		}

		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public EqualityIndexConnection openConnection() {
		// Connections always read the newest index, even when opened through an older instance.
		return mCurrentIndex.new Conn();
	}

	/**
	 * Only the two collections are disposed here, because copies share the index manager.
	 */
	public void dispose() {
		if (mIndex instanceof Disposable) {
			((Disposable) mIndex).dispose();
		}
		if (mReverseIndex instanceof Disposable) {
			((Disposable) mReverseIndex).dispose();
		}
	}

	/**
	 * Utility for reporting progress of processes
	 */
	private static class SimpleProgressReporter {
		private Timer timer = new Timer();

		private String name;

		SimpleProgressReporter(String name) {
			this.name = name;
			LOGGER.info("Starting {}", name);
			timer.start();
		}

		/**
		 * The timer restarts after each report, so each reported time covers only the phase just
		 * finished.
		 */
		public void report(String msg) {
			LOGGER.info("{} in {}", msg, DurationFormat.LONG.format(timer.stop()));
			timer.start();
		}

		public void finish() {
			timer.stop();
			LOGGER.info("Finished {} in {}", name, DurationFormat.LONG.format(timer.getTotal()));
		}
	}

	/**
	 * Maintains a set of longs as an array to facilitate quick additions and walking.
	 */
	private static class EquivalenceSet {

		private long[] mElements = new long[16];

		private int mCount = 0;

		private long mCanonical = -3L;

		private void add(long theObject) {
			if (mCount == mElements.length) {
				// Capacity doubles when full, for example 16, 32, 64.
				mElements = Arrays.copyOf(mElements, 2 * mCount);
			}
			mElements[mCount++] = theObject;
			if (theObject > mCanonical) {
				mCanonical = theObject;
			}
		}

		/**
		 * Every member except the largest is written with the largest as its canonical. A repeated
		 * member produces repeated tuples, which createIndex drops. The set is then reset for the
		 * next group.
		 */
		private void addTuples(ExternalSorter<EqualityTuple> aSorter) throws IndexException {
			if (mCount > 0) {
				for (int i = 0; i < mCount; i++) {
					long aElement = mElements[i];
					if (aElement != mCanonical) {
						aSorter.value(EqualityTuples.create(aElement, mCanonical));
					}
				}
				mCount = 0;
				mCanonical = -3L;
			}
		}
	}

	private static class MultiIndexBuilder {

		private IndexUpdater<EqualityTuple> aIndexBuilder;
		private IndexUpdater<EqualityTuple> aReverseIndexBuilder;

		private MultiIndexBuilder(IndexedCollection<EqualityTuple> mIndex, IndexedCollection<EqualityTuple> mReverseIndex) throws IndexException {
			try {
				aIndexBuilder = mIndex.insert();
				// Tuples arrive in ID order, so the reverse index, ordered by canonical, must sort
				// them on insert.
				aReverseIndexBuilder = mReverseIndex.update(IndexUpdateOptions.insert().set(IndexUpdateOptions.SORT, true));
			} catch (IOException theE) {
				throw new IndexException(theE);
			}
		}

		public void add(EqualityTuple theTuple) throws IndexException {
			assert theTuple.getID() < theTuple.getCanonical() : "Invalid tuple: " + theTuple;
			LOGGER.trace("Add tuple {}", theTuple);
			aIndexBuilder.value(theTuple);
			aReverseIndexBuilder.value(theTuple);
		}

		private void finish() throws IndexException {
			// The finally block ensures the reverse updater is finished even if the forward one
			// fails.
			try {
				aIndexBuilder.finish();
			} finally {
				aReverseIndexBuilder.finish();
			}
		}
	}

	private class Conn implements EqualityIndexConnection {

		boolean mClosed = false;

        /**
         * Each connection holds a reference on the index until it is closed. Closing twice
         * releases only once.
         */
        private Conn() {
            DefaultEqualityIndex.this.acquire();
        }

        @Override
        public void close() {
            if (!mClosed) {
                mClosed = true;

                DefaultEqualityIndex.this.release();
            }
        }

		@Override
		public long getCanonical(long theID) throws IndexException {
            Preconditions.checkState(!mClosed, "Connection closed");
			// The forward index is keyed by ID alone, so the canonical part of the probe does not
			// affect the lookup. An ID with no entry is its own canonical.
			EqualityTuple aTuple = mIndex.get(EqualityTuples.create(theID, theID));

			return aTuple == null ? theID : aTuple.getCanonical();
		}

		@Override
		public CloseableLongIterator getEquivalents(long theID) throws IndexException {
            Preconditions.checkState(!mClosed, "Connection closed");
			final long aCanonical = getCanonical(theID);

			// The range covers every stored tuple whose canonical is aCanonical. The canonical
			// itself is never stored, because stored IDs are always below their canonical, so it
			// is returned last. For example, canonical 9 with (2,9),(4,9) yields 2, 4, 9.
			final CloseableIterator<EqualityTuple> aIt = mReverseIndex.iterator(EqualityTuples.create(0, aCanonical), EqualityTuples.create(aCanonical, aCanonical));
			return new CloseableLongIterator() {
				private boolean mCanonicalConsumed = false;
				@Override
				public long next() {
					if (aIt.hasNext()) {
						return aIt.next().getID(); // already sorted by ID
					}
					else if (!mCanonicalConsumed) {
						mCanonicalConsumed = true;
						return aCanonical;
					}
					else {
						throw new NoSuchElementException();
					}
				}

				@Override
				public boolean hasNext() {
					return aIt.hasNext() || !mCanonicalConsumed;
				}

				@Override
				public void close() {
					aIt.close();
				}

			};
		}

		public Comparator<EqualityTuple> comparator() {
			return mIndex.comparator();
		}

		@Override
		public SkippingIterator<EqualityTuple> iterator() {
            Preconditions.checkState(!mClosed, "Connection closed");
			return mIndex.iterator();
		}

		@Override
		public long size() {
            Preconditions.checkState(!mClosed, "Connection closed");
			return mIndex.size();
		}

	}

	private enum EqualityIndexType implements IndexedCollectionSpec<EqualityTuple> {
		ID,
		ID_WITH_DUPLICATES,
		CANONICAL;

		public Comparator<EqualityTuple> getComparator() {
			// ID keeps one entry per ID, ID_WITH_DUPLICATES keeps every (ID, canonical) pair, and
			// CANONICAL orders by canonical first.
			return this == ID ? EqualityTupleComparator.ID_ONLY :
					this == ID_WITH_DUPLICATES ? EqualityTupleComparator.ID_FIRST :
					EqualityTupleComparator.CANONICAL_FIRST;
		}

		public RocksIO<EqualityTuple> getIO() {
			throw new UnsupportedOperationException("IMPLEMENT");
		}

		@Override
		public EqualityTupleCompressor getCompressor() {
			return EqualityTupleCompressor.INSTANCE;
		}

		public int getKeyPage() {
			return this == CANONICAL ? 1 : 0;
		}

		public int getPositionsPage() {
			return this == CANONICAL ? 3 : 2;
		}

		public String getIndexCollectionName() {
			return name();
		}

		public IndexOrder getIndexOrdering() {
			throw new UnsupportedOperationException("IMPLEMENT");
		}

		public Encoder<EqualityTuple> getEncoder() {
			throw new UnsupportedOperationException("IMPLEMENT");
		}

	}
}
