package com.clarkparsia.stardog.profiler;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>An special type of <tt>ProfilingResults</tt> object that contains
 * average profiling results collected during one or more profiling executions.</p>
 * 
 * @see QueryTest
 * @see ProfilingResults
 */
public class AverageProfilingResults extends ProfilingResults {

	/**
	 * The total number of sample averaged.
	 */
	private final int mSampleSize;
	
	/**
	 * A private constructor of the object.
	 * 
	 * @param theTestName       the name of the test
	 * @param theConnectionURL  the connection URL used in the test
	 * @param theVersion        the version of Stardog used in the test
	 * @param theSampleSize     the size of the samples
	 * @param theQueryTests     the test results for each query averaged
	 */
	private AverageProfilingResults(String theTestName,
	                                String theConnectionURL,
	                                String theVersion,
	                                int theSampleSize,
	                                Iterable<? extends QueryTest> theQueryTests) {	
		
		super(theTestName, theConnectionURL, theVersion, theQueryTests);
		
		mSampleSize = theSampleSize;
	}
	
	/**
	 * <p>Return the sample size used in this average test results.</p>
	 * 
	 * @return the sample size used in this average test results
	 */
	public int getSampleSize() {
		return mSampleSize;
	}
	
	/**
	 * <p>Creates a new average profiling results object from a given
	 * list of profiling results.</p>
	 * 
	 * @param theResults  a list of profiling results
	 * @return            a new average profiling results object 
	 */
	public static AverageProfilingResults create(Iterator<ProfilingResults> theResults) {		
		// The linked map keeps queries in first-seen order. A null value means the query has
		// failed in every run so far, and the notNull filter drops those entries.
		Map<String,StatsQueryTest> aTests = Maps.newLinkedHashMap();
		int aSampleSize = 0;
		ProfilingResults aResults = null;
		while (theResults.hasNext()) {
			aResults = theResults.next();
			
			aSampleSize++;

			addToAverage(aResults, aTests);
		}
		
		// Name, URL and version are taken from the last results read, not from the first.
		return new AverageProfilingResults(aResults.getTestName(),
		                                   aResults.getConnectionURL(),
		                                   aResults.getVersion(),
		                                   aSampleSize,
		                                   Iterables.filter(aTests.values(), Predicates.<StatsQueryTest>notNull()));
	}
	
	/**
	 * <p>Aggregate the average results.</p>
	 * 
	 * @param theResults  the results of a test
	 * @param aTests      the tests to aggregate to
	 */
	private static void addToAverage(ProfilingResults theResults, Map<String,StatsQueryTest> aTests) {
		for (QueryTest aTest : theResults) {
			final String aQueryName = aTest.getName();
			
			// Locate the average test for the given query test
			StatsQueryTest aAvgTest = aTests.get(aQueryName);
			
			// If the test is a failure, then create
			// an entry with no average (failure)
			if (aTest.isFailure()) {
				// Make the entry a null to indicate that it fails
				if (aAvgTest == null) {
					// A null is put only when there is no entry yet. A later successful run
					// replaces it, and an existing average is never overwritten by a failure.
					aTests.put(aQueryName, null);
				}
			}
			// Create a statistical query test object if it doesn't exist
			else {
				
				if (aAvgTest == null) {
					aAvgTest = new StatsQueryTest(aQueryName);
					// The result count comes only from the first successful run of the query.
					aTests.put(aQueryName, aAvgTest);
					
					// Record the number of query results in order to compute
					// the time estimates
					aAvgTest.recordCount(aTest.getCount());
				}
				
				final int aExecNum = aTest.getExecutionNumber();
				
				final double aMinTime  = aTest.getMinTime();
				final double aMaxTime  = aTest.getMaxTime();
				final double aMeanTime = aTest.getMeanTime();
				
				// Remove the min/max outliers and then compute the average time
				aAvgTest.recordTime((long) aMinTime);
				aAvgTest.recordTime((long) aMaxTime);
				
				final double aAvgTime = (aMeanTime*aExecNum-aMinTime-aMaxTime) / (aExecNum-2);
								
				for (int i = 0, n = aExecNum-2; i < n; i++) {
					aAvgTest.recordTime((long)aAvgTime);
				}
			}
		}
	}
}
