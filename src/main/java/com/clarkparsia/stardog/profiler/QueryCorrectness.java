/*
 * Command-line correctness check. It takes a connection URL, a query wildcard and a results
 * directory, and connects with admin credentials. It loads the queries paired with their expected
 * result files and runs each one once as a non-warmup run. It prints the failures and a Correct
 * line, and exits with status 1 on a wrong argument count or any failure.
 */
package com.clarkparsia.stardog.profiler;

import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;

import java.io.File;
import java.util.List;

/**
 * <p>Runs the queries against a database and checks their results against
 * the expected result files.</p>
 */
public class QueryCorrectness {

	/*
	 * Checks that all the required parameters are available
	 * before the test is actually run.
	 */
    private static void beforeRun(String[] args) {
        // With any count other than three, the usage is printed and the process exits before
        // connecting.
        if (args.length != 3) {
            String aClsName = QueryCorrectness.class.getSimpleName();
            System.err.println("usage: " + aClsName + " connectionURL queryDir resultDir");
            System.err.println("See profiler/README.txt");
            System.exit(1);
        }
    }

    public static void main(String[] args) throws Exception {
        beforeRun(args);
        
        final String connectionURL   = args[0];
        final String queryWildCard   = args[1];
        final File resultsDir        = new File(args[2]);

        System.out.println("Stardog version: " + Stardog.VERSION);
        System.out.println("URL: " + connectionURL);
        
        Connection conn = ConnectionConfiguration.from(connectionURL)
                                                 .credentials("admin", "admin").connect(); 
        boolean aFailed;
        try {
			List<RunnableQueryTest> aTests = QueryProfilerUtils.readQueries(conn, queryWildCard, resultsDir);
			
			for (RunnableQueryTest aTest : aTests) {
				aTest.run(false);
			}
			
			aFailed = QueryProfilerUtils.printFailures(aTests);
			
			// "Correct" is printed as the negation of what printFailures returned.
			System.out.println("Correct: " + !aFailed);
        } finally {
            conn.close();
        }

        // The connection is already closed at this point, and success simply returns with status
        // 0.
        if (aFailed) {
            System.exit(1);
        }
    }
}
