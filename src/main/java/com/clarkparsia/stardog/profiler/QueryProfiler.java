/*
 * Runs a configured suite of query tests and decides whether the run passes, reporting to standard
 * output. main loads a properties file (merging any "imports"), run creates the runner named in
 * it, runs the tests, and wraps their timings into ProfilingResults. checkResults compares these
 * against an average of earlier runs from a file-based repository, marking tests whose result
 * counts differ or whose mean-time change exceeds its constraint. The current run is then added to
 * the repository, and the process exits with status 1 if the run failed.
 */
package com.clarkparsia.stardog.profiler;

import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.profiler.io.FileBasedResultsRepository;
import com.clarkparsia.stardog.profiler.io.ProfilingResultsRepository;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class QueryProfiler {
	/**
	 * Number of earlier runs the repository is asked to average when building the historic
	 * baseline.
	 */
	private static final int AVERAGE_SAMPLE_SIZE = 5;
	
	private final EnhancedProperties config;
	/**
	 * Per-test percentage limits, built from the same configuration, that checkTimings uses to
	 * judge mean-time changes.
	 */
	private final ProfilingTimeConstraints mProfilingConstraints; 
	
	/**
	 * Exits with status 1 after printing usage unless exactly one argument, the config file path,
	 * is given.
	 */
	private static void beforeRun(String[] args){
		if(args.length!=1){
	    	String aClsName = QueryProfiler.class.getSimpleName();
	    	System.err.println("usage: " + aClsName + " configFile");
	    	System.err.println("See profiler/README.txt");
	    	System.exit(1);
	    }
	}

	public static void main(String[] args) throws Exception {
		beforeRun(args);
		EnhancedProperties config = loadRecursively(new File(args[0]));
		QueryProfiler s = new QueryProfiler(config);
		s.run();
	}

	/**
	 * Import paths are resolved against the directory of the importing file, and imports may
	 * themselves import.
	 */
	private static EnhancedProperties loadRecursively(File file) throws Exception {
		EnhancedProperties props = new EnhancedProperties(new FileInputStream(file));
		List<String> importList = props.getPropertyAsList("imports");
		if (importList == null || importList.isEmpty()) {
			return props;
		}
		EnhancedProperties result = new EnhancedProperties();
		// Imports are merged in list order, so a later import overrides an earlier one for the
		// same key.
		for (String importFile : importList) {
			result.putAll(loadRecursively(new File(file.getParent(), importFile)));
		}
		// The file's own properties go in last, so they override anything imported; e.g. if an
		// import sets repo=a and the file sets repo=b, the result has repo=b.
		result.putAll(props);
		return result;
	}

	public QueryProfiler(EnhancedProperties config) {
		this.config = config;
		mProfilingConstraints=new ProfilingTimeConstraints(config);
	}

	private void run() throws Exception {
		String testName = config.getProperty("name");
		// The url property must be present, as it is trimmed before use.
		String connectionURL = config.getProperty("url").trim();
		String repo = config.getProperty("repo");
		String runnerClass = config.getProperty("runner", DefaultQueryProfilerRunner.class.getName());

		System.out.println("Stardog version: " + Stardog.VERSION);
		System.out.println("Test: " + testName);
		System.out.println("URL: " + connectionURL);
		System.out.println("Runner: " + runnerClass);

		// The runner class must implement QueryProfilerRunner and have a public no-argument
		// constructor, otherwise reflection or the cast fails.
		QueryProfilerRunner runner = createRunner(runnerClass);
		List<QueryTest> tests = runner.runTests(config);
		
		ProfilingResults aResults = new ProfilingResults(testName, connectionURL, Stardog.VERSION, tests);
		ProfilingResultsRepository aRepo = new FileBasedResultsRepository(new File(repo));
		// The historic average is read here before the current run is added on the next line.
		boolean aFailed = checkResults(aResults, aRepo);
		aRepo.addResults(aResults);
		System.out.println("Current run: " + (aFailed ? "FAIL" : "SUCCESS"));
		if(aFailed){
			System.exit(1);
		}
	}

	private QueryProfilerRunner createRunner(String runnerClass) throws Exception {
		return (QueryProfilerRunner) Class.forName(runnerClass).newInstance();
	}

	private boolean checkResults(ProfilingResults theResults, ProfilingResultsRepository theRepo) throws IOException {
		boolean aFailed=false;
		
		// A null average means there are no earlier results for this test name, so only the
		// current run's own failures count.
		AverageProfilingResults aHistoricResults = theRepo.getAverageResults(theResults.getTestName(), AVERAGE_SAMPLE_SIZE);
		if(aHistoricResults == null){
			System.out.println("Current results:");
			QueryProfilerUtils.printTimeResults(theResults);
			aFailed = QueryProfilerUtils.printFailures(theResults);
		} else {
			// Builds the percentage comparison first, because checkTimings reads its mean-time
			// percentages and may add failures to both result sets before anything is printed.
			ProfilingResults aCompareResults=compareResults(theResults, aHistoricResults);
			checkTimings(theResults, aCompareResults, aHistoricResults.getSampleSize());
			System.out.format("Current results:%n");
			QueryProfilerUtils.printTimeResults(theResults);
			System.out.format("Average over last %d results:%n", aHistoricResults.getSampleSize());
			QueryProfilerUtils.printTimeResults(aHistoricResults);
			System.out.format("Comparison (time diff in %%: negative results mean improved query performance):%n");
			QueryProfilerUtils.printPercentageResults(aCompareResults);
			aFailed = QueryProfilerUtils.printFailures(aCompareResults);
		}
		int aFailureCount = QueryProfilerUtils.getFailureCount(theResults, false);
		// Integer division: with 10 tests the limit is 2, so 3 or more failed tests fail the run
		// even if the comparison passed.
		int aFailureLimit = theResults.size()/4;
		if(aFailureCount > aFailureLimit){
			aFailed = true;
			System.out.println("Too many tests failed in the current run");
			QueryProfilerUtils.printFailures(theResults);
		}
		
		return aFailed;
	}
	
	/** 
	 * Test the constraints
	 * 
	 * @param theCurrentResults 
	 * @param theComparisonResults
	 * @param theSampleSize 
	 */
	private void checkTimings(ProfilingResults theCurrentResults, ProfilingResults theComparisonResults, int theSampleSize){
		// Integer division: a sample size of 5 gives a limit of 2.
		int aFailureLimit = theSampleSize/2;
		for (QueryTest aCompareTest : theComparisonResults) {
			// Here getMeanTime is the percentage change of the mean produced by compareResults,
			// not a time.
			if(mProfilingConstraints.checkConstraint(aCompareTest)){
				//exceeded constraint
				String aFailureMsg=String.format("Failed time constraint, expected variance: %1.0f%% but got: %1.0f%%", 
														mProfilingConstraints.getConstraint(aCompareTest).getPercentageVariance(), aCompareTest.getMeanTime());
				QueryTest aCurrentTest=theCurrentResults.getQueryTest(aCompareTest.getName());
				aCurrentTest.setFailure(aFailureMsg);
				
				//check failure number and set the failure in the comparison results if appropriate
				//it's not appropriate, if the failure is anomalous
				int aFailureCount = theSampleSize - (aCompareTest.getExecutionNumber()/aCurrentTest.getExecutionNumber());
				System.out.format("Sample size=%d Failure limit=%d Exec number=%d %d Failure count=%d%n", 
										theSampleSize, aFailureLimit, aCompareTest.getExecutionNumber(), aCurrentTest.getExecutionNumber(), aFailureCount);
				if(aFailureCount >= aFailureLimit){
					aCompareTest.setFailure(aFailureMsg);
				}
			}
		}		
	}

	
	/**
	 * Produces one comparison entry per current test that also appears in the history; tests
	 * without history are skipped. Each entry keeps the historic execution number and the current
	 * count, and holds percentage changes of mean, min and max time.
	 */
	private ProfilingResults compareResults(ProfilingResults theCurrentResults, ProfilingResults theHistoricResults){
		List<QueryTest> aTestsCompared=Lists.newArrayList();
		for (QueryTest aCurrentTest : theCurrentResults) {
			QueryTest aTestToCompare = theHistoricResults.getQueryTest(aCurrentTest.getName());
			if(aTestToCompare==null){
				continue;
			}
			QueryTestBean aResult = new QueryTestBean(aCurrentTest.getName(), aTestToCompare.getExecutionNumber(), 
									aCurrentTest.getCount(), aCurrentTest.getFailureMessage(), 
									computePercentageChange(aCurrentTest.getMeanTime(), aTestToCompare.getMeanTime()),
									computePercentageChange(aCurrentTest.getMinTime(), aTestToCompare.getMinTime()), 
									computePercentageChange(aCurrentTest.getMaxTime(), aTestToCompare.getMaxTime()));
			boolean aQueryCountEquals = aCurrentTest.getCount() == aTestToCompare.getCount();
			// A differing result count marks both the comparison entry and the current test, so it
			// counts in both failure checks of checkResults.
			if(!aQueryCountEquals){
				String aFailureMsg = "Expected query result count: " + aTestToCompare.getCount() + " but got: " + aCurrentTest.getCount();
				aResult.setFailure(aFailureMsg);
				aCurrentTest.setFailure(aFailureMsg);
			}
			aTestsCompared.add(aResult);
		}
		
		return new ProfilingResults(theCurrentResults.getTestName(), theCurrentResults.getConnectionURL(), 
									 theCurrentResults.getVersion()+"-"+theHistoricResults.getVersion(), 
									 theCurrentResults.getTimestamp(), aTestsCompared);
	}
	
	/**
	 * Example: new 120, old 100 gives 100*(20)/100 = 20; a zero old value yields 0 instead of
	 * dividing by zero.
	 */
	private static double computePercentageChange(double newValue, double oldValue) {
		return oldValue == 0 ? 0 : (100d * (newValue - oldValue)) / oldValue;
	}
}
