package com.clarkparsia.stardog.util;

import java.util.Random;

/**
 * <p>The per-thread hash choosing the {@link Cell} of a {@link Striped64} a thread updates; it is changed when the
 * thread meets contention on its cell.</p>
 */
final class HashCode {

	private static final Random SEEDS = new Random();

	int code;

	HashCode() {
		final int aCode = SEEDS.nextInt();

		// 0 would not change under the rehash of Striped64
		code = aCode == 0 ? 1 : aCode;
	}
}
