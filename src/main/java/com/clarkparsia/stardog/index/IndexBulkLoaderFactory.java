/*
 * Assisted-inject factory for bulk loaders; the @Memory and @Disk annotations pick which loader
 * class IndexModule binds to each method.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.spi.annotations.Disk;
import com.clarkparsia.stardog.spi.annotations.Memory;

public interface IndexBulkLoaderFactory {
    @Memory
    IndexBulkLoader createMemIndexBulkLoader(Metadata options) throws IndexException;

    @Disk
    IndexBulkLoader createDiskIndexBulkLoader(Metadata options) throws IndexException;
}
