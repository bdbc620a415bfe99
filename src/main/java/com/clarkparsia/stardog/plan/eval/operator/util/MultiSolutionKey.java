/*
 * Holds a composite key as an array of longs with a cached hash, so hash lookups don't rescan the
 * array; copy shares the same array and hash.
 */
package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.SolutionKey;
import com.google.common.base.Joiner;
import com.google.common.primitives.Longs;

import java.util.Arrays;

public final class MultiSolutionKey implements SolutionKey {
	private final long[] keys;
	private final int hash;

	public MultiSolutionKey(final long[] keys) {
		this.keys = keys;
        // A null array gets hash 0, the same value Arrays.hashCode gives for null.
        this.hash = (this.keys != null ? Arrays.hashCode(keys) : 0);
	}

    public MultiSolutionKey(final long[] keys, final int hash) {
        this.keys = keys;
        this.hash = hash;
    }

	@Override
	public String toString() {
		return "keys=(" + Joiner.on(", ").join(Longs.asList(keys)) + ")";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final MultiSolutionKey that = (MultiSolutionKey) o;
		
		// Comparing the cached hashes first rejects most unequal keys before the
		// element-by-element array check.
		return hash == that.hash && Arrays.equals(keys, that.keys);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public SolutionKey copy() {
		return new MultiSolutionKey(keys, hash);
	}
}
