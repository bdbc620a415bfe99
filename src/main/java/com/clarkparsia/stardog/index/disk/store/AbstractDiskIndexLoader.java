/*
 * Builds a disk-backed index in a fixed order of phases. The constructor rejects an unnamed index,
 * then sets up the directory, an empty B+ forest, the index-data builder and the dictionary
 * builder. build() checks the size limit, then builds and persists the dictionary, which ends the
 * load phase. It then calls the subclass's buildIndexData() to fill mIndexDataBuilder and
 * assembles the result into a CharacteristicSetsIndex. The load, index and stats phases are timed
 * separately, and their totals feed the closing summary.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.common.base.Memory;
import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.common.timer.GlobalTimer;
import com.clarkparsia.common.timer.TableData;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.dht.dictionary.HashDictionary;
import com.clarkparsia.stardog.index.AbstractIndexBulkLoader;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.Indexes;
import com.clarkparsia.stardog.index.InliningMappingDictionary;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.MappingDictionaryBuilder;
import com.clarkparsia.stardog.index.disk.BPlusForest;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.io.disk.DiskFile;
import com.clarkparsia.stardog.metadata.Metadata;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class AbstractDiskIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader {
    /**
     * The {@link DiskDirectory} where all created files shall live
     */
    protected final DiskDirectory mDirectory;

    /**
     * The {@link BPlusForest} where all data and index files live
     */
    protected final BPlusForest mForest;

    /**
     * Manages the creation of the index data
     */
    protected final DiskIndexData.Builder mIndexDataBuilder;

    /**
     * Factory for creating new {@link SelectivityStatistics} instances
     */
    protected SelectivityStatistics.Factory mStatsFactory;

    /**
     * Builder for the dictionary
     */
    private final MappingDictionaryBuilder mappingBuilder;

    /**
     * Named global timers, so their totals also appear in GlobalTimer.info(); reportSummary reads
     * them for the Index and Stats columns.
     */
    private final Timer indexTimer = GlobalTimer.get("DiskIndexLoader.index");
    private final Timer statsTimer = GlobalTimer.get("DiskIndexLoader.stats");

    AbstractDiskIndexLoader(SelectivityStatistics.Factory statsFact,
                            DiskFile.Factory factory,
                            Metadata options) throws IOException {
        super(options, DiskOptions.defaults());

        File home = IndexOptions.home(options);

        // Checked before the directory and forest are built, so a nameless index fails before any
        // of them exist.
        if (IndexOptions.name(options) == null) {
            throw new IllegalArgumentException("Cannot create an index without a name");
        }

        mDirectory = new DiskDirectory(home, factory);
        mStatsFactory = statsFact;

        // creates a valid, empty B+ tree forest
        mForest = BPlusForest.createClearForest(mDirectory);

        mIndexDataBuilder = new DiskIndexData.Builder(mForest, mOptions);

        HashDictionary.Builder dbuilder = new HashDictionary.Builder(mDirectory);
        // With CANONICAL_LITERALS set, the hash dictionary builder is wrapped by the inlining
        // builder; otherwise it is used directly. Either way its storage is in mDirectory.
        mappingBuilder = mOptions.is(IndexOptions.CANONICAL_LITERALS) ? new InliningMappingDictionary.Builder(dbuilder) : dbuilder;
    }

    @Override
    public MappingDictionaryBuilder getMappings() {
        return mappingBuilder;
    }

    /**
     * Must run before buildIndexData(), since it stops mLoadTimer; the summary's load time
     * therefore ends once the dictionary is persisted.
     */
    protected MappingDictionary buildDictionary() throws IOException {
        MappingDictionary dictionary = mappingBuilder.build();

        dictionary.persist();

        // Forces out any progress count still pending, so the reported count is final before
        // indexing starts.
        if (mReporter.hasUnreported()) {
            reportProgress(true);
        }

        mLoadTimer.stop();

        LOGGER.debug("Memory after dictionary creation {}", Memory.heapUsage());
        LOGGER.debug("Timers:\n{}", GlobalTimer.info());

        return dictionary;
    }

    protected abstract void buildIndexData() throws IOException, IndexException;

    protected void finishIndexPhase() {
        LOGGER.debug("Memory after index creation {}", Memory.heapUsage());
    }

    @Override
    public CharacteristicSetsIndex build() throws IndexException {
        try {
            // The limit is checked before any dictionary or index work. On failure the
            // IOException's message and cause are rewrapped, not the IOException itself.
            assertSizeLimit();
        } catch (IOException e) {
            throw new IndexException(e.getMessage(), e.getCause());
        }

        try {
            MappingDictionary dictionary = buildDictionary();

            indexTimer.start();

            // The subclass registers its built trees in mIndexDataBuilder; only after it returns
            // can the data below be assembled.
            buildIndexData();

            indexTimer.stop();

            statsTimer.start();

            // statsTimer covers assembling the index data, constructing the index and writing its
            // metadata.
            DiskIndexData data = mIndexDataBuilder.build();

            CharacteristicSetsIndex idx = new CharacteristicSetsIndex(IndexOptions.name(mOptions),
                                                         mStatsFactory, mOptions, data, dictionary);

            // IndexIO reads the index back, after a restart or for a copy or migration, through its metadata file
            idx.updateMetadata(Metadata.create());

            statsTimer.stop();

            reportSummary(idx);

            return idx;
        }
        catch (IOException e) {
            throw new IndexException("Problem while building index", e);
        }
    }

    /**
     * With debug logging on, the full metrics are written to the log as a table. Otherwise only a
     * short completion line goes to the reporter.
     */
    private void reportSummary(final Index index) {
        Timer mainTimer = GlobalTimer.timers.mainTimer;

        long triples = getTripleCount();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Memory after statistics {}", Memory.heapUsage());
            LOGGER.debug("Timers:\n{}", GlobalTimer.info());

            NumberFormat nf = NumberFormat.getNumberInstance();

            LOGGER.debug("Loading completed");
            LOGGER.debug("  Triples: " + nf.format(triples));
            LOGGER.debug("  Time: " + mainTimer.format());
            LOGGER.debug("  Speed: " + tps(triples, mainTimer.getElapsed()));
            LOGGER.debug("  Resources: " + nf.format(index.getMappings().size()));

            DurationFormat df = DurationFormat.LONG;

            Map<String, Object> results = new LinkedHashMap<String, Object>();

            results.put("Size", Numbers.readable(triples));
            results.put("Dict Size", Numbers.readable(index.getMappings().size()));
            results.put("Index Strategy", index.getOptions().get(IndexOptions.INDEX_STRATEGY));
            results.put("JVM Memory", Memory.readable(Memory.max()));
            results.put("Used Memory", Memory.readable(Memory.used()));
            results.put("Load time", df.format(mLoadTimer.getTotal()));
            results.put("Index time", df.format(indexTimer.getTotal()));
            results.put("Stats time", df.format(statsTimer.getTotal()));
            results.put("Total time", df.format(mainTimer.getElapsed()));
            // The float division never throws: a zero timer total gives Infinity, or NaN when
            // there are also no triples. For example, 1,000,000 triples over a total of 2000 gives
            // "500.0".
            results.put("Load TPS", String.format("%1.1f", ((float) triples)/mLoadTimer.getTotal()));
            results.put("Index TPS", String.format("%1.1f", ((float) triples)/indexTimer.getTotal()));
            results.put("Stats TPS", String.format("%1.1f", ((float) triples)/statsTimer.getTotal()));
            results.put("Total TPS", String.format("%1.1f", ((float) triples)/mainTimer.getElapsed()));

            TableData data = new TableData(Lists.newArrayList(results.keySet()));

            data.add(Lists.newArrayList(results.values()));

            LOGGER.debug("Load summary:\n" + data.toString());
        }
        else {
            reporter.println("Loading complete.");

            // This can be smaller than getTripleCount(), because the bucket merge drops equal
            // items, so repeated input triples are stored once.
            long indexTriples = Indexes.size(index);
            long loaded = triples;

            String tps = tps(triples, mainTimer.getElapsed());

            // %1$ is the stored count and %2$ the read count; the first format ignores %2$. For
            // example, 1,000 read and 950 stored selects the second message: "Inserted 950 unique
            // triples from 1,000 read triples ...".
            String msg = (loaded == indexTriples) ? "Inserted %1$,d triples in %3$s at %4$s%n" : "Inserted %1$,d unique triples from %2$,d read triples in %3$s at %4$s%n";
            reporter.format(msg, indexTriples, loaded, mainTimer.format(), tps);
        }
    }
}
