package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.memory.SortedArray;

/**
 * <p>The binary, unary and context counts computed from a set of quads, each sorted for the index order it was
 * counted for. A kind of count that was not computed is null.</p>
 */
public interface IndexCounts {

	/**
	 * Returns the binary entries: the pair in X and Y, the count in Z.
	 */
	SortedArray<Quad> getBinaryCounts();

	/**
	 * Returns the unary entries: the value in X, the count in Y.
	 */
	SortedArray<Triple> getUnaryCounts();

	/**
	 * Returns the count of each context.
	 */
	SortedArray<ContextCount> getContextCounts();
}
