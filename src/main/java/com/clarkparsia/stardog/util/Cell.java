package com.clarkparsia.stardog.util;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * <p>One slot of a {@link Striped64}: a value updated by compare-and-set.</p>
 */
final class Cell implements Serializable {

	private static final AtomicLongFieldUpdater<Cell> VALUE = AtomicLongFieldUpdater.newUpdater(Cell.class, "value");

	volatile long value;

	Cell(final long theValue) {
		value = theValue;
	}

	boolean cas(final long theExpected, final long theValue) {
		return VALUE.compareAndSet(this, theExpected, theValue);
	}
}
