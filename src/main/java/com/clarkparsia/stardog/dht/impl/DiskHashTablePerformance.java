/*
 * Stress-tests a memory-mapped paged disk hash table by inserting ten million random long keys,
 * each mapped to its insertion index. After every insert it checks the key stored at a random
 * earlier index. Once all inserts are done it logs table statistics and runs a full verification
 * pass, and any wrong value stops the run with an AssertionError that carries the seed.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.common.base.Memory;
import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.dht.HashFunctions;
import com.clarkparsia.stardog.dht.Serializers;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * <p>
 * Ad hoc test harness for checking performance of out of core table for VarLongs
 * </p>
 *
 */
public class DiskHashTablePerformance {
	public static void main(final String[] args) throws IOException {
		final File file = new File(args[0]);
		if(file.exists()) {
			file.delete();
		}

		final long PREFIX = 0L;

		final Serializers.VarLongSerializer KEY = Serializers.VAR_LONG;
		final Serializers.VarLongSerializer VAL = Serializers.VAR_LONG;

		final PagedDiskHashTable dht = new PagedDiskHashTableBuilder(file)
			.pageSizeInBytes(512)
			.maxCacheSizeInBytes(512*1024*1024)
			.initTableSizeInBytes(512*1024)
			.memoryMapped(true)
			.overflowRatioThreshold((float) 0.2)
			.hashFunction(HashFunctions.IDENTITY)
			.build();

		// number of elements to put into the table
		final int n = 10000000;

		final boolean checkKeys = true;

		// One slot per insert, 10,000,000 longs or about 80,000,000 bytes. Slot i holds the key
		// stored with value i, or -1 when putIfAbsent found that key already present.
		final long[] keys = checkKeys ? new long[n] : null;

		final Timer t = new Timer("test");
		t.start();

		// The seed is printed here and again in finally, so a failing run can be replayed. The
		// same Random also picks the check positions, so a replay repeats the same keys only if
		// checkKeys keeps its value.
		final long seed = System.currentTimeMillis();

		System.out.println("Seed " + seed);

		try {
			final Random random = new Random(seed);

			for(int i = 0; i < n; i++) {
				final long key = random.nextLong();

				// there are 2^64 keys, so there is a very small possibility of a collision (~1/million)
				final boolean added = dht.putIfAbsent(KEY.serialize(PREFIX + key), VAL.serialize(i)) == null;

				if (keys != null) {
					keys[i] = added ? key : -1;

					if (i > 0) {
						// Picks an earlier insert position in [0, i). The key recorded there must
						// still map to that position, and only keys with a non-negative value are
						// looked up.
						final int checkValue = random.nextInt(i);
						final long checkKey = keys[checkValue];
						if (checkKey >= 0) {

							final byte[] keyBytes = KEY.serialize(PREFIX + checkKey);

							byte[] actualValueBytes = dht.get(keyBytes);
							long actualValue = actualValueBytes == null ? 0 : VAL.deserialize(actualValueBytes);

							if(actualValue != checkValue) {
								throw new AssertionError(
										String.format("Key: %s Value: %s Actual: %s Index: %d Hash: %d Seed: %d",
												checkKey, checkValue, actualValue,
												i, dht.hash(keyBytes, 0, keyBytes.length), seed));
							}
						}
					}

				}

				// n*0.05 is 500,000.0, so a progress line prints at i = 500,000, 1,000,000 and so
				// on: 19 lines, the last at 9,500,000.
				if (i > 0 && i % (n*0.05D) == 0) {
					System.out.println(String.format("Mem: %s Size: %s Time: %s Speed: %1.2f",
							Memory.readable(Memory.used()), Numbers.readable(i), t.format(),
							(float) i / t.getElapsed()));

				}

			}

			System.out.println(String.format("Finished Size: %s Time: %s Speed: %1.2f",
					Numbers.readable(n), t.format(),
					(float) n / t.getElapsed()));

			t.stop();

			dht.logStats();

			if (keys != null) {
				t.reset();
				t.start();

				// The second pass re-reads every recorded key in insertion order, so keys[i] must
				// return value i. The timer is reset first, so the printed time covers only this
				// pass.
				for(int i = 0; i < n; i++) {
					final int checkValue = i;
					final long checkKey = keys[i];
					if (checkKey >= 0) {
						final byte[] keyBytes = KEY.serialize(PREFIX + checkKey);

						byte[] actualValueBytes = dht.get(keyBytes);
						long actualValue = actualValueBytes == null ? 0 : VAL.deserialize(actualValueBytes);

						if(actualValue != checkValue) {
							throw new AssertionError(
									String.format("Key: %s Value: %s Actual: %s Index: %d Hash: %d Seed: %d",
											checkKey, checkValue, actualValue,
											i, dht.hash(keyBytes, 0, keyBytes.length), seed));
						}
					}
				}

				System.out.println("Verify in memory " + t.format());

				t.stop();
				t.reset();
			}

			t.start();

		} finally {
			System.out.println("Seed " + seed);
			dht.close();

		}

	}

}
