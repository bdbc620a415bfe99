/*
 * Reads the connection URL, the warmup and repeat counts and the query wildcard from the
 * configuration. It connects with fixed admin credentials and loads the matching queries through
 * QueryProfilerUtils.readQueries. It then runs every query once per round for warmups plus repeats
 * rounds and returns the tests as an immutable list. The finally block closes the connection even
 * when loading or running throws.
 */
package com.clarkparsia.stardog.profiler;

import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * <p>The default implementation of the <tt>QueryProfilerRunner</tt> interface. It reads
 * the queries matching the configured wildcard and runs them against the configured connection.</p>
 * 
 * @see QueryProfilerRunner
 */
public class DefaultQueryProfilerRunner implements QueryProfilerRunner {
	@Override
	public List<QueryTest> runTests(EnhancedProperties p) throws Exception {		
		String connectionURL = p.getProperty("url");
		int iterations       = p.getPropertyAsInt("repeats");
		int warmups          = p.getPropertyAsInt("warmups");
		String queryWildCard = p.getProperty("queries");
		
        Connection conn = ConnectionConfiguration.from(connectionURL)
                                                 .credentials("admin", "admin").connect();

		List<RunnableQueryTest> tests;
		try {
			tests = QueryProfilerUtils.readQueries(conn, queryWildCard);
			
			runTests(tests, warmups, iterations);
		}
		finally {
			conn.close();
		}
		
		// This line is reached only when every round has finished, so the returned tests have been
		// through all runs.
		return ImmutableList.<QueryTest>copyOf(tests);
	}
	
	private void runTests(List<RunnableQueryTest> tests, int warmups, int iterations) throws Exception {
		Stopwatch timer = new Stopwatch();
		
		// Counting from -warmups gives warmup rounds negative numbers. For example, 2 warmups and
		// 3 repeats run rounds -2, -1, 0, 1 and 2, and only -2 and -1 are flagged as warmups.
		for (int i = -warmups; i < iterations; i++) {
			boolean warmup = i < 0;
			
			System.out.println("ITERATION: " + i);
			
			System.out.format("%7s %12s %16s %16s%n",
			                  "Query",
			                  "Count",
			                  "Time (ms)",
			                  "Mean (ms)");
			// Resetting before starting makes each printed total cover only the current round.
			timer.reset().start();
			
			for (RunnableQueryTest test : tests) {
				test.run(warmup);
			}
			
			timer.stop();
			
			System.out.println("ITERATION: " + i + " Total Time: " + DurationFormat.LONG.format(timer.elapsedMillis()) + "\n");
		}		
	}
}
