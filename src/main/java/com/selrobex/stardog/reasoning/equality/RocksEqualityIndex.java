/*
 * Builds and serves versioned owl:sameAs equality data in the native key-value store. Each version
 * is identified by an equality transaction id, and the latest committed id is kept in the equality
 * transaction column family. The equality index column family holds two kinds of entries. Direct
 * entries map an id to its canonical. Reversed entries list the ids under each canonical with an
 * active or deleted marker. update derives the next version, sorts axiom-engine tuples into
 * equivalence sets, writes them, materializes transitivity and axioms to a fixpoint, then persists
 * the new id and commits. Connections read the version that is current when they are opened.
 */
package com.selrobex.stardog.reasoning.equality;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AbstractAutoDisposable;
import com.selrobex.common.base.CloseableIterator;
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
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.stardog.index.EqualityReasoningLevel;
import com.selrobex.stardog.index.ExternalSorter;
import com.selrobex.stardog.index.Index;
import com.selrobex.stardog.index.IndexConnection;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexOrder;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.IndexUpdateOptions;
import com.selrobex.stardog.index.IndexUtils;
import com.selrobex.stardog.index.IndexedCollectionManager;
import com.selrobex.stardog.index.IndexedCollectionSpec;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.index.disk.btree.BPlusForest;
import com.selrobex.stardog.index.disk.rocks.Encoder;
import com.selrobex.stardog.index.disk.rocks.RocksIO;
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
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.inject.Provider;
import com.stardog.starrocks.NativeKVStore;
import com.stardog.starrocks.NativeStorageKernel;
import com.stardog.starrocks.batches.BatchByteWriter;
import com.stardog.starrocks.batches.BatchElementWriter;
import com.stardog.starrocks.batches.DefaultRocksBatchManager;
import com.stardog.starrocks.index.NativeDatabase;
import com.stardog.starrocks.readers.DirectEqualityIndexReaderImpl;
import com.stardog.starrocks.readers.ReversedEqualityIndexReaderImpl;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkState;

/**
 * Equality (sameAs) index kept in the native key-value store, versioned by an equality transaction id.
 */
public class RocksEqualityIndex extends AbstractAutoDisposable implements EqualityIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEqualityIndex.class);

    /**
     * Encoded as an 8-byte key by getLongAsArray; under this key the equality transaction column
     * family stores the id of the latest persisted equality transaction.
     */
    public static final long LAST_TX_KEY_ID = 0L;

    /**
     * Id given to the first build when the transaction column family is empty; getTxId reports
     * FIRST_TX_ID - 1 = 0 when nothing has been persisted yet.
     */
    public static final long FIRST_TX_ID = 1L;

    /**
     * Capacity passed to every newBatch call here, 1024*1024 = 1048576.
     */
    public static final int BATCH_SIZE = 1024*1024;

    /**
     * Subdirectory of the database home holding the option files and the B+ forest used for
     * external sorting.
     */
    private static final String EQUALITY_INDEX_DIR = "eq";

    /**
     * Plain-text file holding only an EqualityReasoningLevel name; readOptions reads it only when
     * the metadata file is absent, and then rewrites it as the metadata file.
     */
    private static final String EQUALITY_LEVEL_FILE = "level";

    private static final String EQUALITY_METADATA_FILE = "eq.metadata";

    /**
     * Marker written as the value of a reversed entry that is live; transitivity overwrites an
     * entry's marker with DELETED_REVERSED_INDEX_VALUE once its id has moved to a further
     * canonical.
     */
    public static final byte ACTIVE_REVERSED_INDEX_VALUE = 0;

    public static final byte DELETED_REVERSED_INDEX_VALUE = 1;

    private final File mDir;

    /**
     * Database index whose name selects the NativeDatabase opened from the storage kernel.
     */
    private final Index mIndex;

    /**
     * Equality options (level and schema graphs) this version was built with; compared with
     * mDbOptions to detect that a rebuild must store new options.
     */
    private final Metadata mOptions;

    private final Metadata mDbOptions;

    private final MetricRegistry mMetricRegistry;

    private final NativeStorageKernel mStorageKernel;

    /**
     * B+ forest under mDir; in this class it only supplies the external sorter and is flushed
     * after a build.
     */
    private final IndexedCollectionManager mIndexManager;

    private final Provider<TransactionOracle> mTxnOracleProvider;

    /**
     * Newest version built from this object; update requires that this object is still the newest,
     * and openConnection always serves from this field.
     */
    private volatile RocksEqualityIndex mCurrentIndex = this;

    /**
     * Equality transaction id whose keys this version reads and writes; it is part of every direct
     * and reversed key.
     */
    private final long mTxId;

    private volatile NativeDatabase mNativeDataBase;


    /**
     * Opens the latest persisted version: reads stored options, obtains the NativeDatabase inside
     * a transaction that is committed straight away, and takes the last persisted equality id as
     * mTxId.
     */
    public RocksEqualityIndex(File theHome,
                              Metadata theOptions,
                              MetricRegistry theMetricRegistry,
                              NativeStorageKernel theStorageKernel,
                              Provider<TransactionOracle> theTxnOracleProvider,
                              Index theIndex) throws Exception{
        Preconditions.checkNotNull(theHome, "no home directory specified for the database.");
        mDir = new File(theHome, EQUALITY_INDEX_DIR);
        // mDbOptions is assigned before readOptions runs, because converting a level file reads
        // the schema graphs from it.
        mDbOptions = theOptions;
        mIndex = theIndex;
        mStorageKernel = theStorageKernel;
        mMetricRegistry = theMetricRegistry;
        mTxnOracleProvider = theTxnOracleProvider;
        //Initialize index manager
        mIndexManager = BPlusForest.createForest(mDir.toPath(), theOptions, theMetricRegistry);
        try {
            // readOptions falls back to level OFF when nothing is stored, so an exception here
            // comes only from reading or writing a present file.
            mOptions = readOptions().immutable();
        } catch (Exception e) {
            LOGGER.error("Error reading equality index, equality reasoning will not be available", e);
            throw e;
        }
        TransactionOracle aTransactionOracle = null;
        Txn aTxn =  null;
            aTransactionOracle = mTxnOracleProvider.get();
            aTxn =  aTransactionOracle.beginTransaction(false);
            NativeDatabase aNativeDatabase =mStorageKernel.getDatabase(mIndex.getName(), aTxn);
            aTransactionOracle.commit(aTxn);
        // With no stored last id this is 0, a version no build has written.
        mTxId = getTxId(aNativeDatabase);
        mNativeDataBase = aNativeDatabase;
    }

    /**
     * Creates the next version on top of an existing one, sharing its storage, sorter forest and
     * database handle, but writing under theTxId.
     */
    public RocksEqualityIndex(RocksEqualityIndex theIndex, long theTxId) {
        mDir = theIndex.mDir;
        mDbOptions = theIndex.mDbOptions;
        mMetricRegistry = theIndex.mMetricRegistry;
        mStorageKernel = theIndex.mStorageKernel;
        // When the stored options differ from the database options, the new version takes the
        // database's level and schema graphs and writes them to the metadata file before the
        // build.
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
        mTxId = theTxId;
        mIndex = theIndex.mIndex;
        mIndexManager = theIndex.mIndexManager;
        mNativeDataBase =  theIndex.mNativeDataBase;
        mTxnOracleProvider = theIndex.mTxnOracleProvider;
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
        // True as soon as one property present in mOptions has a different value in theDbOptions,
        // e.g. stored level ON against database level FULL. Properties present only in
        // theDbOptions are not compared.
        return Iterables.any(mOptions, p -> !mOptions.get(p).equals(theDbOptions.get(p)));
    }

    /**
     * Lookup order: the metadata file, then the level file (converted and written back as
     * metadata), then a default of level OFF. An IOException is logged and also yields the OFF
     * default.
     */
    public Metadata readOptions() {
        try {
            File metadataFile = new File(mDir, EQUALITY_METADATA_FILE);
            if (metadataFile.exists()) {
                return MetadataIO.read(metadataFile.toPath());
            }
            else {
                File levelFile = new File(mDir, EQUALITY_LEVEL_FILE);
                if (levelFile.exists()) {
                    EqualityReasoningLevel  aLevel =  EqualityReasoningLevel.valueOf(Files2.toString(levelFile.toPath(), Charsets.UTF_8));
                    Metadata aOptions = Metadata.create()
                            .set(ReasoningOptions.EQUALITY_REASONING, aLevel)
                            .set(ReasoningOptions.SCHEMA_GRAPHS, mDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS));
                     writeOptions(aOptions);
                     return aOptions;
                }
            }
        }
        catch (IOException e) {
            LOGGER.warn("Error reading metadata, sameAs index will be recomputed: {}", e.getMessage(), e);
        }
        return Metadata.create().set(ReasoningOptions.EQUALITY_REASONING, EqualityReasoningLevel.OFF);
    }

    /**
     * A failed write is only logged; the caller keeps the in-memory options even though the file
     * may still hold older ones.
     */
    private void writeOptions(Metadata theOptions) {
        try {
            MetadataIO.write(theOptions, mDir.toPath().resolve(EQUALITY_METADATA_FILE));
        }
        catch (IOException e) {
            LOGGER.error("Error writing sameAs metadata", e);
        }
    }

    /**
     * Synchronized and allowed only on the current version. Builds the next version under a fresh
     * transaction id and gives the reasoner a view of that version. mCurrentIndex is switched only
     * after updateInternal returns, so on an exception the old version stays current.
     */
    @Override
    public synchronized EqualityIndex update(IndexConnection theConnection,
                                             Function<EqualityIndex, Reasoner> theReasonerSupplier) throws Exception {
        Preconditions.checkState(mCurrentIndex == this);
        // Last persisted id + 1, or FIRST_TX_ID for an empty transaction column family.
        long aTxId = generateEqualityTx(mNativeDataBase);
        RocksEqualityIndex aUpdatedEqIndex =  new RocksEqualityIndex(this, aTxId).acquire();
        Reasoner aReasoner = theReasonerSupplier.apply(aUpdatedEqIndex);
        aUpdatedEqIndex.updateInternal(theConnection, aReasoner);
        mCurrentIndex  = aUpdatedEqIndex;
        return aUpdatedEqIndex;
    }

    /**
     * Runs the three build phases: collect and sort canonical pairs, write them, then materialize
     * to a fixpoint. Native writes run under their own oracle transaction, which is committed
     * after the new id is persisted and rolled back on any exception. A connection transaction
     * started here is committed in the finally block.
     */
    private void updateInternal(IndexConnection theConnection,
                                Reasoner theReasoner) throws Exception {
        SimpleProgressReporter aReporter = new SimpleProgressReporter("sameAs inference materialization");

        boolean aIsInTx = true;

        if (!theConnection.isInTransaction()) {
            theConnection.begin();
            aIsInTx = false;
        }

        IndexReader aIndexReader = theConnection.getReader();
        TransactionOracle  aTransactionOracle = mTxnOracleProvider.get();
        Txn aTxn = null;
        try {
             // aTxn is assigned inside the try so that rollback can tell, by null, that no
             // transaction was begun.
             aTxn = aTransactionOracle.beginTransaction(true);
            boolean aFullEqualityReasoning = mDbOptions.get(ReasoningOptions.EQUALITY_REASONING) == EqualityReasoningLevel.FULL;
            final boolean aNoReasoning = mDbOptions.get(ReasoningOptions.REASONING_TYPE) == ReasoningType.NONE;
            // FULL equality reasoning is downgraded to ON for this build when the reasoning type
            // is NONE.
            if (aFullEqualityReasoning && aNoReasoning) {
                aFullEqualityReasoning = false;
                LOGGER.warn("Changing {} from {} to {} since {} is set to {} ",
                        ReasoningOptions.EQUALITY_REASONING,
                        EqualityReasoningLevel.FULL,
                        EqualityReasoningLevel.ON,
                        ReasoningOptions.REASONING_TYPE,
                        ReasoningType.NONE);
            }

            //Create equality engine
            EqualityAxiomsEngine aEqualityAxiomsEngine = new EqualityAxiomsEngine(theConnection,
                    theReasoner,
                    (Collection) mDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS),
                    aFullEqualityReasoning);
            aReporter.report("Phase 1 of 3 complete");
            // Passing true asks the engine for its initial tuples; materializeAxioms later asks
            // with false.
            try (CloseableIterator<EqualityTuple> aCloseableIterator = aEqualityAxiomsEngine.getEqualityTuples(true)) {
                Iterator<EqualityTuple> aSortedCanonicals = createSortedCanonicals(aCloseableIterator);
                String aDataBaseName = theConnection.getIndex().getName();
                NativeDatabase aNativeDatabase = mStorageKernel.getDatabase(aDataBaseName, aTxn);
                // Returns the number of direct tuples written, counting pairs derived while
                // merging duplicate ids; 0 makes materializeEquality skip its loop entirely.
                long aSize = createIndex(aSortedCanonicals, mTxId, aNativeDatabase);
                aReporter.report("Phase 2 of 3 complete");
                materializeEquality(aIndexReader, aSize, mTxId, aNativeDatabase, aEqualityAxiomsEngine);
                aReporter.report("Phase 3 of 3 complete");
                aReporter.finish();

                if (LOGGER.isTraceEnabled()) {
                    log("Equality index", aSize, createDirectIndexTupleIterator(mTxId,
                                            aNativeDatabase,
                                            aNativeDatabase.getEqualityIndexCf())
                                            , aIndexReader.getMappings());
                }

                // The last-id key is updated before the commit, so a later generateEqualityTx or
                // getTxId sees this version.
                persistTransaction(aNativeDatabase, mTxId);
                mIndexManager.flush();

                commit(aTransactionOracle, aTxn);
                // Later connections and updates use the database handle obtained under this
                // build's transaction.
                mNativeDataBase = aNativeDatabase;
            }
        }
        catch (Exception e) {
            rollback(aTransactionOracle, aTxn);
            LOGGER.error("Error building equality index, equality reasoning will not be available", e);
            throw e;
        }
        finally {
            IndexUtils.closeQuietly(aIndexReader);
            if (!aIsInTx) {
                theConnection.commit();
            }
        }


    }

    /**
     * Stores two entries: the last-id key pointing at the id, and the id mapped to itself.
     */
    private void persistTransaction(NativeDatabase theNativeDatabase, long mTxId) {
        byte[] aKey = getLongAsArray(LAST_TX_KEY_ID);
        byte[] aTxArray = getLongAsArray(mTxId);
        NativeKVStore aTxNativeStore = theNativeDatabase.getEqualityTxCf();
        aTxNativeStore.put(aKey, aKey.length, aTxArray, aTxArray.length);
        aTxNativeStore.put(aTxArray, aTxArray.length, aTxArray, aTxArray.length);
        aTxNativeStore.persist();
    }

    /**
     * Expects tuples for one subject to arrive consecutively. Each run forms one equivalence set
     * of the subject plus its objects, with the largest member as canonical. Every other member is
     * emitted as (member, canonical). For example, subject 5 with objects 2, 9 and 3 gives the set
     * {5,2,9,3} and emits (5,9), (2,9) and (3,9). Because one id can sit in several sets, the
     * sorted output may hold several tuples per id.
     */
    private Iterator<EqualityTuple> createSortedCanonicals(Iterator<EqualityTuple> theEqualityTupleIterator)
            throws IndexException, IOException, ExecutionException {

        ExternalSorter<EqualityTuple> aSorter =  mIndexManager.createSorter(EqualityIndexType.ID_WITH_DUPLICATES,
                Options.of(IndexUpdateOptions.ESTIMATED_SIZE, 10000));
        // Counts every input tuple, including the reflexive ones skipped below.
        int aSize = 0;

        EquivalenceSet aEqSet = new EquivalenceSet();

        // Sentinel below any expected id, so the first real subject always starts a new set.
        long aLastSubject = -3L;


        // TODO: We might want to check if aTuple is also existing in the natural index allowing us to remove
        // its corresponding item from the reverse index during materialization
        while (theEqualityTupleIterator.hasNext()) {
            aSize++;

            EqualityTuple aTuple = theEqualityTupleIterator.next();

            long aSubject = aTuple.getID();

            long aObject = aTuple.getCanonical();

            // Reflexive pairs are skipped before the subject check, so a subject whose only tuple
            // is reflexive never opens a set.
            if (aSubject == aObject) {
                continue;
            }

            if (aSubject != aLastSubject) { // new equivalence set, flush previous one
                aEqSet.addTuples(aSorter);

                aLastSubject = aSubject;

                aEqSet.add(aSubject);
            }

            aEqSet.add(aObject);
        }

        // Flushes the last open set; on empty input the set is empty and nothing is emitted.
        aEqSet.addTuples(aSorter);  // there should be 1 left.

        LOGGER.debug("Read {} ({}) sameAs triples", Numbers.readable(aSize), aSize);

        return aSorter.sort();
    }

    /**
     * Create the equality index from the sorted list of equality tuples <code>theSortedIterator</code>
     * @param theTxId
     *           transaction ID
     * @return the number of tuples written
     */
    private long createIndex(Iterator<EqualityTuple> theSortedIterator , long theTxId, NativeDatabase theNativeDatabase) throws IndexException, IOException {
        long aSize = 0;

        if (!theSortedIterator.hasNext()) {
            return aSize;
        }

        //Get Column Family
        NativeKVStore aEqualityIndex = theNativeDatabase.getEqualityIndexCf();
        DefaultRocksBatchManager aBatchManager =
                aEqualityIndex.newBatch(BATCH_SIZE, false, false);
        try {
            QueuedSortedIterator<EqualityTuple> aIt = SortedIterators.queued(theSortedIterator, EqualityTupleComparator.ID_FIRST);

            // Sentinel that sorts last, so the real final tuple is compared against a different id
            // and written; it is itself never written.
            aIt.add(EqualityTuples.create(Long.MAX_VALUE, Long.MAX_VALUE));

            Comparator<EqualityTuple> aComparator = EqualityTupleComparator.ID_FIRST;

            BufferList<EqualityTuple> aBuffer = BufferLists.unlimited(16);

            EqualityTuple aPrev = aIt.next();

            while (aIt.hasNext()) {
                EqualityTuple aCurr = aIt.next();


                // Equal ids with equal canonicals are plain duplicates and are neither buffered
                // nor written twice.
                if (aPrev.getID() == aCurr.getID()) {
                    if (aPrev.getCanonical() != aCurr.getCanonical()) {
                        aBuffer.add(aPrev);
                    }
                }
                else {
                    aSize++;

                    writeTuple(theTxId, aBatchManager, aPrev);

                    if (!aBuffer.isEmpty()) {
                        long aCanonical = aPrev.getCanonical();

                        for (EqualityTuple aTuple : aBuffer) {
                            if (aTuple.getCanonical() == aCanonical) {
                                continue;
                            }

                            // add any new (?, ?) pairs to the queued iterator (unless the iterator already
                            // advanced past their sorted positions.
                            EqualityTuple aDeferredTuple = EqualityTuples.create(aTuple.getCanonical(), aCanonical);

                            int aCmp = aComparator.compare(aCurr, aDeferredTuple);

                            if (aCmp > 0) {
                                aSize++;

                                writeTuple(theTxId, aBatchManager, aDeferredTuple);
                            }
                            else if (aCmp < 0) {
                                LOGGER.trace("Defer tuple {}", aDeferredTuple);
                                aIt.add(aDeferredTuple);
                            }
                        }

                        aBuffer.clear();
                    }
                }
                aPrev = aCurr;
            }

            assert aPrev.getID() == Long.MAX_VALUE;

            // Flush then persist pushes the final partial batch to the store; dispose in finally
            // runs on both success and failure.
            aBatchManager.flush();
            aBatchManager.persist();
            return aSize;
        }
        finally {
            aBatchManager.dispose();
        }
    }

    /**
     * Every written pair gets both its direct entry and an active reversed entry, which keeps the
     * two sides in step.
     */
    private void writeTuple(long theTx, DefaultRocksBatchManager theBatchManager, EqualityTuple thePrev) throws IOException {
        BatchElementWriter aBatchElementWriter = theBatchManager.getByteWriter();
        writeDirect(aBatchElementWriter, thePrev.getID(), thePrev.getCanonical(), theTx);
        writeReversed(aBatchElementWriter, thePrev.getID(), thePrev.getCanonical(), theTx, ACTIVE_REVERSED_INDEX_VALUE);
    }


    /**
     * Reads the stored last id and adds one, e.g. a stored 4 gives 5.
     */
    private long generateEqualityTx(NativeDatabase theNativeDatabase) {
        if (theNativeDatabase.getEqualityTxCf().estimatedSize() > 0) {
            byte[] aKey = getLongAsArray(LAST_TX_KEY_ID);
            byte[] aLastTxId = theNativeDatabase.getEqualityTxCf().get(aKey);
            return ByteOrderUtil
                    .readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0, true) + 1;
        }
        else {
            return FIRST_TX_ID;
        }
    }

    /**
     * Uses the same ByteOrderUtil call and flag as the reads in getTxId and generateEqualityTx, so
     * the keys it produces match theirs.
     */
    private byte[] getLongAsArray(long theValue) {
        byte[] aKey = new byte[8];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, theValue, true);
        return aKey;
    }

    /**
     * Repeats transitivity and axiom passes until a pass changes nothing. The direct iterator
     * walks entries by id and the reversed one by canonical, both restricted to theTxId. With
     * theSize 0 nothing is opened and closeResources receives nulls.
     */
    private void materializeEquality(IndexReader theReader, long theSize, long theTxId, NativeDatabase theNativeDatabase, EqualityAxiomsEngine theEqualityAxiomsEngine) throws Exception {

        DefaultRocksBatchManager aBatchManager = null;
        SkippingIterator<EqualityTuple> aLeftIt = null;
        SkippingIterator<EqualityTuple> aRightIt = null;

        try {
            // keep on materializing equality relationships until we reach a fixpoint... in theory, this should
            // be as bad as the largest strongly connected component *at a minimum* 1 additional iteration would
            // be performed...
            int aIteration = 0;

            boolean aChanged = theSize > 0;

            MutableEqualityTuple aLeftSkip = null;
            MutableEqualityTuple aRightSkip = null;
            if (aChanged) {
                aBatchManager = theNativeDatabase.getEqualityIndexCf().newBatch(BATCH_SIZE, false, false);


                aLeftIt = createDirectIndexTupleIterator(theTxId, theNativeDatabase, theNativeDatabase.getEqualityIndexCf());

                aRightIt = createReversedIndexTupleIterator(theTxId, theNativeDatabase, theNativeDatabase.getEqualityIndexCf());

                // Reusable seek targets; transitivity only ever changes the id of the left one and
                // the canonical of the right one, and the reset after each pass restores the -3
                // and 0 fields.
                aLeftSkip = EqualityTuples.mutable(-3L, 0L);
                aRightSkip = EqualityTuples.mutable(-3L, 0L);
            }

            while (aChanged) {
                if (LOGGER.isTraceEnabled()) {
                    logIndices(theReader, theSize, theTxId, theNativeDatabase);
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Iteration {}", ++aIteration);
                }

                // any additional materialization will update the materialized index without invalidating
                // the sorted order.
                aChanged = materializeTransitivity(theTxId, aBatchManager, aLeftIt, aRightIt, aLeftSkip, aRightSkip)
                        | materializeAxioms(theTxId, aBatchManager, theEqualityAxiomsEngine);


                // The non-short-circuit | above makes axioms run even in passes where transitivity
                // already changed something. This pass's writes are flushed before both iterators
                // are reset and the next pass rescans the index.
                aBatchManager.flush();


                aLeftIt.reset();
                aRightIt.reset();

                aLeftSkip.setID(-3L);
                aLeftSkip.setCanonical(0);
                aRightSkip.setID(-3L);
                aRightSkip.setCanonical(0);
            }
        }
        finally {
            closeResources(aBatchManager, aLeftIt, aRightIt);
        }
    }

    /**
     * Closes the iterators before flushing, persisting and disposing the batch; each argument may
     * be null when materialization was skipped.
     */
    private void closeResources(DefaultRocksBatchManager theBatchManager,
                                SkippingIterator<EqualityTuple> theLeftIt,
                                SkippingIterator<EqualityTuple> theRightIt) {
        if (theLeftIt != null) {
            theLeftIt.close();
        }
        if (theRightIt != null) {
            theRightIt.close();
        }
        if (theBatchManager != null) {
            theBatchManager.flush();
            theBatchManager.persist();
            theBatchManager.dispose();
        }
    }

    private void logIndices(IndexReader theReader, long theSize, long theTxId, NativeDatabase theNativeDatabase) {
            log("Index", theSize, createDirectIndexTupleIterator(theTxId, theNativeDatabase, theNativeDatabase.getEqualityIndexCf()), theReader.getMappings());
            log("Reverse", theSize, createReversedIndexTupleIterator(theTxId, theNativeDatabase, theNativeDatabase.getEqualityIndexCf()), theReader.getMappings());
    }


    /**
     * materialize all (x = y and y = z) => x = z
     *
     * @return true if any tuple was materialized
     */
    private boolean materializeTransitivity(final long theTxId,
                                            final DefaultRocksBatchManager theBatchManager,
                                            final SkippingIterator<EqualityTuple> theLeftIt,
                                            final SkippingIterator<EqualityTuple> theRightIt,
                                            final MutableEqualityTuple theLeftSkip,
                                            final MutableEqualityTuple theRightSkip) throws IndexException, IOException {

        BatchElementWriter aBatchElementWriter = theBatchManager.getByteWriter();

        long aMaterializedSize = 0;

        boolean aChanged = false;

        EqualityTuple aLeftTuple = theLeftIt.hasNext() ? theLeftIt.next() : null;
        EqualityTuple aRightTuple = theRightIt.hasNext() ? theRightIt.next() : null;

        // Stops once either side is exhausted, since no further match is possible.
        while (aLeftTuple != null & aRightTuple != null) {
            long aLeftVal = aLeftTuple.getID();
            long aRightCanonical = aRightTuple.getCanonical();

            // materialize all (x = y and y = z) => x = z
            while (aRightCanonical == aLeftVal) {
                aChanged = true;

                //set DELETED for reverse item
                writeReversed(aBatchElementWriter, aRightTuple.getID(), aRightTuple.getCanonical(), theTxId, DELETED_REVERSED_INDEX_VALUE);
                writeDirect(aBatchElementWriter, aRightTuple.getID(), aLeftTuple.getCanonical(), theTxId);
                writeReversed(aBatchElementWriter, aRightTuple.getID(), aLeftTuple.getCanonical(), theTxId, ACTIVE_REVERSED_INDEX_VALUE);

                aMaterializedSize++;

                if (!theRightIt.hasNext()) {
                    aRightTuple = null;
                    break;
                }

                aRightTuple = theRightIt.next();
                aRightCanonical = aRightTuple.getCanonical();
            }

            if (aRightTuple == null) {
                break;
            }

            // Right canonical below left id: the reversed iterator is sought to canonical aLeftVal
            // through theRightSkip, and the left iterator is sought to its own current tuple.
            if (aRightCanonical < aLeftVal) { // left is smaller... skip forward
                aLeftTuple = theLeftIt.skipTo(aLeftTuple);
                theRightSkip.setCanonical(aLeftVal);
                aRightTuple = theRightIt.skipTo(theRightSkip);
            }
            else { // right is smaller, skip forward
                // Right canonical above left id: the direct iterator is sought to id
                // aRightCanonical through theLeftSkip, and the right iterator is sought to its own
                // current tuple.
                aRightTuple = theRightIt.skipTo(aRightTuple);
                theLeftSkip.setID(aRightCanonical);
                aLeftTuple = theLeftIt.skipTo(theLeftSkip);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Materialized {} transitivity tuples (Changed={})", aMaterializedSize, aChanged);
        }

        return aChanged;
    }

    /**
     * Key of 17 bytes is prefix 0, the transaction id and the id; the 8-byte value is the
     * canonical. With no canonical in the key, a later write for the same id and transaction
     * replaces the earlier one.
     */
    private void writeDirect(BatchElementWriter theBatchElementWriter, long theId, long theCanonical, long theTxId) throws IOException {
        theBatchElementWriter.startBufferWriting(17, 8);
        BatchByteWriter aKeyByteWriter = theBatchElementWriter.startKeyWriting();
        aKeyByteWriter.writeByte((byte)0);
        aKeyByteWriter.writeLongB(theTxId);
        aKeyByteWriter.writeLongB(theId);
        BatchByteWriter aValueByteWriter = theBatchElementWriter.startValueWriting();
        aValueByteWriter.writeLongB(theCanonical);
        theBatchElementWriter.stopBufferWriting();
    }

    /**
     * Key of 25 bytes is prefix 1, the transaction id, the canonical and the id; the value is the
     * one-byte marker. Entries therefore group by canonical, and rewriting a pair only replaces
     * its marker.
     */
    private void writeReversed(BatchElementWriter theBatchElementWriter, long theId, long theCanonical, long theTxId, byte theMarker) throws IOException {
        theBatchElementWriter.startBufferWriting(25, 1);
        BatchByteWriter aKeyByteWriter = theBatchElementWriter.startKeyWriting();
        aKeyByteWriter.writeByte((byte)1);
        aKeyByteWriter.writeLongB(theTxId);
        aKeyByteWriter.writeLongB(theCanonical);
        aKeyByteWriter.writeLongB(theId);
        BatchByteWriter aValueByteWriter = theBatchElementWriter.startValueWriting();
        aValueByteWriter.writeByte(theMarker);
        theBatchElementWriter.stopBufferWriting();
    }

    /**
     * Materialize axiom equality tuples
     *
     * @return true if any tuple was added
     */
    private boolean materializeAxioms(final long theTxId, final DefaultRocksBatchManager theBatchManager, EqualityAxiomsEngine theEqualityAxiomsEngine) throws Exception {

        try (CloseableIterator<EqualityTuple> aIt = theEqualityAxiomsEngine.getEqualityTuples(false)) {

            boolean aChanged = aIt.hasNext();

            while (aIt.hasNext())
                writeTuple(theTxId, theBatchManager, aIt.next());

            return aChanged;
        }
    }

    protected SkippingIterator<EqualityTuple> createDirectIndexTupleIterator(long theTxId, NativeDatabase theNativeDatabase, NativeKVStore theNativeKVStore) {
        return new DirectEqualityTupleIterator(new DirectEqualityIndexReaderImpl(theTxId, theNativeDatabase, theNativeKVStore));
    }

    private SkippingIterator<EqualityTuple> createReversedIndexTupleIterator(long theTxId, NativeDatabase theNativeDatabase, NativeKVStore theNativeKVStore) {
        return new ReversedEqualityTupleIterator(new ReversedEqualityIndexReaderImpl(theTxId, theNativeDatabase, theNativeKVStore));
    }

    /**
     * The iterator is closed even if logging throws.
     */
    private void log(String theName, long theSize, CloseableIterator<EqualityTuple> theIterator, final MappingDictionary theDict) {

        try {
            logIterator(theName, theSize, theIterator, theDict);
        }
        finally {
            if (theIterator != null) {
                theIterator.close();
            }
        }
    }

    /**
     * Renders at most the first 10 tuples, each on its own line, translated through the mapping
     * dictionary.
     */
    private void logIterator(final String theName, final long theSize, final Iterator<EqualityTuple> theIterator, final MappingDictionary theDict) {
        LOGGER.trace("{} ({}): {}",
                theName,
                theSize,
                Iterators.toString(Iterators.transform(Iterators.limit(theIterator, 10), tuple -> "\n" + tuple.toString(theDict))));
    }

    /**
     * Returns the stored last id, or FIRST_TX_ID - 1 = 0 when the key is absent.
     */
    private long getTxId(NativeDatabase theNativeDatabase) {
        byte[] aKey = new byte[8];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, LAST_TX_KEY_ID, true);
        byte[] aLastTxId = theNativeDatabase.getEqualityTxCf().get(aKey);
        if (aLastTxId == null) {
            return FIRST_TX_ID -1;
        }
        return ByteOrderUtil
                .readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0, true);
    }

    /**
     * The Conn is created as an inner object of mCurrentIndex, so it reads the newest version's
     * transaction id and database even when opened through an older version.
     */
    @Override
    public EqualityIndexConnection openConnection() {
        return mCurrentIndex.new Conn();
    }


    public void dispose() {

    }

    @Override
    public void close() throws IndexException {
    }

    /**
     * Does nothing if the transaction was never begun; an IOException from the oracle is rethrown
     * through Utilities.rethrow.
     */
    private void rollback(TransactionOracle theTransactionOracle, Txn theTxn) {
        if (theTxn != null && theTransactionOracle != null){
            try {
                theTransactionOracle.rollback(theTxn);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    private void commit(TransactionOracle theTransactionOracle, Txn theTxn) {
        if (theTxn != null && theTransactionOracle != null){
            try {
                theTransactionOracle.commit(theTxn);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    /**
     * Logs phase durations: report logs the time since the start or the previous report and
     * restarts the timer, and finish logs the timer's total.
     */
    private static class SimpleProgressReporter {

        private Timer timer = new Timer();

        private String name;

        SimpleProgressReporter(String name) {
            this.name = name;
            LOGGER.info("Starting {}", name);
            timer.start();
        }

        public void report(String msg) {
            LOGGER.info("{} in {}", msg, DurationFormat.LONG.format(timer.stop()));
            timer.start();
        }

        public void finish() {
            timer.stop();
            LOGGER.info("Finished {} in {}", name, DurationFormat.LONG.format(this.timer.getTotal()));
        }
    }

    /**
     * Collects one equivalence set as a growable id array, tracking the largest id as canonical;
     * -3 marks the empty state.
     */
    private static class EquivalenceSet {

        private long[] mElements = new long[16];

        private int mCount = 0;

        private long mCanonical = -3L;

        private EquivalenceSet() {

        }

        /**
         * Doubles the array when full, 16 to 32. Duplicate ids are kept, and their duplicate
         * output tuples are merged later in createIndex.
         */
        private void add(long theObject) {
            if (mCount == mElements.length) {
                mElements = Arrays.copyOf(mElements, 2 * mCount);
            }

            mElements[mCount++] = theObject;

            if (theObject > mCanonical) {
                mCanonical = theObject;
            }
        }

        /**
         * Emits (element, canonical) for every element other than the canonical, then empties the
         * set so it can be reused for the next subject.
         */
        private void addTuples(ExternalSorter<EqualityTuple> aSorter) throws IndexException {
            if (mCount > 0) {
                for (int i = 0; mCount > i; i++) {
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


    /**
     * Holds a reference on its version: acquire in the constructor and a single release on the
     * first close. Every read method rejects use after close.
     */
    private class Conn implements EqualityIndexConnection {

        boolean mClosed = false;

        private Conn() {
            acquire();
        }

        @Override
        public void close() {
            if (!mClosed) {
                mClosed= true;
                release();
            }
        }

        @Override
        public long getCanonical(long theID) throws IndexException {
            checkState(!mClosed, "Connection closed");
           return DirectEqualityIndexReaderImpl.getLong(mTxId, mNativeDataBase, mNativeDataBase.getEqualityIndexCf(), theID);
        }

        @Override
        public CloseableLongIterator getEquivalents(long theID) throws IndexException {
            checkState(!mClosed, "Connection closed");
            final long aCanonical = getCanonical(theID);

            final SkippingIterator<EqualityTuple> aIt = createReversedIndexTupleIterator(mTxId, mNativeDataBase, mNativeDataBase.getEqualityIndexCf());

            final EqualityTuple aSourceNext = aIt.skipTo(EqualityTuples.create(0L, aCanonical));

            // Hands out the tuple found by the seek exactly once; later calls return null, so next
            // falls through to the iterator.
            final Supplier<EqualityTuple> aNextTupleSupplier = new Supplier<EqualityTuple>() {
                private EqualityTuple mNext = aSourceNext;

                @Override
                public EqualityTuple get() {
                    EqualityTuple aNext = mNext;
                    mNext = null;
                    return aNext;
                }
            };


            return new CloseableLongIterator() {

                private boolean mIterationFinished;

                // A null tuple, a different canonical or an id above the canonical ends iteration,
                // and the canonical is returned in its place.
                private long processTuple(EqualityTuple theEqualityTuple) {
                    if (theEqualityTuple == null || theEqualityTuple.getCanonical() != aCanonical || theEqualityTuple.getID() > aCanonical) {
                        mIterationFinished = true;
                        return aCanonical;
                    }
                    return theEqualityTuple.getID();
                }
                @Override
                public long next() {
                    if (mIterationFinished){
                        throw new NoSuchElementException();
                    }
                    EqualityTuple aNext = aNextTupleSupplier.get();
                    if (aNext != null) {
                        return processTuple(aNext);
                    }
                    if (aIt.hasNext()) {
                        EqualityTuple aEqualityTuple = aIt.next();
                        return processTuple(aEqualityTuple);
                    }
                    if (!mIterationFinished){
                        mIterationFinished = true;
                        return aCanonical;
                    }
                    throw new NoSuchElementException();
                }

                @Override
                public boolean hasNext() {
                    return !mIterationFinished;
                }

                @Override
                public void close() {
                    aIt.close();
                }
            };
        }

        @Override
        public Comparator<EqualityTuple> comparator() {
            return EqualityIndexType.ID.getComparator();
        }

        @Override
        public SkippingIterator<EqualityTuple> iterator() {
            checkState(!mClosed, "Connection closed");
            return createDirectIndexTupleIterator(mTxId,  mNativeDataBase, mNativeDataBase.getEqualityIndexCf());
        }

        @Override
        public long size() {
            checkState(!mClosed, "Connection closed");
            return DirectEqualityIndexReaderImpl.size(mNativeDataBase.getRocksDbAddress(), mNativeDataBase.getEqualityIndexCf().nativeAddress(),mTxId);
        }
    }

    /**
     * Collection specs for the forest; only ID_WITH_DUPLICATES is used here, to create the
     * external sorter. ID uses the ID_ONLY comparator, ID_WITH_DUPLICATES uses ID_FIRST, and
     * CANONICAL uses CANONICAL_FIRST. CANONICAL takes key page 1 and positions page 3, while the
     * others take 0 and 2.
     */
    private enum EqualityIndexType implements IndexedCollectionSpec<EqualityTuple> {

        ID,
        ID_WITH_DUPLICATES,
        CANONICAL;

        @Override
        public Comparator<EqualityTuple> getComparator() {
            return this == ID
                    ? EqualityTupleComparator.ID_ONLY
                    : this == ID_WITH_DUPLICATES
                    ? EqualityTupleComparator.ID_FIRST
                    : EqualityTupleComparator.CANONICAL_FIRST;
        }

        @Override
        public RocksIO<EqualityTuple> getIO() {
            throw new UnsupportedOperationException("IMPLEMENT");
        }

        @Override
        public EqualityTupleCompressor getCompressor() {
            return EqualityTupleCompressor.INSTANCE;
        }

        @Override
        public int getKeyPage() {
            return this == CANONICAL ? 1 : 0;
        }

        @Override
        public int getPositionsPage() {
            return this == CANONICAL ? 3 : 2;
        }

        @Override
        public String getIndexCollectionName() {
            return name();
        }

        @Override
        public IndexOrder getIndexOrdering() {
            throw new UnsupportedOperationException("IMPLEMENT");
        }

        @Override
        public Encoder<EqualityTuple> getEncoder() {
            throw new UnsupportedOperationException("IMPLEMENT");
        }
    }
}
