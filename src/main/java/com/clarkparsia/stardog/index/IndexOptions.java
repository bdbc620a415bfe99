/*
 * Defines the index-level metadata properties, each with a key, a default, and the scopes and
 * access flags set by its builder. Static helpers read these properties from a Metadata or build
 * preset in-memory option sets. Guice binds the class as a singleton and registers it with the
 * property providers. Config properties here may be marked creatable or writable, while none of
 * the info properties are.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.metadata.ConfigProperty;
import com.clarkparsia.stardog.metadata.InfoProperty;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.MetaPropertyProvider;
import com.clarkparsia.stardog.metadata.Metadata;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.PrintStream;

@Singleton
public final class IndexOptions implements MetaPropertyProvider {

    /**
     * Declared with a type rather than a default value, unlike the other properties.
     */
    public static final ConfigProperty<java.io.File> HOME = MetaProperty.config("database.home", java.io.File.class)
        .index()
        .build();

    public static final InfoProperty<Long> SIZE = MetaProperty.info("index.size", 0L)
        .index()
        .readable()
        .build();
    /**
     * Whether or not this index can be persisted to disk
     */
    public static final ConfigProperty<Boolean> PERSIST = MetaProperty.config("index.persist", false)
        .index()
        .database()
        .readable()
        .writable()
        .creatable()
        .build();

    /**
     * If an index is equipped for persisting, should it be done sync.
     */
    public static final ConfigProperty<Boolean> SYNC = MetaProperty.config("index.persist.sync", true)
        .memoryIndex()
        .readable()
        .writable()
        .creatable()
        .build();

    /**
     * The type of index
     */
    public static final ConfigProperty<IndexType> INDEX_TYPE = MetaProperty.config("index.type", IndexType.Disk)
        .index()
        .readable()
        .creatable()
        .build();

    /**
     * Canonicalize literals
     */
    public static final ConfigProperty<Boolean> CANONICAL_LITERALS = MetaProperty.config("index.literals.canonical", true)
        .index()
            .readable()
            .creatable()
        .build();

    /**
     * Defaults to true and is scoped to the database rather than the index.
     */
    public static final ConfigProperty<Boolean> INDEX_NAMED_GRAPHS = MetaProperty.config("index.named.graphs", true)
        .database()
            .readable()
            .creatable()
        .build();

    /**
     * QUADS by default, and not marked readable.
     */
    public static final InfoProperty<IndexStrategy> INDEX_STRATEGY = MetaProperty.info("index.strategy", IndexStrategy.QUADS)
        .index()
        .build();

    public static final InfoProperty<Integer> DIFF_INDEX_SIZE = MetaProperty.info("index.differential.size", 0)
        .index()
        .readable()
        .build();

    /**
     * The default enable limit (1000000) is larger than the default merge limit (10000); both are
     * writable, so they can be changed after creation.
     */
    public static final ConfigProperty<Integer> DIFF_INDEX_MIN_LIMIT = MetaProperty.config("index.differential.enable.limit", 1000000)
        .index()
            .readable()
            .creatable()
            .writable()
        .build();

    public static final ConfigProperty<Integer> DIFF_INDEX_MAX_LIMIT = MetaProperty.config("index.differential.merge.limit", 10000)
        .index()
            .readable()
            .creatable()
            .writable()
        .build();

    /**
     * Defaults to System.out and carries no scope flag, unlike the other properties.
     */
    public static final InfoProperty<PrintStream> BULK_LOADER_OUTPUT = MetaProperty.info("index.bulkloader.output", System.out)
        .build();

    public static final InfoProperty<Long> STATS_UPDATE_COUNT = MetaProperty.info("index.statistics.update.count", 0L)
        .index()
        .build();

    public static final InfoProperty<Long> STATS_UPDATE_DB_MIN_SIZE = MetaProperty.info("index.statistics.update.dbminsize", 10000L)
        .index()
        .build();

    /**
     * Writable and true by default, so automatic statistics updates can be switched off after
     * creation.
     */
    public static final ConfigProperty<Boolean> AUTO_STATS_UPDATE = MetaProperty.config("index.statistics.update.automatic", true)
        .index()
        .readable()
        .creatable()
        .writable()
        .build();

    /**
     * Package-private constructor for Guice; the class holds no instance state, so the injected
     * instance only serves as the provider handle.
     */
    @Inject
    IndexOptions() {

    }

    public static boolean isSync(Metadata options) {
        return options.is(IndexOptions.SYNC);
    }

    public static boolean isMemory(Metadata options) {
        return options.get(IndexOptions.INDEX_TYPE) == IndexType.Memory;
    }

    public static boolean isDisk(Metadata options) {
        return options.get(IndexOptions.INDEX_TYPE) == IndexType.Disk;
    }

    /**
     * Starts from the defaults of the memory properties and then forces INDEX_TYPE to Memory,
     * since that property's own default is Disk.
     */
    public static Metadata memoryDefaults() {
        return MetaProperties.defaults(MetaProperties.memoryProperties())
                .set(IndexOptions.INDEX_TYPE, IndexType.Memory);
    }

    /**
     * Uses the current System.nanoTime value as the database name, for callers that need no
     * particular name.
     */
    public static Metadata memory() {
        return memory(String.valueOf(System.nanoTime()));
    }

    public static Metadata memory(String name) {
        return memoryDefaults().set(DatabaseOptions.NAME, name);
    }

    /**
     * Builds on memory(name), then sets home, turns PERSIST on and sets SYNC, so the result still
     * has INDEX_TYPE Memory.
     */
    public static Metadata memoryPersistable(String name, boolean sync, File home) {
        return memory(name)
            .set(IndexOptions.HOME, home)
            .set(IndexOptions.PERSIST, true)
            .set(IndexOptions.SYNC, sync);
    }

    public static boolean isPersist(Metadata options) {
        return options.is(IndexOptions.PERSIST);
    }

    public static File home(Metadata options) {
        return options.get(IndexOptions.HOME);
    }

    public static String name(Metadata options) {
        return options.get(DatabaseOptions.NAME);
    }

    /**
     * Index kinds; Disk is the INDEX_TYPE default, and memoryDefaults switches it to Memory.
     */
    public enum IndexType {
        Memory,
        Disk
    }
}
