/*
 * Wraps one long as a solution key with a precomputed hash; equality compares only the long, never
 * the cached hash.
 */
package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.SolutionKey;

public final class SingleSolutionKey implements SolutionKey {
	private final long key;
    private final int hash;

	public SingleSolutionKey(final long key) {
		this.key = key;
        // Folds the high 32 bits into the low ones, the same formula Long.hashCode uses; for
        // example, key 1L<<32 gives 2^32+1, which truncates to hash 1.
        this.hash = (int) (this.key ^ (this.key >>> 32));
	}

    public SingleSolutionKey(final long key, final int hash) {
        this.key = key;
        this.hash = hash;
    }

	@Override
	public String toString() {
		return "key=" + key;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final SingleSolutionKey that = (SingleSolutionKey) o;

		return key == that.key;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public SingleSolutionKey copy() {
        return new SingleSolutionKey(key, hash);
    }
}
