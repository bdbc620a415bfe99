/*
 * Static helpers that open or reset the two page stores of a disk index and build B+ tree builders
 * over them. The pages store is single-page and optionally memory-mapped, while the keys store is
 * multi-page and never memory-mapped; both take file names and sizes from the option defaults, not
 * from a database's Metadata. The keys store holds two fixed pages per index order, one for keys
 * and one for positions, whose ids getKeyPage and getPositionsPage compute. Tree builders fetch
 * those pages and pair them with the order's compression and comparator.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.AddListener;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.NaryIndexType;
import com.clarkparsia.stardog.index.disk.btree.DefaultUnsortedBPlusTreeBuilder;
import com.clarkparsia.stardog.index.disk.btree.SortedBPlusTreeBuilder;
import com.clarkparsia.stardog.index.disk.btree.UnsortedBPlusTreeBuilder;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.impl.PageManagerBuilder;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.util.ProgressMonitor;

import java.io.IOException;
import java.util.Comparator;

/**
 * <p>Index utilities</p>
 *
 */
public final class DiskIndexUtils {

	
	private DiskIndexUtils() {
		
	}
	
	public static PageManager createPages(final Directory directory) throws IOException {
		return pagesBuilder().build(directory);
	}
    
	public static PageManager createKeys(final Directory directory) throws IOException {
		return keysBuilder().build(directory);
	}
	
    /**
     * Same store as createPages, but built with the builder's clear option set.
     */
    public static PageManager createClearPages(final Directory directory) throws IOException {
		return pagesBuilder().clear().build(directory);
	}
    
	public static PageManager createClearKeys(final Directory directory) throws IOException {
		PageManager keys = keysBuilder().clear().build(directory);
		// After clearing, 2N pages (N being the number of index orders) are allocated up front for
		// the per-order key and position slots; the cleared pages store has no such step.
		reserveKeyPages(keys);
		return keys;
	}

	private static PageManagerBuilder pagesBuilder() {
		return new PageManagerBuilder().fileName(DiskOptions.PAGES_FILENAME.getDefaultValue())
        							   .memMapPages(DiskOptions.MMAP_PAGES.getDefaultValue())
                                       .singlePage()
                                       .fileSize(DiskOptions.FILESIZE.getDefaultValue())
                                       .pageSize(DiskOptions.PAGESIZE.getDefaultValue());
	}
	
	private static PageManagerBuilder keysBuilder() {
		return new PageManagerBuilder().fileName(DiskOptions.KEYS_FILENAME.getDefaultValue())
					                  .memMapPages(false)
					                  .multiPage()
					                  .fileSize(DiskOptions.FILESIZE.getDefaultValue())
					                  .pageSize(DiskOptions.PAGESIZE.getDefaultValue());
	}
	
	public static void reserveKeyPages(final PageManager keys) throws IOException {
		// Two pages per order, so N orders allocate 2N pages, which covers the BASE slots that
		// getKeyPage returns.
		final int pages = IndexOrder.values().length * 2;
		for (int i = 0; i < pages; i++) { // a key page and a positions page for each order
			keys.newPage();
		}
	}

	public static long getKeyPage(final IndexOrder order, final NaryIndexType type) {
		final int keyPage = order.ordinal()*2; // 2 pages per order: one for keys and one for positions
		// The BASE key page is ordinal*2, and DIFF_REM adds 2N on top. With N orders and ordinal
		// 3: BASE keys 6 and positions 7; DIFF_REM keys 6+2N and positions 7+2N. Every type other
		// than DIFF_REM maps to the BASE slots.
		return type == NaryIndexType.DIFF_REM ? keyPage + (IndexOrder.values().length * 2) : keyPage;
	}

	public static long getPositionsPage(final IndexOrder order, final NaryIndexType type) {
		return getKeyPage(order, type) + 1; // always + 1
	}

	public static <T> SortedBPlusTreeBuilder<T> createSortedTreeBuilder(final Metadata metadata, final PageManager pages, final PageManager keys, final IndexOrder order) throws IOException {
		
		// Both builder factories always read the BASE pages for the order.
		final Page keyPage = keys.getPage(getKeyPage(order, NaryIndexType.BASE));
		final Page positionPage = keys.getPage(getPositionsPage(order, NaryIndexType.BASE));

		final SortedDataCompressor compression = IndexUtils.getCompression(order);
		final Comparator comparator = IndexUtils.getComparator(order);

		return new SortedBPlusTreeBuilder<T>(pages, keyPage, positionPage, compression, comparator);        
	}

	public static <T> UnsortedBPlusTreeBuilder<T> createUnsortedTreeBuilder(final Metadata metadata, final Directory directory, final PageManager pages, final PageManager keys, final IndexOrder order) throws IOException {
		// Passes a null listener to the full overload.
		return createUnsortedTreeBuilder(metadata, directory, pages, keys, order, null);
	}

	public static <T> UnsortedBPlusTreeBuilder<T> createUnsortedTreeBuilder(final Metadata metadata, final Directory directory, final PageManager pages, final PageManager keys, final IndexOrder order, final AddListener<T> l) throws IOException {
		
		final Page keyPage = keys.getPage(getKeyPage(order, NaryIndexType.BASE));
		final Page positionPage = keys.getPage(getPositionsPage(order, NaryIndexType.BASE));

		final SortedDataCompressor compression = IndexUtils.getCompression(order);
		final Comparator comparator = IndexUtils.getComparator(order);

       // Unlike the sorted builder, this one also receives the metadata, the directory and the
       // listener, and it reports to a silent progress monitor.
       return new DefaultUnsortedBPlusTreeBuilder<T>(metadata, directory, pages, keyPage, positionPage, compression, comparator, ProgressMonitor.silent(), l);
    }

    
}
