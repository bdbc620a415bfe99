/*
 * Collects disk hash table settings through chained setters and picks a page implementation at
 * build time. Defaults are a 64 KiB initial table, a 16 MiB cache, 4096-byte pages, split
 * thresholds of 0.2 overflow and 0.8 fill, and the SDBM hash. The package-private fields are read
 * directly by the table's constructor.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.HashFunction;
import com.clarkparsia.stardog.dht.HashFunctions;

import java.io.File;
import java.io.IOException;

public class PagedDiskHashTableBuilder {

    public static final int MAX_PAGE_SIZE = 65536;
    File file;
    long tableSizeInBytes = MAX_PAGE_SIZE;
    long maxCacheSize = 16*1024*1024;
    int pageSize = 4096;
    float overflowRatioThreshold = 0.2f;
    float fillRatioThreshold = 0.80f;
    HashFunction hashFunction = HashFunctions.SDBM;
    private boolean compactEntry = false;
    private boolean memoryMapped = false;
    HashPage.Factory pageFactory;

    public PagedDiskHashTableBuilder(File file) {
        this.file = file;
    }

    public PagedDiskHashTableBuilder initTableSizeInBytes(long size) {
        tableSizeInBytes = size;
        return this;
    }

    public PagedDiskHashTableBuilder maxCacheSizeInBytes(long size) {
        maxCacheSize = size;
        return this;
    }

    public PagedDiskHashTableBuilder pageSizeInBytes(int pageSize) {
        // Rejects sizes above 64 KiB; the table itself rounds up to a power of two and rejects
        // anything under 256.
        if (pageSize>MAX_PAGE_SIZE) {
            throw new IllegalArgumentException("Page size too large: "+pageSize+" > "+MAX_PAGE_SIZE);
        }
        this.pageSize = pageSize;
        return this;
    }

    public PagedDiskHashTableBuilder hashFunction(HashFunction function) {
        hashFunction = function;
        return this;
    }

    public PagedDiskHashTableBuilder overflowRatioThreshold(float value) {
        overflowRatioThreshold = value;
        return this;
    }

    public PagedDiskHashTableBuilder fillRatioThreshold(float value) {
        fillRatioThreshold = value;
        return this;
    }

    public PagedDiskHashTableBuilder compactEntry(boolean value) {
        compactEntry = value;
        return this;
    }

    public PagedDiskHashTableBuilder memoryMapped(boolean value) {
        // Memory-mapped tables always use compact entries, so turning this on also sets
        // compactEntry.
        memoryMapped = value;
        if (value) {
            compactEntry = true;
        }
        return this;
    }

    /**
     * When choosing the factory, memoryMapped takes precedence over compactEntry, and it also
     * switches the table class to DiskHashTable2.
     */
    public PagedDiskHashTable build() throws IOException {
        if (memoryMapped) {
            pageFactory = MemMapCompactPage.FACTORY;
        } else if (compactEntry) {
            pageFactory = ArrayCompactPage.FACTORY;
        } else {
            pageFactory = GenericPage.FACTORY;
        }
        return memoryMapped ? new DiskHashTable2(this) : new PagedDiskHashTable(this);
    }

}
