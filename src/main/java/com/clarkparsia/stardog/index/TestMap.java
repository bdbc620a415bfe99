/*
 * Stress-tests a paged, memory-mapped disk hash table by having each of the given number of
 * threads insert random long keys with increasing values until any thread throws. DHT wraps the
 * table and stores keys and values as variable-length longs. Thread 0 prints progress each time
 * the table grows by another million entries. Without an error the loop never ends, so the final
 * summary prints only after a failure stops every thread.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Memory;
import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.stardog.dht.DiskHashTable;
import com.clarkparsia.stardog.dht.HashFunctions;
import com.clarkparsia.stardog.dht.Serializers;
import com.clarkparsia.stardog.dht.impl.PagedDiskHashTableBuilder;
import com.clarkparsia.stardog.util.OSUtil;
import com.google.common.base.Stopwatch;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class TestMap {

	static private class DHT {
		DiskHashTable dht;
		
		DHT(File dir) throws IOException {
			// The table uses 1024-byte pages, a 67108864-byte (64 MB) cache and a 524288-byte (512
			// KB) initial table.
			dht = new PagedDiskHashTableBuilder(dir)
			.pageSizeInBytes(1024)
			.maxCacheSizeInBytes(67108864L)
			.initTableSizeInBytes(524288L)
			.memoryMapped(true)
			.overflowRatioThreshold(0.35f)
			.fillRatioThreshold(0.95f)
			.hashFunction(HashFunctions.IDENTITY)
			.build();
		}
		
		/**
		 * Returns 0 when putIfAbsent returns null, and otherwise the deserialized bytes it
		 * returned.
		 */
		long put(long key, long val) throws IOException {
			byte[] bytes = dht.putIfAbsent(Serializers.VAR_LONG.serialize(key), Serializers.VAR_LONG.serialize(val));
			return bytes == null ? 0 : Serializers.VAR_LONG.deserialize(bytes);
		}
		
		long get(long key) throws IOException {
			byte[] bytes = dht.get(Serializers.VAR_LONG.serialize(key));
			return bytes == null ? 0 : Serializers.VAR_LONG.deserialize(bytes);
		}
		
		public long size() {
			return dht.size();
		}
	}
	
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		if (dir.exists()) {
			FileUtil.deltree(dir);
		}
		dir.mkdirs();
		
		// Added to every key; at 0 it leaves the random keys unchanged.
		int PREFIX = 0;
		int threadCount = Integer.parseInt(args[1]);
		
		DHT map = new DHT(new File(dir, "dht"));

		System.err.println("ThreadCount = " + threadCount);
		Stopwatch stopwatch = new Stopwatch().start();
		
		final int reportInterval = 1000000;
		
		final AtomicBoolean error = new AtomicBoolean(false);
		
		Thread[] threads = new Thread[threadCount];		
		for (int thread = 0; thread < threadCount; thread++) {
			final int threadId = thread;
			
			threads[thread] = new Thread(String.valueOf(thread)) {
				// The seed is printed because Random with the same seed replays the same keys, so
				// a failing thread's input can be reproduced.
				final long seed = System.nanoTime();
				final Random random = new Random(seed);
				long lastReportedTotalTime = 0;
				long nextReportSize = reportInterval;
				public void run() {
					System.err.println("Thread " + Thread.currentThread().getName() + " seed = " + seed);
					try {
						// The value is incremented before each put, so the first insert stores 32,
						// then 48, 64 and so on.
						long value = 16;
						// runs until any thread hits an error
						while (!error.get()) {
							// Random keys can repeat, and a repeated key is passed to putIfAbsent
							// like any other key.
							long key = random.nextLong();
							
							map.put(PREFIX + key, value += 16);

							if (threadId == 0) {
								long size = map.size();
								if (size >= nextReportSize) {
									long totalTime = stopwatch.elapsedMillis();
									long lastBatchTime = totalTime - lastReportedTotalTime;
									System.err.format(
											"%nMap Size: %s JVM Mem: %s OS Mem: %s Total Time: %s (%1.1f) Last Time: %s (%1.1f)%n%n",Numbers.readable(size)
											,Memory.readable(Memory.used()),Memory.readable(OSUtil.getNativeMemory().mResidentMem)
											,DurationFormat.LONG.format(totalTime),(float)size/totalTime
											,DurationFormat.LONG.format(lastBatchTime),(float)(reportInterval)/lastBatchTime);
									
									lastReportedTotalTime = totalTime;
									nextReportSize += reportInterval;
								}
							}
						}
					}
					catch (Throwable e) {
						// Setting the flag makes every other thread leave its loop at its next
						// check, which lets main's joins return.
						error.set(true);
						e.printStackTrace();
					}
				}
			};
			
			threads[thread].start();
		}
		
		for (Thread thread : threads) {
			thread.join();
		}
		
		long totalTime = stopwatch.elapsedMillis();
		System.err.format("%nFinished Mem: %s Size: %,d Time: %s Speed: %1.1f%n", Memory.readable(Memory.used()), map.size(),
						  DurationFormat.LONG.format(totalTime), (float)map.size() / totalTime);
	}
}
