/*
 * Times four ways of reading and filling a Long-to-Long cache, each with a stream of random keys.
 * Three use Guava caches: getIfPresent followed by put, get with a Callable, and a LoadingCache.
 * The fourth uses CountLimitedLRUCache through the same getIfPresent/put pattern. Every benchmark
 * draws its keys from a Random built from one shared SEED, so all of them see the same key
 * sequence. main runs each benchmark with 1,000 keys and then again with 100,000, and each run
 * starts with a new cache.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.util.cache.CountLimitedLRUCache;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Random;
import java.util.concurrent.Callable;

public class TestCachePerformance {

	/**
	 * The seed is fixed once per JVM, so every run within one process repeats the same keys.
	 */
	private static final long SEED = System.nanoTime();

	private static abstract class Benchmark<C extends Cache<Long, Long>> {
		protected C cache;

		/**
		 * Only the key loop is timed; creating the cache happens before the stopwatch starts. The
		 * printed size is the cache size after the run.
		 */
		void run(int iterations) throws Exception {
			cache = createCache();
			Random random = new Random(SEED);

			Stopwatch stopwatch = new Stopwatch().start();

			for(int i = 0; i < iterations; i++) {
				// Keys are random 64-bit values, so repeats are unlikely and nearly every lookup
				// misses and stores a value.
				long key = random.nextLong();
				getAndPut(key);
			}

			long totalTime = stopwatch.stop().elapsedMillis();

			System.err.format("Finished Size: %d Time: %d Name: %s%n", cache.size(), totalTime, getClass().getSimpleName());
		}

		protected abstract C createCache();

		/**
		 * The value is the key itself, so the timing reflects the cache's own cost rather than the
		 * cost of producing values.
		 */
		protected long getExpensiveObject(long key) throws Exception {
			return key;
		}

		protected abstract long getAndPut(long key) throws Exception;
	}

	private static class GetAndPutBenchmark extends Benchmark<Cache<Long, Long>> {
		@Override
		public Cache<Long, Long> createCache() {
			return CacheBuilder.newBuilder().build();
		}

		@Override
		protected long getAndPut(long key) throws Exception {
			Long value = cache.getIfPresent(key);

			if (value == null) {
				value = getExpensiveObject(key);
				cache.put(key, value);
			}

			return value;
		}
	}

	private static class CallBenchmark extends Benchmark<Cache<Long, Long>> {
		@Override
		public Cache<Long, Long> createCache() {
			return CacheBuilder.newBuilder().build();
		}

		@Override
		protected long getAndPut(final long key) throws Exception {
			// On a miss, the cache calls the Callable and stores the value it returns.
			return cache.get(key, new Callable<Long>() {
				@Override
				public Long call() throws Exception {
					return getExpensiveObject(key);
				}
			});
		}
	}

	private static class LoadBenchmark extends Benchmark<LoadingCache<Long, Long>> {
		@Override
		public LoadingCache<Long, Long> createCache() {
			// The loader computes any missing value inside cache.get.
			return CacheBuilder.newBuilder().build(new CacheLoader<Long, Long>() {
				@Override
				public Long load(Long key) throws Exception {
					return getExpensiveObject(key);
				}
			});
		}

		@Override
		protected long getAndPut(long key) throws Exception {
			return cache.get(key);
		}
	}

	private static class CountLimitedBenchmark extends Benchmark<Cache<Long, Long>> {
		@Override
		public Cache<Long, Long> createCache() {
			// Uses the same getIfPresent/put pattern as GetAndPutBenchmark, so the two timings can
			// be compared directly.
			return new CountLimitedLRUCache<Long, Long>(1000, 1000000);
		}

		@Override
		protected long getAndPut(long key) throws Exception {
			Long value = cache.getIfPresent(key);

			if (value == null) {
				value = getExpensiveObject(key);
				cache.put(key, value);
			}

			return value;
		}
	}

	public static void main(String[] args) throws Exception {
		Benchmark[] benchamrks = new Benchmark[] {
				new CountLimitedBenchmark(),
				new GetAndPutBenchmark(),
				new CallBenchmark(),
				new LoadBenchmark(),
		};

		// The 1,000-key round runs every benchmark before the 100,000-key round begins.
		for (Benchmark benchmark : benchamrks) {
			benchmark.run(1000);
		}

		for (Benchmark benchmark : benchamrks) {
			benchmark.run(100000);
		}
	}
}
