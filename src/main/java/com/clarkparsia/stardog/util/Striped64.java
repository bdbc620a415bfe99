package com.clarkparsia.stardog.util;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * <p>Base of a counter spread over a base value and a table of {@link Cell}s, so that threads updating it at the same
 * time mostly touch different cells.  Updates go to the base until a compare-and-set on it fails; then each thread
 * updates the cell its {@link HashCode} selects, and the table doubles, up to the number of processors, while threads
 * keep colliding.  The value is the combination, by {@link #fn}, of the base and all cells.</p>
 */
abstract class Striped64 extends Number {

	private static final AtomicLongFieldUpdater<Striped64> BASE = AtomicLongFieldUpdater.newUpdater(Striped64.class, "base");

	private static final int NCPU = Runtime.getRuntime().availableProcessors();

	static final ThreadLocal<HashCode> threadHashCode = new ThreadLocal<HashCode>() {
		@Override
		protected HashCode initialValue() {
			return new HashCode();
		}
	};

	/**
	 * The table of cells, null until the first contention; its length is a power of 2
	 */
	volatile Cell[] cells;

	volatile long base;

	/**
	 * Combines a current value with an update.
	 */
	abstract long fn(long theCurrent, long theUpdate);

	final boolean casBase(final long theExpected, final long theValue) {
		return BASE.compareAndSet(this, theExpected, theValue);
	}

	/**
	 * Applies the update when the fast path of a subclass failed: creates the table or the cell of the thread when
	 * missing, otherwise retries on the cell, growing the table and moving the thread to another cell after a
	 * collision.
	 *
	 * @param theUpdate the update
	 * @param theHashCode the hash of the current thread
	 * @param theWasUncontended false if the fast path failed a compare-and-set on the cell
	 */
	final void retryUpdate(final long theUpdate, final HashCode theHashCode, final boolean theWasUncontended) {
		int aHash = theHashCode.code;
		boolean aCollided = !theWasUncontended;

		while (true) {
			final Cell[] aCells = cells;

			if (aCells == null) {
				synchronized (this) {
					if (cells == null) {
						final Cell[] aTable = new Cell[2];
						aTable[aHash & 1] = new Cell(theUpdate);
						cells = aTable;
						return;
					}
				}
				continue;
			}

			final Cell aCell = aCells[(aCells.length - 1) & aHash];

			if (aCell == null) {
				synchronized (this) {
					final Cell[] aCurrent = cells;
					final int aIndex = (aCurrent.length - 1) & aHash;

					if (aCurrent[aIndex] == null) {
						aCurrent[aIndex] = new Cell(theUpdate);
						return;
					}
				}
				continue;
			}

			if (!aCollided) {
				final long aValue = aCell.value;

				if (aCell.cas(aValue, fn(aValue, theUpdate))) {
					return;
				}
			}

			// a collision: grow the table if it is still small, then try another cell
			synchronized (this) {
				if (cells == aCells && aCells.length < NCPU) {
					cells = Arrays.copyOf(aCells, aCells.length * 2);
				}
			}

			aHash ^= aHash << 13;
			aHash ^= aHash >>> 17;
			aHash ^= aHash << 5;
			theHashCode.code = aHash;
			aCollided = false;
		}
	}

	/**
	 * Sets the base and every cell to the given value.
	 */
	final void internalReset(final long theValue) {
		final Cell[] aCells = cells;
		base = theValue;

		if (aCells != null) {
			for (Cell aCell : aCells) {
				if (aCell != null) {
					aCell.value = theValue;
				}
			}
		}
	}
}
