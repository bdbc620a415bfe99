/*
 * Benchmarks SPARQL queries against a Stardog index read from disk and writes their timing
 * statistics to a tab-separated file. main opens the index and loads every .sparql file from a
 * folder. It passes each selected query to time, which prints the base, optimized and executable
 * plans, runs the query through untimed passes and then NUM timed passes. The resulting Result
 * records are collected in a list and handed to resultsToFile, which writes one row per query.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.impl.UncloseableIndexReader;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.eval.operator.StringRenderer;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;
import com.clarkparsia.stardog.query.DefaultQueryFactory;
import com.clarkparsia.stardog.query.IndexQuery;
import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.openrdf.query.QueryResult;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;

public class SP2BRunner {
	private static final String version = "stardog" + Stardog.VERSION.replace(".", "");
	
	private static final String TAB = "	";			
	
	/**
	 * Number of timed executions per query, read by time on each call; it is public and non-final,
	 * so it can be changed before a run. With the default of 20, each Result holds 20 samples.
	 */
	public static long NUM = 20;

	/**
	 * Returns a Result with only stats and count filled in; the caller sets name and size. Plans
	 * are built and printed to stderr before any timing starts.
	 */
	public static Result time(IndexReader theReader, String theQueryStr) throws Exception {
		SummaryStatistics stats = new SummaryStatistics();

		ParsedQuery aQuery = new SPARQLParser().parseQuery(theQueryStr, "http://base.example");

		final Plan aPlan = TestUtil.getPlanGenerator().createPlan(theReader, aQuery);
		
		System.err.println("Base plan:\n" + aPlan);
		
		final Plan optimized = OptimizationPipeline.optimize(theReader, aPlan);
		
		System.err.println("Optimized plan:\n" + PlanUtil.toExplainString(optimized));
		
		TestUtil.getExecPlanFactory().create(theReader, null, null, optimized, null, null);

		System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(theReader, null, null, optimized)));

		IndexQuery q = new DefaultQueryFactory(TestUtil.getPlanGenerator(), TestUtil.getExecPlanFactory(), new UncloseableIndexReader(theReader)).createQuery(aQuery);
		
		QueryResult r;		

		// The first pass is timed on its own and printed, but its time is not added to the
		// statistics.
		System.err.println("starting init warmup");
		long ss = System.currentTimeMillis();
		r = execute(q);
		while (r.hasNext()) {
			r.next();
		}
		r.close();
		System.err.println("init warmup: " + (System.currentTimeMillis() - ss));
		
		// Four more untimed passes follow. Only the first of them counts rows, and that number
		// becomes the Result count; the other three only drain the result.
		long results = 0;
		r = execute(q);
		while (r.hasNext()) {
			results++;
			r.next();
		}
		r.close();
		r = execute(q);
		while (r.hasNext()) {
			r.next();
		}
		r.close();
		r = execute(q);
		while (r.hasNext()) {
			r.next();
		}
		r.close();
		r = execute(q);
		while (r.hasNext()) {
			r.next();
		}
		r.close();
		System.err.println("Num results: " + results);

		long total = 0;
		for (int i = 0; i < NUM; i++) {
			System.err.println("loop: " + i);
			// Each sample covers execute plus draining every row, in wall-clock milliseconds.
			// close runs after the end time is read, so it is outside the sample. For example, 20
			// loops of 15 ms each add 20 values of 15 and print a total of 300.
			long s = System.currentTimeMillis();
			r = execute(q);
			while (r.hasNext()) {
				r.next();
			}
			
			long e = System.currentTimeMillis();

			stats.addValue(e - s);
			total += (e - s);
			r.close();
		}
		System.err.println("total: " + total);

		Result aResult = new Result();
		aResult.stats = stats;
		aResult.count = results;
		
		return aResult;
		
	}	
	
	/**
	 * Dispatches on the query form: ASK, graph or SELECT. Each result is cast through the raw
	 * QueryResult type so that one loop can drain any form. A query of any other form raises
	 * StardogException.
	 */
	private static <T> QueryResult<T> execute(final IndexQuery theQuery) throws StardogException {
		if (theQuery.isAsk()) {
			return (QueryResult) theQuery.executeAsk();
		}
		else if (theQuery.isGraph()) {
			return (QueryResult) theQuery.executeGraph();
		}
		else if (theQuery.isSelect()) {
			return (QueryResult) theQuery.executeSelect();
		}
		else {
			throw new StardogException();
		}
	}
	
	/**
	 * Keys are full file names including the .sparql suffix, and values are the file contents read
	 * as UTF-8. Only the folder itself is scanned, not subfolders. The HashMap gives main no fixed
	 * order over the queries.
	 */
	private static Map<String, String> getQueries(File theFolder) throws IOException {
		Map<String, String> aQueries = Maps.newHashMap();
		
		for (File f : theFolder.listFiles()) {
			if (f.getName().endsWith(".sparql")) {
				aQueries.put(f.getName(), Files.toString(f, Charsets.UTF_8));
			}
		}
		
		// A folder without any .sparql file fails fast instead of producing an empty result file.
		if (aQueries.isEmpty()) {
			throw new RuntimeException("There are no queries in folder " + theFolder);
		}
		
		return aQueries;
	}
	
	/**
	 * Builds a header row of nine tab-separated columns, then one row per Result in list order.
	 * The first column repeats theName on every row. Files.write replaces any existing file at
	 * that path.
	 */
	private static void resultsToFile(String theName, String theFile, List<Result> theResults) throws Exception {
		StringBuffer aBuffer = new StringBuffer();
		
		// write out values
		aBuffer.append("Name").append(TAB) // 1
               .append("numtriples").append(TAB) //2
               .append("query").append(TAB) //3
               .append("count").append(TAB) //4
               .append("mean").append(TAB) //5
               .append("median").append(TAB) //6
               .append("std").append(TAB) //7
               .append("min").append(TAB) //8
               .append("max").append("\n"); //9
		
		for (Result aResult : theResults) {
			aBuffer.append(theName).append(TAB) // 1
			       .append(aResult.size).append(TAB) //2
			       .append(aResult.name).append(TAB) //3
			       .append(aResult.count).append(TAB); //4
				   				   
			double median = ((aResult.stats.getMax() - aResult.stats.getMin()) / 2) + aResult.stats.getMin();
			
			aBuffer.append(aResult.stats.getMean()).append(TAB) //5
				       .append(median).append(TAB) //6
				       .append(aResult.stats.getStandardDeviation()).append(TAB) //7
					   .append(aResult.stats.getMin()).append(TAB)//8
					   .append(aResult.stats.getMax()); //9

				aBuffer.append("\n");
		}
		
		Files.write(aBuffer.toString(), new File(theFile), Charsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		// This label is only written into the file name and the numtriples column; it is not
		// measured from the loaded data.
		String aSize = "5M";
		String aQueries = args.length > 0 ? args[0] : "/Users/someuser/work/data/stardog/sp2b/queries/";
		String aResultFile = "";

		// With a version string of "1.2.3", the dots are removed, so aName becomes "sd123d" and
		// the result file becomes "sd123d_sp2b_5M.txt".
		String aName = "sd" + Stardog.VERSION.replace(".", "") + "d";
		
		aResultFile = aName + "_sp2b_" + aSize + ".txt";
		
		// args[0] optionally names the query folder and args[1] the index directory; each falls
		// back to a built-in path.
		Index aIndex = TestUtil.getIndexIO().read(new File(args.length > 1 ? args[1] : "/stardog/sp2b5m"));
		
		IndexConnection aConn = aIndex.openConnection();

		System.err.println("Data loaded, now executing queries");
		List<Result> results = new ArrayList<Result>();

		Map<String, String> q = getQueries(new File(aQueries));
		
		for (String aQueryName : q.keySet()) {
			System.err.println("Executing: " + aQueryName);
			
			// Only queries whose file name contains "12b" are timed. The rest are still printed as
			// "Executing" and then skipped.
			if (aQueryName.indexOf("12b") == -1) {
				continue;
			}

			String aQuery = q.get(aQueryName);
			
			Result aResult = time(aConn.getReader(),
			                      aQuery);
			
			aResult.size = aSize;
			// Takes the file name up to its first dot and upper-cases it, so "q12b.sparql" becomes
			// "Q12B". Every key ends in .sparql, so a dot is always found.
			aResult.name = aQueryName.substring(0, aQueryName.indexOf(".")).toUpperCase();

			results.add(aResult);
		}
		
		System.err.println("results to file: " + aResultFile);

		resultsToFile(aName, aResultFile, results);
	}
	
	/**
	 * Holds one query's outcome. time sets stats and count, and main sets name and size. toString
	 * shows only the statistics.
	 */
	public static class Result {
		SummaryStatistics stats;
		
		String name;
		
		String size;
		
		long count;
		
		@Override
		public String toString() {
			return stats.toString();
		}
	}
}
