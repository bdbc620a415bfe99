/*
 * Benchmarks SPARQL queries against a database given by a connection URL. main prepares one
 * QueryTest per query file, runs every test for the warmup rounds and then for the measured
 * rounds, and prints per-query statistics. Each QueryTest records the row count from its first run
 * and fails if a later run returns a different count. Only non-warmup runs feed its timing
 * statistics. All progress and results go to stderr.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.api.Query;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.EmptyIteration;
import info.aduna.iteration.SingletonIteration;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Utility class for computing timings for a stardog connection.
 * <p/>
 * Each query is timed from execution until all results have been retrieved and the result has been closed.
 */
public class QueryBenchmark {
    private static final String TAB = "\t";

    public static void main(final String[] theArgs) throws Exception {
	    StardogDBMS.startEmbeddedServer();
        if (theArgs.length < 4) {
            String aClsName = QueryBenchmark.class.getSimpleName();
            System.err.println("usage: " + aClsName + " warmups repeats connectionURL queryFile*");
            System.err.println("examples:");
            System.err.println("\t" + aClsName + " 5 10 snarl://local/lubm1m test/data/eval/lubm/queries/*.sparql 2> progress.out 1> results.out");
            System.err.println("\t" + aClsName + " 10 50 http://localhost:8080/lubm1m test/data/eval/lubm/queries/query?.sparql &> all.out");
            System.exit(1);
        }

        // A non-numeric warmups or repeats argument makes parseInt throw NumberFormatException.
        int warmups = Integer.parseInt(theArgs[0]);
        int iterations = Integer.parseInt(theArgs[1]);
        String connectionURL = theArgs[2];

        // Zero or negative warmups are rejected before any connection is made.
        if (warmups < 1) {
            throw new RuntimeException("At least 1 warmup required: " + warmups);
        }

        // write Stardog version to stderr
        System.err.println("Stardog version: " + Stardog.VERSION);

        // read database
        long time = System.currentTimeMillis();
        Connection conn = ConnectionConfiguration.at(connectionURL);
        try {
            time = System.currentTimeMillis() - time;
            System.err.println("Connected to " + connectionURL + " in " + DurationFormat.LONG.format(time));

            // The readable size string is reused as the Size column of every result row.
            String aSize = Numbers.readable(conn.size());
            System.err.format("Number of triples: %s (%,d)%n", aSize, conn.size());

            // build the test
            System.err.print("Reading query files ...");
            time = System.currentTimeMillis();

            List<QueryTest> tests = Lists.newArrayList();

            for (int i = 3; i < theArgs.length; i++) {
                if (theArgs[i].contains("*")) {
                    int lastSlash = theArgs[i].lastIndexOf('/');
                    String aPath = lastSlash == -1 ? "." : theArgs[i].substring(0, lastSlash);
                    FileFilter aFilter = new WildcardFileFilter(theArgs[i].substring(lastSlash + 1));

                    // listFiles returns null when the path is not a directory or cannot be read.
                    File[] aFiles = new File(aPath).listFiles(aFilter);
                    if (aFiles == null) {
                        throw new RuntimeException("Not a readable directory: " + aPath);
                    }

                    for (int j = 0; j < aFiles.length; j++) {
                        String queryStr = Files.toString(aFiles[j], Charsets.UTF_8);
                        String fileName = FilenameUtils.removeExtension(aFiles[j].getName());

                        // Queries are prepared once here and reused in every round. The test name
                        // is the file name without its extension, so "query1.sparql" becomes
                        // "query1".
                        tests.add(new QueryTest(fileName, conn.query(queryStr, "http://www.querybase.example")));
                    }
                }
                else {
                    File file = new File(theArgs[i]);

                    String queryStr = Files.toString(file, Charsets.UTF_8);
                    String fileName = FilenameUtils.removeExtension(file.getName());

                    tests.add(new QueryTest(fileName, conn.query(queryStr, "http://www.querybase.example")));
                }
            }

            time = System.currentTimeMillis() - time;
            System.err.println("done in " + DurationFormat.LONG.format(time) + "\n");


            boolean warmup = true;

            // The first element gives the number of warmup rounds and the second the measured
            // rounds. warmup turns false after the first element.
            for (int n : new int[]{warmups, iterations}) {

                String title = warmup ? "WARMUP" : "ITERATION";

                for (int i = 0; i < n; i++) {
                    System.err.println(title + ": " + i);
                    System.err.format("Query\tCount\tTime\tAverage%n");

                    time = System.currentTimeMillis();

                    // Each round runs every test in file order, so a count mismatch in any round
                    // aborts the whole run.
                    for (QueryTest test : tests) {
                        test.run(warmup);
                    }

                    time = System.currentTimeMillis() - time;

                    System.err.println(title + ": " + i + " Time: " + DurationFormat.LONG.format(time) + "\n");
                }

                warmup = false;
            }

            String aKB = FilenameUtils.getBaseName(connectionURL);

            resultsToFile(aKB, aSize, tests);
        }
        finally {
            conn.close();
        }
    }

    /**
     * Prints one tab-separated row per query to stderr. The median column is the midpoint of min
     * and max: min 10 and max 30 give 20.
     */
    private static void resultsToFile(final String theDatabase, final String theSize, final List<QueryTest> theResults) throws Exception {
        System.err.println("Version\tDataset\tSize\tquery\tcount\tmean\tmedian\tstd\tmin\tmax");

        for (QueryTest aResult : theResults) {
            double median = ((aResult.stats.getMax() - aResult.stats.getMin()) / 2.0) + aResult.stats.getMin();

            System.err.format("%s\t%s\t%s\t%s\t%d\t%3.1f\t%3.2f\t%2.3f\t%3.2f\t%3.2f%n", Stardog.VERSION, theDatabase, theSize, aResult.name, aResult.expectedCount, aResult.stats.getMean(), median, aResult.stats.getStandardDeviation(), aResult.stats.getMin(), aResult.stats.getMax());
        }
    }

    /**
     * Holds a prepared query, the row count from its first run, and the times of its non-warmup
     * runs.
     */
    private static class QueryTest {
        String name;
        Query query;
        long expectedCount;
        SummaryStatistics stats;

        QueryTest(final String theName, final Query theQuery) {
            this.name = theName;
            this.query = theQuery;
            // -1 means no run has happened yet; the first run stores its count here.
            this.expectedCount = -1;
            this.stats = new SummaryStatistics();
        }

        /**
         * Timing covers execute, reading every row, and close. During warmup stats stay empty, so
         * the printed average is NaN until the first measured run.
         */
        void run(final boolean theWarmup) throws Exception {
            System.err.print(name);

            // start timing
            long startTime = System.currentTimeMillis();

            // retrieve all results and close
            long actualCount = 0;

            CloseableIteration<?, ?> result = execute(query);

            while (result.hasNext()) {
                actualCount++;
                result.next();
            }

            result.close();

            long elapsedTime = System.currentTimeMillis() - startTime;

            // verify result count
            if (expectedCount == -1) {
                expectedCount = actualCount;
            }
            else if (expectedCount != actualCount) {
                throw new RuntimeException("Query results do not match: " + expectedCount + " != " + actualCount);
            }

            // finish timing
            if (!theWarmup) {
                stats.addValue(elapsedTime);
            }

            System.err.format("\t%5d\t%4d\t%7.2f%n", actualCount, elapsedTime, stats.getMean());
        }

        /**
         * SELECT and graph results are returned as iterations. Every other query is run as ASK:
         * true gives one element and false gives none, so the row count is 1 or 0.
         */
        CloseableIteration<?, ?> execute(final Query theQuery) throws Exception {
            if (theQuery.isSelect()) {
                return (CloseableIteration<?, ?>) theQuery.executeSelect();
            }
            else if (theQuery.isGraph()) {
                return (CloseableIteration<?, ?>) theQuery.executeGraph();
            }
            else if (theQuery.executeAsk()) {
                return new SingletonIteration<Boolean, RuntimeException>(true);
            }
            else {
                return new EmptyIteration<Object, RuntimeException>();
            }
        }
    }
}
