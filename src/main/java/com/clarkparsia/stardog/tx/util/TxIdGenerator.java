/*
 * Hands out ints from one shared atomic counter, starting at 1, so concurrent callers each get a
 * distinct value.
 */
package com.clarkparsia.stardog.tx.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class TxIdGenerator {

	private static AtomicInteger counter = new AtomicInteger(0);

	public static int nextId() {
		return counter.incrementAndGet();	
	}
}
