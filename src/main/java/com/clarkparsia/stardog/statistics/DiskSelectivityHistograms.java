/*
 * Loads histogram statistics from disk during construction and writes freshly computed ones back
 * on rebuild. Loading reads the stored buckets through a page manager. If reading fails, it
 * reopens the file and clears it so that a later rebuild starts from an empty store. Rebuilding
 * opens the page manager and an index connection, recomputes the histograms through the parent
 * class, then clears the page and writes the new statistics. In both paths the page manager is
 * closed in a finally block.
 */
package com.clarkparsia.stardog.statistics;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.FlushableByteWriter;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.impl.PageManagerBuilder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps selectivity histograms in a single-page statistics file whose name, size and page size
 * come from the index options.
 */
abstract class DiskSelectivityHistograms extends RangeSelectivityHistograms {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiskSelectivityHistograms.class);

    private final Directory mDirectory = null;

    public DiskSelectivityHistograms(final Index theIndex) throws IndexException, IOException {
        // The histogram is capped at 1000 buckets, and stored statistics are loaded during
        // construction.
        super(theIndex, DEFAULT_NUMBER_BUCKETS);
        load();
    }

    /**
     * Opens the same file as rebuild(), since both build it from the same options.
     */
    private void load() throws IOException, IndexException {
        LOGGER.debug("Loading statistics...");
        // File size and page size are read from the index options on every call, so both load and
        // rebuild see the current options.
        final long aFileSize = DiskOptions.fileSize(getIndex().getOptions());
        final int aPageSize = DiskOptions.pageSize(getIndex().getOptions());

        final PageManagerBuilder aBuilder = new PageManagerBuilder()
                .singlePage()
                .fileName(DiskOptions.statsFilename(getIndex().getOptions()))
                .fileSize(aFileSize)
                .pageSize(aPageSize);
        PageManager pages = aBuilder.build(mDirectory);


        try {
            ByteReader reader = null;
            read(reader);
        } catch (Exception e) {
            LOGGER.warn("Problem while loading statistics. Needs rebuilding.");
            // The first manager is closed before a second one is built on the same file. The
            // finally block then closes that second manager.
            pages.close();
            pages = aBuilder.build(mDirectory);
            pages.clear();
        } finally {
            pages.close();
        }
        LOGGER.debug("Statistics loaded!");
    }

    /**
     * Statistics are recomputed before the pages are cleared, so if recomputation throws, the
     * stored copy stays as it was.
     */
    private void rebuild(final PageManager thePageManager) throws IOException, IndexException {
        super.rebuild();

        thePageManager.clear();
        FlushableByteWriter writer = null;
        write(writer);
        writer.flush();
    }

    @Override
    public void rebuild() throws IndexException {
        LOGGER.debug("Rebuilding statistics...");
        final long aFileSize = DiskOptions.fileSize(getIndex().getOptions());
        final int aPageSize = DiskOptions.pageSize(getIndex().getOptions());

        PageManager pages = null;

        // The page manager is opened before the connection, so it is still open when the
        // connection is closed.
        try {
            pages = new PageManagerBuilder()
                    .singlePage()
                    .fileName(DiskOptions.statsFilename(getIndex().getOptions()))
                    .fileSize(aFileSize)
                    .pageSize(aPageSize)
                    .build(mDirectory);
            // The connection stays open for the whole rebuild and is closed even when the rebuild
            // fails.
            final IndexConnection aConn = getIndex().openConnection();
            try {
                rebuild(pages);
            } finally {
                aConn.close();
            }
        } catch (IOException e) {
            throw new IndexException("Problem while rebuilding statistics", e);
        } finally {
            // pages stays null if building the page manager threw, so there is nothing to close.
            if (pages != null) {
                try {
                    pages.close();
                } catch (IOException e) {
                    // An exception thrown here replaces any exception already leaving the try
                    // block.
                    throw new IndexException("Problem while closing the statistics", e);
                }
            }
        }
        LOGGER.debug("Statistics reloaded!");
    }

    public static class Factory implements SelectivityStatistics.Factory {

        public SelectivityStatistics.Loader loader() {
            return null;
        }

        @Override
        public SelectivityStatistics.Builder builder() {
            return null;
        }

        @Override
        public SelectivityStatistics create(final Index theIndex) {
            return null;
        }
    }
}
