/*
 * Shared helpers for the profiler: printing results as nanosecond or percentage tables on standard
 * output, counting and listing failed tests, and loading query tests from files. readQueries
 * matches files by a wildcard, wraps each as a plain timing test or as a correctness test paired
 * with an expected-results file, and returns them sorted by name.
 */
package com.clarkparsia.stardog.profiler;

import com.clarkparsia.common.util.AlphaNumericComparator;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.profiler.io.ProfilingResultsPersister;
import com.clarkparsia.stardog.profiler.io.TablePersister;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class QueryProfilerUtils {
	
	private static final String RESULT_FILE_EXTENSION = ".srx";
	
	/**
	 * Both writers print to standard output and differ only in formatter, one for raw nanosecond
	 * timings and one for percentage changes.
	 */
	private static final ProfilingResultsPersister TIME_WRITER=new TablePersister(System.out, TablePersister.NANOSECOND_FORMATTER);
	private static final ProfilingResultsPersister PERCENTAGE_WRITER=new TablePersister(System.out, TablePersister.PERCENTAGE_FORMATTER);
	
	static void printTimeResults(ProfilingResults theResults) throws IOException{
		printResults(TIME_WRITER, theResults);
	}
	
	static void printPercentageResults(ProfilingResults theResults) throws IOException{
		printResults(PERCENTAGE_WRITER, theResults);
	}
	
	/**
	 * An IOException from the writer is printed and swallowed, so a printing problem never aborts
	 * the profiling run.
	 */
	static void printResults(ProfilingResultsPersister theWriter, ProfilingResults theResults){
		try {
			theWriter.persist(theResults);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** 
	 * Prints all failures
	 * 
	 * @param aResults
	 * @return true if the results contained at least one failure
	 */
	static boolean printFailures(Iterable<? extends QueryTest> aResults){
		return getFailureCount(aResults, true) > 0;
	}

	/** 
	 * Counts all failures
	 * 
	 * @param aResults
	 * @param thePrintFailures whether each failure should also be printed
	 * @return the number of failed tests in the results
	 */
	static int getFailureCount(Iterable<? extends QueryTest> aResults, boolean thePrintFailures) {
		// When printing is requested, every failed test is printed, not just the first.
		int aFailureCount = 0;
		for (QueryTest aTest : aResults) {
			if(aTest.isFailure()){
				if(thePrintFailures){
					System.out.println("* Test failed: " + aTest.getName() + " Message: " + aTest.getFailureMessage());
				}
				aFailureCount++;
			}
		}
		return aFailureCount;
	}

	static List<RunnableQueryTest> readQueries(Connection conn, String queryWildCard) throws Exception {
		return readQueries(conn, queryWildCard, null);
	}

	/**
	 * The wildcard must contain a slash; the part before the last slash is the directory and the
	 * rest the file pattern, e.g. "queries/q*.sparql" gives directory "queries" and pattern
	 * "q*.sparql".
	 */
	static List<RunnableQueryTest> readQueries(Connection conn, String queryWildCard, File resultsDir) throws Exception {
		//read the queries
		List<RunnableQueryTest> tests = Lists.newArrayList();
		File queryDir = new File(queryWildCard.substring(0, queryWildCard.lastIndexOf("/")));
		String filenameTemplate = queryWildCard.substring(queryWildCard.lastIndexOf("/") + 1);
		FileFilter queryFileFilter = new WildcardFileFilter(filenameTemplate);
	
		System.out.format("Reading query files, dir: %s, template: %s ", queryDir, filenameTemplate);
	
		if (queryDir.exists() && queryDir.isDirectory()) {
			for (File file : queryDir.listFiles(queryFileFilter)) {
				String queryStr = Files.toString(file, Charsets.UTF_8);
				// The test name is the file name without its extension, and it also names the
				// matching expected-results file.
				String fileName = FilenameUtils.removeExtension(file.getName());
				Query query = conn.query(queryStr, "http://www.query-base.example");
				
				//assumes there is a one-to-one mapping from srx file -> test
				if (resultsDir != null) {
					// Expected results are looked up as resultsDir/name.srx; the assert is only
					// checked when assertions are enabled.
					File resultFile = new File(resultsDir + "/" + fileName + RESULT_FILE_EXTENSION);
					assert resultFile.isFile();
					tests.add(new CorrectnessQueryTest(fileName, query, resultFile));					
				}
				else {
					tests.add(new RunnableQueryTest(fileName, query));
				}
			}
			System.out.println("done");
			// Sorting by name with an alphanumeric comparator gives a stable order independent of
			// the file system's listing order.
			Collections.sort(tests, new Comparator<QueryTest>(){
				@Override
				public int compare(QueryTest o1, QueryTest o2) {
					return AlphaNumericComparator.CASE_SENSITIVE.compare(o1.getName(), o2.getName());
				}
					
			});
		} else {
			// A missing or non-directory query path fails the whole load rather than returning an
			// empty list.
			throw new RuntimeException(queryDir + " is not a directory");
		}
	
		return tests;
	}	
}
