/*
 * Small stand-in for the query mix of the Berlin SPARQL Benchmark (BSBM) test driver
 * (benchmark.testdriver), written from the callers in this project.
 */
package benchmark.testdriver;

import java.util.Arrays;

/**
 * <p>
 * The queries of a mix, the order they run in, and the measures of the recorded runs. Every array
 * is indexed by query number - 1; numbers the mix does not use have a null query. Times are in
 * seconds.
 * </p>
 */
public class QueryMix {
	private final Query[] mQueries;

	private final int[] mOrder;

	private final double[] mQmin;

	private final double[] mQmax;

	private final double[] mTotalTime;

	private final double[] mTotalResults;

	private final int[] mRunsPerQuery;

	private int mMixRuns;

	/**
	 * @param theQueries the queries by number - 1
	 * @param theOrder   the query numbers in the order a mix runs them
	 */
	QueryMix(final Query[] theQueries, final int[] theOrder) {
		mQueries = theQueries;
		mOrder = theOrder;
		mQmin = new double[theQueries.length];
		mQmax = new double[theQueries.length];
		mTotalTime = new double[theQueries.length];
		mTotalResults = new double[theQueries.length];
		mRunsPerQuery = new int[theQueries.length];
		Arrays.fill(mQmin, Double.MAX_VALUE);
	}

	int[] getOrder() {
		return mOrder;
	}

	/**
	 * Records one run of a query.
	 */
	synchronized void addQueryRun(final int theNumber, final double theTime, final long theResults) {
		final int i = theNumber - 1;
		mQmin[i] = Math.min(mQmin[i], theTime);
		mQmax[i] = Math.max(mQmax[i], theTime);
		mTotalTime[i] += theTime;
		mTotalResults[i] += theResults;
		mRunsPerQuery[i]++;
	}

	/**
	 * Records one run of the whole mix.
	 */
	synchronized void addMixRun() {
		mMixRuns++;
	}

	int getMixRuns() {
		return mMixRuns;
	}

	public Query[] getQueries() {
		return mQueries;
	}

	/**
	 * The shortest time of each query, 0 for a query never run.
	 */
	public double[] getQmin() {
		final double[] aMin = mQmin.clone();
		for (int i = 0; i < aMin.length; i++) {
			if (mRunsPerQuery[i] == 0) {
				aMin[i] = 0;
			}
		}
		return aMin;
	}

	public double[] getQmax() {
		return mQmax;
	}

	/**
	 * The average execution time of each query.
	 */
	public double[] getAqet() {
		final double[] aAvg = new double[mTotalTime.length];
		for (int i = 0; i < aAvg.length; i++) {
			aAvg[i] = mRunsPerQuery[i] == 0 ? 0 : mTotalTime[i] / mRunsPerQuery[i];
		}
		return aAvg;
	}

	/**
	 * The average number of results of each query.
	 */
	public double[] getAvgResults() {
		final double[] aAvg = new double[mTotalResults.length];
		for (int i = 0; i < aAvg.length; i++) {
			aAvg[i] = mRunsPerQuery[i] == 0 ? 0 : mTotalResults[i] / mRunsPerQuery[i];
		}
		return aAvg;
	}

	public int[] getRunsPerQuery() {
		return mRunsPerQuery;
	}
}
