/*
 * Times one execution of a query per call, counting its results and, for non-warmup runs,
 * recording the count and elapsed nanoseconds into the inherited statistics. Each call prints a
 * row with the name, result count, this run's time and the running mean, both in milliseconds.
 */
package com.clarkparsia.stardog.profiler;

import com.clarkparsia.stardog.api.Query;
import com.google.common.base.Stopwatch;

import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.EmptyIteration;
import info.aduna.iteration.SingletonIteration;

import java.util.concurrent.TimeUnit;

public class RunnableQueryTest extends StatsQueryTest implements QueryTest {
	private final Query query;
	private Stopwatch timer = new Stopwatch();

	protected RunnableQueryTest(String name, Query query) {
		super(name);
		this.query = query;
	}

	/**
	 * Warmup runs are timed and printed but not recorded, so they affect neither the mean nor the
	 * count check.
	 */
	void run(boolean warmup) throws Exception {
		System.out.format("%7s ", getName());
		timer.reset().start();
		int count = executeAndCount();
		long elapsedTime = timer.stop().elapsedTime(TimeUnit.NANOSECONDS);
		if (!warmup) {
			recordCount(count);
			recordTime(elapsedTime);
		}
		// Nanoseconds are divided by 1e6 to print milliseconds.
		System.out.format("%12d %16.3f %16.3f%n", count, elapsedTime / 1e6, getMeanTime() / 1e6);
	}

	/**
	 * Drains every result so the whole query is inside the timed interval, then closes the
	 * iteration.
	 */
	protected int executeAndCount() throws Exception {
		CloseableIteration<?, ?> result = execute();
		int count = 0;
		while (result.hasNext()) {
			count++;
			result.next();
		}
		result.close();
		return count;
	}

	protected CloseableIteration<?, ?> execute() throws Exception {
		if (query.isSelect()) {
			return query.executeSelect();
		} else if (query.isGraph()) {
			return query.executeGraph();
		} else if (query.isAsk()) {
			Boolean r = query.executeAsk();
			// An ASK query yields one element, so its count is always 1; other query forms get an
			// empty iteration and a count of 0.
			return new SingletonIteration<Boolean, Exception>(r);
		} else {
			return new EmptyIteration<Object, Exception>();
		}
	}
}
