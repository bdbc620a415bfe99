/*
 * Builds a 16-byte id: System.nanoTime in the first eight bytes and a random long in the last
 * eight, both big-endian.
 */
package com.clarkparsia.stardog.tx.util;

import java.nio.ByteBuffer;
import java.util.Random;

public final class TxUtil {

	private static Random random = new Random();

	public static byte[] generateId() {
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.putLong(System.nanoTime()).putLong(random.nextLong());

		return buffer.array();
	}
}
