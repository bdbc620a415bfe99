/*
 * Compares the planner's estimates with measured behaviour. main loads an RDF file into an
 * in-memory index and passes every query file in the query directory to evaluate. evaluate parses,
 * plans and optimizes the query and counts its join nodes. It reads the estimated cardinality and
 * cost from the optimized root, then runs the plan to get the real row count and the mean time.
 * warmup runs NUM_WARMUPS unmeasured executions before the NUM_TRIALS timed ones. Each Result is
 * written as one tab-separated line to cost_results.csv.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.common.io.Files2;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.StardogIndexLoader;
import com.clarkparsia.stardog.plan.BasePlanNodeVisitor;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.eval.ExecutablePlan;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.io.OutputSupplier;

import info.aduna.io.IOUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.openrdf.rio.RDFFormat;

public class CostEvaluator {

	/**
	 * Number of unmeasured executions warmup runs before any timing starts.
	 */
	public static final int NUM_WARMUPS = 10;
	/**
	 * Number of timed executions; their mean time in milliseconds becomes Result.actualCost.
	 */
	public static final int NUM_TRIALS = 50;

	/**
	 * One output row; toString emits the fields in the constructor's argument order: size, joins,
	 * expected cardinality, expected cost, actual cardinality, actual cost.
	 */
	public static class Result {
		final int joins;
		final long size;
		final double expectedCardinality;
		final double actualCardinality;
		final double expectedCost;
		final double actualCost;

		public Result(final long theSize, final int theJoins, 
				      final double theExpectedCardinality, final double theExpectedCost,
				      final double theActualCardinality, final double theActualCost) {
			size = theSize;
			joins = theJoins;
			expectedCardinality = theExpectedCardinality;
			expectedCost = theExpectedCost;
			actualCardinality = theActualCardinality;
			actualCost = theActualCost;
		}

		@Override
		public String toString() {
			return size + "\t" + joins + "\t" + expectedCardinality + "\t" + expectedCost + "\t" + actualCardinality + "\t" + actualCost;
		}
	}

	/**
	 * Estimates come from the optimized plan's root node. Actual cardinality comes from one
	 * untimed full run that counts rows. Actual cost is the mean of NUM_TRIALS runs, each timed
	 * from execute until the last row is read.
	 */
	public static Result evaluate(IndexConnection theIndex, final String theQuery) throws Exception {
		IndexReader aReader = theIndex.getReader();

		long size = aReader.size();
		
		// An AtomicInteger lets the anonymous visitor increment a counter held in a final local.
		final AtomicInteger joins = new AtomicInteger(0);

		Plan aPlan = TestUtil.getPlanGenerator().createPlan(aReader, new SPARQLParser().parseQuery(theQuery, "http://stardog.com/"));

		aPlan = OptimizationPipeline.optimize(aReader, aPlan);
		
		aPlan.getNode().accept(new BasePlanNodeVisitor() {
			@Override
			public void visit(JoinPlanNode theNode) {
				// The base visit runs before counting, so the total covers every JoinPlanNode the
				// base visitor reaches, not only the root.
				super.visit(theNode);

				joins.incrementAndGet();
			}
		});
		
		warmup(theIndex, aPlan);

		// Estimates are read after optimize, so they describe the plan that is actually executed.
		double aExpectedCard = aPlan.getNode().getCardinality();
		double aExpectedCost = aPlan.getNode().getCost();
		
		SummaryStatistics aStatistics = new SummaryStatistics();

		// This executable plan is created once and reused for the counting run and every timed
		// trial.
		ExecutablePlan aExec = TestUtil.getExecPlanFactory().create(aReader, null, null, aPlan, null, null);
		
		int results = 0;

		// An untimed run that only counts rows, giving actualCardinality; it is already warm from
		// warmup.
		TupleQueryResult aResult = aExec.execute();

		try {
			while (aResult.hasNext()) {
				results++;
				aResult.next();
			}
		}
		finally {
			aResult.close();
		}

		for(int i = 0; i < NUM_TRIALS; i++) {

			// Timing starts before execute, so per-run setup is included. e is taken before close
			// in the finally block, so close time is excluded.
			long s = System.currentTimeMillis();
			
			aResult = aExec.execute();
		
			try {
				while (aResult.hasNext()) {
				  BindingSet aSet = aResult.next();
				}

				long e = System.currentTimeMillis();

				aStatistics.addValue(e - s);
			}
			finally {
				aResult.close();
			}
		}


		// The int row count is widened to double for actualCardinality.
		return new Result(size, joins.get(), aExpectedCard, aExpectedCost, results, aStatistics.getMean());
	}

	/**
	 * Builds a fresh executable plan from a new reader on every round and drains all rows, so only
	 * full executions count as warm-up.
	 */
	private static void warmup(IndexConnection theIndex, final Plan theQuery) throws StardogException, QueryEvaluationException {
		for(int i = 0; i < NUM_WARMUPS; i++) {
			TupleQueryResult aResult = TestUtil.getExecPlanFactory().create(theIndex.getReader(), 
			                                                                null, 
			                                                                null, 
			                                                                theQuery, 
			                                                                null, 
			                                                                null).execute();
			
			try {
				while (aResult.hasNext()) {
					BindingSet aSet = aResult.next();
				}
			}
			finally {
				aResult.close();
			}	
		}	
	}

	public static void main(String[] theArgs) throws Exception {
		String[] data = {
			"test/data/eval/sp2b/sp2b_10k.n3"
		};

		String[] queries = {
			"test/data/eval/sp2b/queries"
		};

		// Matches names ending in sparql with no dot required; "q1.sparql" passes and so does
		// "qsparql".
		FileFilter aFileFilter = new FileFilter() {
			public boolean accept(File theFile) {
				return theFile.getName().endsWith("sparql");
			}
		};

		int index = 0;

		for(String aName : data) {
			// Each data file gets its own in-memory index, built from a bulk loader.
			IndexBulkLoader aLoader = TestUtil.getLoaderFactory().createMemIndexBulkLoader(IndexOptions.memory());

			File aFile = new File(aName);

			// The RDF format is chosen from the file name's extension, e.g. .n3 for the default
			// data file.
			StardogIndexLoader.load(aLoader, new FileInputStream(aFile), RDFFormat.forFileName(aFile.getName()));
	
			Index aIndex = aLoader.build();
			IndexConnection aConn = aIndex.openConnection();

			final FileOutputStream aOut = new FileOutputStream(new File("cost_results.csv"));

			OutputSupplier<FileOutputStream> aOutputSupplier = 
				new OutputSupplier<FileOutputStream>() {
					public FileOutputStream getOutput() throws IOException {
						return aOut;
					}
			};

			for(File aQuery : Files2.listFiles(new File(queries[index]), aFileFilter)) {
				Result aResult = evaluate(aConn, Files.toString(aQuery, Charsets.UTF_8));

				// Results are written in the order Files2.listFiles returns the query files, one
				// line each.
				IOUtil.writeBytes((aResult.toString() + "\n").getBytes(Charsets.UTF_8), aOut);
			}

			aOut.flush();
			aOut.close();

			aConn.close();
		}
	}

}
