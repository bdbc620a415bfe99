package com.clarkparsia.stardog.index.disk;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexedCollection;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.Page;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a block of sorted data of type <T>. These blocks have no knowledge about the neighbouring blocks.
 * With this limited knowledge it is not possible to navigate through these blocks.
 *
 * @param <T>
 */
public interface TreePage<T> extends IndexedCollection<T> {

	/**
	 * @return the identifier of this block.
	 */
	long getID();
	
	/**
	 * @return the first element in this block
	 */
	T getFirst();
	
	/**
	 * @return the last element with the highest key in this block
	 */
	T getLast();
	
	boolean isEmpty();

    /**
	 * @return whether this block is flagged as new
	 */
	boolean isNew();
	
	/**
	 * Splits this block; same as split(2, manager).
	 *
	 * @throws IndexException
	 */
	TreePage<T> split(TreePageManager<T> manager) throws IndexException;

	/**
	 * Splits this block into {@code num} blocks. New pages are allocated using the
	 * given {@link TreePageManager}.
	 *
	 * @throws IndexException
	 * @throws IllegalArgumentException
	 */
	List<TreePage<T>> split(int num, TreePageManager<T> manager) throws IndexException, IllegalArgumentException;	

    /**
     * Writes the compressed version of this block to its page.
     *
     * @throws IndexException
     * @throws TreePageFullException if not all elements fit in the page
     */
    void persist() throws IndexException, TreePageFullException;

    /**
     * The compressor persist uses to encode this block; the same one is needed to decode the page
     * when it is read back.
     */
    SortedDataCompressor<T> getCompressor();

    /**
     * Of the three creators, only createDiskPage may throw IOException; createCopyPage takes an
     * existing block to copy from.
     */
    public static interface Factory {
        <T> TreePage<T> createEmptyPage(Page page, SortedDataCompressor<T> compressor, Comparator<T> comparator);

        <T> TreePage<T> createDiskPage(Page page, SortedDataCompressor<T> compressor, Comparator<T> comparator) throws IOException;

        <T> TreePage<T> createCopyPage(Page page, TreePage<T> tree);

    }
}
