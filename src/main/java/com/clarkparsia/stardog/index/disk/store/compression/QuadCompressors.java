package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.Quad;

/**
 * <p>
 *   This class contains utility methods for creating quad compressors.
 * </p>
 */
public class QuadCompressors {

	/**
	 * Create and return a sorted compressor with respect to the provided {@code order}.
	 * 
	 * @param order the order of the quads to transform
	 * @return the sorted compressor for quads in the provided {@code order}
	 */
	public static SortedDataCompressor<Quad> createSortedCompressor(final IndexOrder order) {

		final QuadTransformer transformer = QuadTransformers.getTransformer(order);

		// Tertiary orders get the trindex delta compressor over X, Y and Z; every other order gets
		// the bindex one. Both use the transformer for the order.
		return order.isTertiary() ? TrindexCompressor.sorted(transformer) : BindexCompressor.sorted(transformer);
	}

	/**
	 * Create and return a unsorted compressor with respect to the provided {@code order}.
	 * 
	 * @param order the order of the quads to transform
	 * @return the unsorted compressor for quads in the provided {@code order}
	 */
	public static UnsortedDataCompressor<Quad> createUnsortedCompressor(final IndexOrder order) {

		final QuadTransformer transformer = QuadTransformers.getTransformer(order);

		// Same split as createSortedCompressor, so the sorted and unsorted compressors for one
		// order read the components the same way.
		return order.isTertiary() ? TrindexCompressor.unsorted(transformer) : BindexCompressor.unsorted(transformer);
	}

	private QuadCompressors() {
		/* Cannot be instantiated */}
}
