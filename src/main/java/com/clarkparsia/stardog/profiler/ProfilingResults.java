package com.clarkparsia.stardog.profiler;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>An <tt>ProfilingResults</tt> object encapsulates the results of running
 * multiple queries tests from a run of the <tt>StardogProfiler</tt> class.</p>
 * 
 * @see QueryTest
 */
public class ProfilingResults implements Iterable<QueryTest> {

	/**
	 * The (query name to test) mapping for the results
	 */
	private final Map<String,QueryTest> mQueryMap = Maps.newLinkedHashMap();
	
	/**
	 * The name of the test
	 */
	private final String mTestName;
	
	/**
	 * Stardog version
	 */
	private final String mVersion;
	
	/**
	 * The connection URL used in the test
	 */
	private final String mConnectionURL;
	
	/**
	 * The test execution time
	 */
	private final long mTimestamp;
	
	/**
	 * <p>Creates a new <tt>ProfilingResults</tt> object with the current time
	 * as the test execution time.</p>
	 * 
	 * @param theTestName       the name associated with the test
	 * @param theConnectionURL  the connection URL used in the test
	 * @param theVersion        the Stardog version used in the test
	 * @param theQueryTests     the test results gathered
	 */
	public ProfilingResults(String theTestName,
	                        String theConnectionURL,
	                        String theVersion,
	                        Iterable<? extends QueryTest> theQueryTests) {
		// The timestamp is the construction time in milliseconds since the epoch.
		this(theTestName, theConnectionURL, theVersion, System.currentTimeMillis(), theQueryTests);
	}
	
	/**
	 * <p>Creates a new <tt>ProfilingResults</tt> object with the given
	 * test execution time.</p>
	 * 
	 * @param theTestName       the name associated with the test
	 * @param theConnectionURL  the connection URL used in the test
	 * @param theVersion        the Stardog version used in the test
	 * @param theTimestamp      the test execution time
	 * @param theQueryTests     the test results gathered
	 */	
	public ProfilingResults(String theTestName,
			                String theConnectionURL,
			                String theVersion,
			                long theTimestamp,
			                Iterable<? extends QueryTest> theQueryTests) {
		mTestName = theTestName;				
		mVersion = theVersion;
		mConnectionURL = theConnectionURL;
		mTimestamp = theTimestamp;		
		
		// Map the query tests to the (query name to test) mapping
		for (QueryTest aQueryTest : theQueryTests) {
			// Tests are keyed by name. A later test with the same name replaces the earlier one
			// but keeps the earlier one's position in iteration order.
			mQueryMap.put(aQueryTest.getName(), aQueryTest);
		}
	}
			
	/**
	 * <p>Return the name of the profiling test results being stored.</p>
	 * 
	 * @return the name of the test
	 */
	public String getTestName() {
		return mTestName;
	}
		
	/**
	 * <p>Return the version of Stardog used for all the tests in this profiling results object.</p>
	 * 
	 * @return the Stardog version
	 */
	public String getVersion() {
		return mVersion;
	}
	
	/**
	 * <p>Returns the connection URL used to execute all the tests in this profiling results object.</p>
	 * 
	 * @return the connection URL
	 */
	public String getConnectionURL() {
		return mConnectionURL;
	}

	/**
	 * <p>The time at which the tests were executed.</p>
	 * 
	 * @return the test execution time
	 */
	public long getTimestamp() {
		return mTimestamp;
	}
	
	/**
	 * <p>Retrieve the <tt>QueryTest</tt> matching the given query name or 
	 * <tt>null</tt> if it doesn't exist.</p>
	 * 
	 * @param theName  the name of the query
	 * @return         the query test or <tt>null</tt> if it doesn't exist
	 */
	public QueryTest getQueryTest(String theName) {
		// Returns null for an unknown name.
		return mQueryMap.get(theName);
	}

	@Override
	public Iterator<QueryTest> iterator() {
		// Iteration follows the order in which each name was first inserted. The iterator is
		// backed by the map, so remove() deletes the test from this object.
		return mQueryMap.values().iterator();
	}
	
	/**
	 * <p>Return the number of query tests in this profiling results object.</p>
	 * 
	 * @return the number of query tests in this profiling results object
	 */
	public int size() {
		// Counts distinct names, so it can be smaller than the number of tests passed in.
		return mQueryMap.size();
	}
}
