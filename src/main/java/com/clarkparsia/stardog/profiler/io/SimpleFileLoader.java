/*
 * Reads one result file written by SimpleFilePersister back into a ProfilingResults. Four
 * key=value header lines are read in a fixed order, the column header line is skipped, and each
 * remaining tab-separated line becomes one QueryTest. A row that fails to parse surfaces as an
 * IOException, and the repository then skips that file.
 */
package com.clarkparsia.stardog.profiler.io;

import com.clarkparsia.stardog.profiler.ProfilingResults;
import com.clarkparsia.stardog.profiler.QueryTest;
import com.clarkparsia.stardog.profiler.QueryTestBean;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

public class SimpleFileLoader implements ProfilingResultsLoader {

    private final File mFile;

    public SimpleFileLoader(File theFile) {
	mFile = theFile;
    }

    @Override
    public ProfilingResults load() throws IOException {

	BufferedReader aReader = new BufferedReader(new FileReader(mFile));
	try {

	    // The keys must appear in the same order the persister writes them; a missing, reordered
	    // or misnamed entry raises IOException.
	    String aTestName = SimpleFileUtils.readHeaderEntry(aReader, SimpleFileUtils.NAME);
	    String aConnectionURL = SimpleFileUtils.readHeaderEntry(aReader, SimpleFileUtils.URL);
	    String aVersion = SimpleFileUtils.readHeaderEntry(aReader, SimpleFileUtils.VERSION);
	    long aTimestamp = Long.parseLong(SimpleFileUtils.readHeaderEntry(aReader, SimpleFileUtils.TIMESTAMP));

	    String aLine = null;
	    int aLineCnt = 0;
	    List<QueryTest> aQTests = Lists.newArrayList();
	    while ((aLine = aReader.readLine()) != null) {

		// first line should be header
		if (aLineCnt < 1) {
		    aLineCnt++;
		    continue;
		}

		// Each data line becomes one QueryTest, kept in file order.
		QueryTest aTest = loadQueryResults(aLine);
		aQTests.add(aTest);
		aLineCnt++;
	    }

	    return new ProfilingResults(aTestName, aConnectionURL,aVersion, aTimestamp, aQTests);
	}
	finally {
	    // The reader is closed even when a header or a row fails to parse.
	    aReader.close();
	}
    }

    /**
     * Parses one row in the column order query, runs, count, failure, mean, min, max, and wraps
     * any parsing exception in an IOException. Missing trailing time columns default to -1: the
     * row query1, 5, 12.00, false, 0.250 gives a min and max of -1.
     */
    private QueryTest loadQueryResults(String theLine) throws IOException {

	StringTokenizer aTok = new StringTokenizer(theLine, IOConstants.FILE_COLUMN_SEPARATOR);

	try {
	    String aName = aTok.hasMoreTokens() ? aTok.nextToken() : null;
	    int aExecNumber = aTok.hasMoreTokens() ? Integer.parseInt(aTok.nextToken()) : -1;
	    double aCount = aTok.hasMoreTokens() ? Double.parseDouble(aTok.nextToken()) : -1;
	    boolean aFailure = aTok.hasMoreTokens() ? Boolean.parseBoolean(aTok.nextToken()) :null;
	    double aMeanTime = aTok.hasMoreTokens() ? Double.parseDouble(aTok.nextToken()) : -1;
	    double aMinTime = aTok.hasMoreTokens() ? Double.parseDouble(aTok.nextToken()) : -1;
	    double aMaxTime = aTok.hasMoreTokens() ? Double.parseDouble(aTok.nextToken()) : -1;
	    
	    // The file stores only the failure flag, so a failed query comes back with the placeholder
	    // message N/A and a passing query with null.
	    String aFailureMessage = aFailure ? "N/A": null;
	    
	    return new QueryTestBean(aName, aExecNumber, aCount,aFailureMessage, aMeanTime, aMinTime, aMaxTime);
	}
	catch (Throwable e) {
	    throw new IOException(e);
	}
    }
}
