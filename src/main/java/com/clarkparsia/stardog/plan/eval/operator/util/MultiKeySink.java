package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.SolutionKey;

import java.util.Arrays;

/**
 * <p>A SolutionKeySink which is backed by an array that can be used to accumulate the pieces of a composite key.</p>
 *
 */
public final class MultiKeySink extends SolutionKeySink {

	/**
	 * array where the bits which make up the key are stored as they are fed into this sink
	 */
	private final long[] keys;

	/**
	 * The number of parts that have been added to this key sink
	 */
	private int count = 0;

	/**
	 * Create a new {@link MultiKeySink}
	 *
	 * @param theSize the size of array needed to hold the parts to this key
	 */
	public MultiKeySink(final int theSize) {
		keys = new long[theSize];

		count = 0;
	}

	@Override
	public void addToKey(final long theKey) {
		// Feeding more parts than the size given at construction throws
		// ArrayIndexOutOfBoundsException.
		keys[count++] = theKey;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SolutionKey getKey() {
		// Only the parts fed so far are copied, and count is reset, so the sink can build the next
		// key.
		MultiSolutionKey aKey = new MultiSolutionKey(Arrays.copyOf(keys, count));

		count = 0;

		return aKey;
	}
}
