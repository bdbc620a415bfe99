/*
 * Writes one ProfilingResults as a text file in a per-test subdirectory of the root. The file
 * holds four key=value header lines, then a column header line, then one tab-separated line per
 * query, which is the layout SimpleFileLoader reads back.
 */
package com.clarkparsia.stardog.profiler.io;

import com.clarkparsia.common.base.Dates;
import com.clarkparsia.stardog.profiler.ProfilingResults;
import com.clarkparsia.stardog.profiler.QueryTest;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Locale;

public class SimpleFilePersister implements ProfilingResultsPersister {

    public static final String NAME_SEP = "-";
    /**
     * File extension, which FileBasedResultsRepository also uses to choose which files to read.
     */
    public static final String EXT = ".txt";

    private File mDir = null;

    public SimpleFilePersister(File theDir) {
        mDir = theDir;
    }

    @Override
    public void persist(ProfilingResults theResults) throws IOException {

	Date now = new Date(theResults.getTimestamp());
	// The name joins the test name, version, a date string and the epoch millis with dashes and
	// then adds the extension. Runs of the same test and version therefore differ by timestamp,
	// and an equal timestamp reuses the same name and overwrites the earlier file.
	String fileName = Joiner.on(NAME_SEP).join(theResults.getTestName(),theResults.getVersion(), Dates.date(now),now.getTime()) + EXT;

        // create dir if needed
        File dir = new File(mDir,theResults.getTestName());
        // If the directory cannot be created, opening the file below throws FileNotFoundException,
        // which is an IOException.
        dir.mkdirs();

        File file = new File(dir, fileName);

        PrintStream aStream = new PrintStream(new FileOutputStream(file));

        // write the header
	SimpleFileUtils.writeHeaderEntry(aStream, SimpleFileUtils.NAME, theResults.getTestName());
	SimpleFileUtils.writeHeaderEntry(aStream, SimpleFileUtils.URL, theResults.getConnectionURL());
	SimpleFileUtils.writeHeaderEntry(aStream, SimpleFileUtils.VERSION, theResults.getVersion());
	// The header order here must match the read order in SimpleFileLoader.load. The timestamp is
	// written as plain epoch millis so that Long.parseLong can read it back.
	SimpleFileUtils.writeHeaderEntry(aStream, SimpleFileUtils.TIMESTAMP, String.valueOf(theResults.getTimestamp()));


        // print column headers
	aStream.println("query" + IOConstants.FILE_COLUMN_SEPARATOR +
			"runs" + IOConstants.FILE_COLUMN_SEPARATOR + 
			"count" + IOConstants.FILE_COLUMN_SEPARATOR + 
			"failure" + IOConstants.FILE_COLUMN_SEPARATOR +
			"mean" + IOConstants.FILE_COLUMN_SEPARATOR + 
			"min" + IOConstants.FILE_COLUMN_SEPARATOR +
			"max");

        // print the queries
        for (QueryTest aTest : theResults) {
            // Locale.ROOT keeps '.' as the decimal mark so Double.parseDouble can read the values
            // back. Count is rounded to two decimals and times to three, so a mean of 1.23456 is
            // stored as 1.235; failure is written as true or false.
            aStream.format(Locale.ROOT, "%s" + IOConstants.FILE_COLUMN_SEPARATOR + 
        				  "%d" + IOConstants.FILE_COLUMN_SEPARATOR +
        				  "%1.2f" + IOConstants.FILE_COLUMN_SEPARATOR +
        				  "%s" + IOConstants.FILE_COLUMN_SEPARATOR +
        				  "%1.3f" + IOConstants.FILE_COLUMN_SEPARATOR +
        				  "%1.3f" + IOConstants.FILE_COLUMN_SEPARATOR +
        				  "%1.3f\n", 
		           aTest.getName(), aTest.getExecutionNumber(),aTest.getCount(),aTest.isFailure(),aTest.getMeanTime(), aTest.getMinTime(), aTest.getMaxTime());
        }
        aStream.flush();
        aStream.close();
    }
}
