package com.clarkparsia.stardog;

import com.clarkparsia.stardog.api.Namespaces;
import com.clarkparsia.stardog.db.SearchIndexValidState;
import com.clarkparsia.stardog.metadata.ConfigProperty;
import com.clarkparsia.stardog.metadata.InfoProperty;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.MetaPropertyProvider;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.clarkparsia.stardog.util.DateTime;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

/**
 * <p>
 * Core database options.
 * </p>
 * 
 */
@Singleton
public final class DatabaseOptions implements MetaPropertyProvider {
    /**
     * Scoped to both database and index. It is readable and creatable but not writable, so the
     * name is fixed once the database exists.
     */
    public static final ConfigProperty<String> NAME =
      MetaProperty.config("database.name", String.class)
	.database()
	.index()
	.readable()
	.creatable().build();

    /**
     * Info properties are readable only, so the system sets the timestamps rather than callers.
     */
    public static final InfoProperty<DateTime> CREATION_TIME =
      MetaProperty.info("database.time.creation", DateTime.class)
	.database()
	.index()
	.readable().build();

    public static final InfoProperty<DateTime> MODIFICATION_TIME =
      MetaProperty.info("database.time.modification", DateTime.class)
	.database()
	.index()
	.readable().build();

    /**
     * Defaults to false. Being writable, durability can be changed after creation.
     */
    public static final ConfigProperty<Boolean> TRANSACTIONS_DURABLE =
      MetaProperty.config("transactions.durable", false)
	.database()
	.readable()
	.writable()
	.creatable().build();

    /**
     * Defaults to true. It has no writable flag, so the online state is not changed by setting
     * this option. SEARCH_INDEX_STATE further down is likewise neither readable nor writable, and
     * it starts DIRTY.
     */
    public static final ConfigProperty<Boolean> ONLINE =
      MetaProperty.config("database.online", true)
	.database()
	.readable()
	.creatable().build();

    /**
     * Boolean value indicating if Integrity Constraint Validation (ICV) is enabled for this database.
     * 
     */
    public static final ConfigProperty<Boolean> ICV_ENABLED =
      MetaProperty.config("icv.enabled", false)
	.database()
	.readable()
	.writable()
	.creatable().build();

    /**
     * Reasoning type ICV will perform at the time it validates a database.
     *
     */
    public static final ConfigProperty<ReasoningType> ICV_REASONING_TYPE = 
      MetaProperty.config("icv.reasoning.type", ReasoningType.NONE)
	.database()
	.readable()
	.writable()
	.creatable().build();

    /**
     * Contexts in which ICV will be performed.
     *
     */
    public static final ConfigProperty<Collection<URI>> ICV_ACTIVE_GRAPHS =
      MetaProperty.config("icv.active.graphs", URI.class, ContextSets.DEFAULT_ONLY)
	.database()
	.readable()
	.creatable().build();

    /**
     * Boolean indicating if ICV consistency checking is performed automatically.
     *
     */
    public static final ConfigProperty<Boolean> ICV_CONSISTENCY_AUTOMATIC =
      MetaProperty.config("icv.consistency.automatic", false)
	.database()
	.readable()
	.creatable().build();

    /**
     * Contexts in which the schema is located.
     *
     */
    public static final ConfigProperty<Collection<URI>> SCHEMA_GRAPHS =
      MetaProperty.config("reasoning.schema.graphs", URI.class, ContextSets.DEFAULT_ONLY)
	.database()
	.readable()
	.writable()
	.creatable().build();

    /**
     * Boolean value indicating if punning is enabled for this database.
     *
     */
    public static final ConfigProperty<Boolean> PUNNING_ENABLED =
      MetaProperty.config("reasoning.punning.enabled", false)
	.database()
	.readable()
	.creatable().build();

    /**
     * Boolean value indicating if consistency checking of the active graphs is performed automatically.  It is not
     * performed by default.
     *
     */
    public static final ConfigProperty<Boolean> CONSISTENCY_AUTOMATIC =
      MetaProperty.config("reasoning.consistency.automatic", false)
	.database()
	.readable()
	.writable()
	.creatable().build();

    /**
     * Value indicating if full text search is enabled for the database.  Search is not enabled by default.
     *
     */
    public static final ConfigProperty<Boolean> SEARCHABLE = 
      MetaProperty.config("search.enabled", false)
	.database()
	.readable()
	.creatable()
	.writable().build();

    /**
     * The state of the search index, e.g., if the search index is up to date with the content of the database.
     *
     */
    public static final ConfigProperty<SearchIndexValidState> SEARCH_INDEX_STATE =
    MetaProperty.config("search.index.state", SearchIndexValidState.DIRTY)
	.database().build();

    /**
     * Indicates synchronous re-indexing, i.e., only when doing transactional mode when committing a transaction
     *
     */
    public static final String SEARCH_REINDEX_IN_TX = "sync";

    /**
     * Indicates asynchronous re-indexing, i.e., normal, background indexing.
     *
     */
    public static final String SEARCH_REINDEX_OUTSIDE_TX = "async";

    /**
     * Indicates when to re-index the database either synchronously or asynchronously.
     *
     */
    public static final ConfigProperty<String> SEARCH_REINDEX_MODE =
      MetaProperty.config("search.reindex.mode", SEARCH_REINDEX_IN_TX)
	.database().creatable().readable().writable().build();


    /**
     * Namespace mappings for database.
     *
     */
    public static final ConfigProperty<Collection<Namespace>> NAMESPACES;
    
	static { 
		// This is the only option here marked writableWhileOnline.
		NAMESPACES = MetaProperty.config("database.namespaces", Namespace.class, Lists.newArrayList(Namespaces.DEFAULT))
			.database()
			.readable()
			.writableWhileOnline()
			.build();
	}

    /**
     * Default strategy to use when bringing a database online.
     *
     */
    public static final OnlineOfflineStrategyType DEFAULT_ONLINE_STRATEGY_TYPE = OnlineOfflineStrategyType.WAIT;

    /**
     * Default strategy to use when bringing a database offline.
     *
     */
    public static final OnlineOfflineStrategyType DEFAULT_OFFLINE_STRATEGY_TYPE = OnlineOfflineStrategyType.NO_WAIT;

    /**
     * Default timeout, in milliseconds, to use when bringing a database offline.
     *
     */
    public static final int DEFAULT_OFFLINE_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(3);

    /**
     * Stateless injected singleton, because every option is a static field.
     */
    @Inject
    DatabaseOptions() {
    }

    /**
     * Return true if the meta data has enabled full text searching, false otherwise.
     * 
     * @param theMeta metadata to check for search enabled
     * @return true if search is enabled
     */
    public static boolean isSearchable(final Metadata theMeta) {
        // Reads SEARCHABLE, whose default is false.
        return theMeta.is(DatabaseOptions.SEARCHABLE);
    }
}
