/*
 * Accumulates per-test statistics across runs: execution times feed a summary of min, max and
 * mean, and result counts are checked for consistency between runs, marking the test as failed on
 * the first mismatch.
 */
package com.clarkparsia.stardog.profiler;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class StatsQueryTest extends AbstractQueryTest {
	private final SummaryStatistics stats;
	/**
	 * Minus one marks that no count has been recorded yet.
	 */
	private double count = -1;
	
	public StatsQueryTest(String name) {
		super(name, null);
		stats = new SummaryStatistics();
	}
	
	/**
	 * The first recorded count becomes the expected one; a later different count sets a failure,
	 * e.g. 10 then 12 gives "expected 10.0 but got 12.0".
	 */
	public void recordCount(double count) {
		if (this.count == -1) {
			this.count = count;
		}
		else if (this.count != count) {
			setFailure("Expected query result count: " + this.count + " but got: " + count);
		}
	}

	public void recordTime(long timeInNanoseconds) {
		stats.addValue(timeInNanoseconds);
	}

	/**
	 * The number of recorded times, so warmup runs not recorded are excluded.
	 */
	public int getExecutionNumber() {
		return (int) stats.getN();
	}

	public double getMinTime() {
		return stats.getMin();
	}

	public double getMaxTime() {
		return stats.getMax();
	}

	public double getMeanTime() {
		return stats.getMean();
	}

	public double getCount() {
		return count;
	}
}
