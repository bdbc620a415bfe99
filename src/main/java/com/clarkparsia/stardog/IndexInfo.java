package com.clarkparsia.stardog;

import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.metadata.Metadata;

/**
 * <p>
 * Information necessary to bring a {@link com.clarkparsia.stardog.index.Index} online, backed by an immutable copy of
 * its metadata.
 * </p>
 * 
 */
public final class IndexInfo {
    /**
     * Holds only metadata. Every getter below reads from it, so an info never disagrees with its
     * options.
     */
    private final Metadata metadata;

    private IndexInfo(final Metadata theMetadata) {
        // Stores theMetadata.immutable() so the info cannot be changed through getOptions.
        this.metadata = theMetadata.immutable();
    }

    public static IndexInfo create(final Metadata theMetadata) {
        return new IndexInfo(theMetadata);
    }

    /**
     * @return true if the transaction log needs to be durably synced for this index, false otherwise
     */
    public boolean isDurableTransactions() {
        return metadata.is(DatabaseOptions.TRANSACTIONS_DURABLE);
    }

    /**
     * @return true if the index is online, false otherwise
     */
    public boolean isOnline() {
        return metadata.is(DatabaseOptions.ONLINE);
    }

    /**
     * @return the name of the index
     */
    public String getName() {
        // CachingSystemInfo keys its entries by this name, so two infos with the same NAME replace
        // each other.
        return metadata.get(DatabaseOptions.NAME);
    }

    /**
     * @return the meta data supporting this info
     */
    public Metadata getOptions() {
        return metadata;
    }

    /**
     * @return true if the information is for a persistent index, false otherwise
     */
    public boolean isPersist() {
        // CachingSystemInfo._read drops and reloads exactly the entries for which this returns
        // true.
        return metadata.is(IndexOptions.PERSIST);
    }
}
