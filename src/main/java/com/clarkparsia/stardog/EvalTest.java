/*
 * Loads an RDF file into an in-memory index, runs one SPARQL query through the index's query
 * pipeline, and prints each stage: the parsed algebra, the generated plan, the optimized plan and
 * the operator tree of the executable plan. Every run method follows the same order: parse, load,
 * open a connection, take its reader, create the plan, optimize it, hand it to the shared static
 * factory, execute, and close the connection in a finally block. The timing methods repeat
 * execution after warm-up passes and report total, average, minimum and maximum milliseconds.
 * tupleTest and graphTest instead load the same file into a Sesame in-memory repository and
 * compare that engine's answers with the index's. main disables strict parsing and then drives
 * tupleTest with a fixed data file and query, and all output goes to standard error.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.openrdf.ExtRepository;
import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.openrdf.OpenRdfUtil;
import com.clarkparsia.openrdf.SesameQuery;
import com.clarkparsia.openrdf.query.SesameQueryUtils;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.StardogIndexLoader;
import com.clarkparsia.stardog.index.impl.UncloseableIndexReader;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.eval.ExecutablePlan;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.plan.eval.operator.StringRenderer;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;
import com.clarkparsia.stardog.rdf.impl.QuadStatementIteration;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Strings;

import info.aduna.iteration.Iterations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.util.ModelUtil;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.QueryResultUtil;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.MutableTupleQueryResult;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * Keeps no instance state: every method is static and builds its own index, connection and plan,
 * sharing only the factory below.
 */
public class EvalTest {
	/**
	 * Created once at class initialization and shared by every run method; each create call turns
	 * an optimized plan, together with the reader it was planned against, into an executable plan.
	 */
	private static ExecutablePlanFactory factory = TestUtil.getExecPlanFactory();

	public static void main(String[] args) throws Exception {
		// Changed before any data or query is read, so the load and parse inside tupleTest already
		// see the new value.
		StardogConfiguration.get().STRICT_PARSING = false;

		// A null context goes to both the index loader and the Sesame loader; the base is only put
		// to use on the Sesame side, for loading and for the query.
		Resource aContext = null;
		String aBase = null;
		// The format must match the data file, since the same value is handed to both loaders.
		RDFFormat aFormat = RDFFormat.TURTLE;
		// A relative path, resolved against the working directory when the file is opened, so the
		// program must be started where this path exists or the load throws FileNotFoundException.
		String aData = "test/data/data-r2/algebra/data-2.ttl";
		// ?v is bound by the outer triple pattern, but the FILTER sits inside an OPTIONAL that is
		// nested in its own braces, so the answer depends on how that inner group sees ?v;
		// tupleTest prints both engines' rows and their comparison.
		String aQueryStr = "PREFIX :    <http://example/>\n" +
						   "\n" +
						   "SELECT *\n" +
						   "{ \n" +
						   "    :x :p ?v . \n" +
						   "    { :x :q ?w \n" +
						   "      OPTIONAL {  :x :p ?v2 FILTER(?v = 1) }\n" +
						   "    }\n" +
						   "}\n";

		// Any parse, load or evaluation error escapes main as the declared Exception.
		tupleTest(aFormat, aData, aQueryStr, aContext, aBase);
		System.err.println();
	}
	/**
	 * Accepts a query of any form, since the parse result is kept as a plain ParsedQuery; it runs
	 * three untimed executions and then one timed execution whose rows are printed.
	 */
	private static void askTest(RDFFormat theFormat, String theData, String theQueryStr, Resource theContext, String theBase) throws Exception {
		// Relative IRIs in the query resolve against this fixed base, not against theBase, which
		// is only passed on to load.
		ParsedQuery aQuery = new SPARQLParser().parseQuery(theQueryStr, "http://www.base.example");
		
		// Parsing comes first, so a syntax error fails before the data file is opened.
		Index aIndex = load(theData, theFormat, theContext, theBase);
		// From here on the connection has to be closed, which the finally block does whether the
		// steps below return or throw.
		IndexConnection aConn = aIndex.openConnection();

		try {
			// One reader serves plan generation, optimization, translation and execution, so all
			// of them see the same index contents.
			IndexReader aReader = aConn.getReader();
			
			System.err.println("Algebra:\n" + aQuery);

			Plan aPlan = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);

			System.err.println("Base plan:\n" + aPlan);

			// The optimizer returns a plan that replaces aPlan; the executable plan and the
			// printed operator tree are both built from the optimized version.
			aPlan = OptimizationPipeline.optimize(aReader, aPlan);

			System.err.println("Optimized plan:\n" + aPlan);

			// Built once and executed several times below; each execute call returns a new result
			// from the same plan.
			ExecutablePlan aExecutablePlan = factory.create(aReader, null, null, aPlan, null, null);
			
			// A second, separate translation of the same plan made only for printing; its output
			// does not feed aExecutablePlan.
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null, null, aPlan)));

			//warm up runs
			aExecutablePlan.execute();
			// The warm-up results are discarded without being iterated.
			aExecutablePlan.execute();
			aExecutablePlan.execute();

			System.err.println("=== Stardog Results");

			// The start time is handed to print, which takes the end time only after it has
			// drained and printed every row, so the reported figure includes console output.
			long s = System.currentTimeMillis();

			// Only this fourth execution's rows are timed and printed.
			TupleQueryResult aResult = aExecutablePlan.execute();

			print(s, aResult);
		}
		finally {
			// Runs on success and on failure alike.
			IndexUtils.closeQuietly(aConn);
		}
	}
	
	/**
	 * Builds a fresh in-memory index on every call, so no two runs share one; with theData null no
	 * statements are added and the empty loader is built as is.
	 */
	private static Index load(String theData, RDFFormat theFormat, Resource theContext, String theBase) throws IOException, RDFParseException, IndexException {
		IndexBulkLoader aLoader = TestUtil.createMemLoader();
		if (theData != null) {
			// The stream is closed in the finally even if parsing fails, and the parse exception
			// still propagates to the caller.
			FileInputStream aIn = new FileInputStream(theData);
			try {
				StardogIndexLoader.load(aLoader, aIn, theFormat, theContext);
			}
			finally {
				aIn.close();
			}
		}
				
		// build runs after the stream is closed; callers open their connections on the returned
		// index.
		return aLoader.build();
	}
	
	/**
	 * Measures a SELECT query: five full warm-up executions, the second of which also counts rows,
	 * then 25 timed executions, each printed as its run number and elapsed milliseconds.
	 */
	private static void tupleTimingTest(RDFFormat theFormat, String theData, String theQueryStr, Resource theContext, String theBase) throws Exception {
		// The cast requires a SELECT query; a CONSTRUCT or ASK query throws ClassCastException
		// here, before any data is loaded.
		ParsedTupleQuery aQuery = (ParsedTupleQuery) new SPARQLParser().parseQuery(theQueryStr, "http://www.base.example");
		
		Index aIndex = load(theData, theFormat, theContext, theBase);

		IndexConnection aConn = aIndex.openConnection();

		try {
			IndexReader aReader = aConn.getReader();
			
			System.err.println("Algebra:\n" + aQuery);

			// Plan generation, optimization and translation all happen before the timed loop, so
			// the figures cover execution and row reading only.
			Plan aPlan = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);

			System.err.println("Base plan:\n" + aPlan);

			aPlan = OptimizationPipeline.optimize(aReader, aPlan);

			System.err.println("Optimized plan:\n" + aPlan);

			ExecutablePlan aExecutablePlan = factory.create(aReader, null, null, aPlan, null, null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null, null, aPlan)));

			
			//warm up runs
			TupleQueryResult r = aExecutablePlan.execute();
			// Each result is read to its end, so the warm-ups cover producing every row and not
			// just the first.
			while (r.hasNext()) {
				r.next();
			}
			
			// The printed row count comes from this second execution, not from the timed runs.
			long results = 0;
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				results++;
				r.next();
			}
			
			// Three more untimed runs, making five before timing starts.
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			
			long time = 0;
			// Number of timed runs, and also the divisor of the average.
			long num = 25;

			time = 0;
			// Sentinels: the first sample is below Long.MAX_VALUE and above Long.MIN_VALUE, so it
			// sets both; for runs of 4, 2 and 7 ms, min ends at 2 and max at 7.
			long min = Long.MAX_VALUE;
			long max = Long.MIN_VALUE;

			for (int i = 0; i < num; i++) {
				// Each sample covers execute plus reading every row, measured in whole
				// milliseconds by currentTimeMillis, so a very fast run can record 0.
				long s = System.currentTimeMillis();
				r = aExecutablePlan.execute();
				while (r.hasNext()) {
					r.next();
				}
				long e = System.currentTimeMillis();

				time += (e-s);
				if (min > e - s) 
					min = e - s;
				if (max < e - s) 
					max = e - s;
				
				System.err.println((i+1) + " " + (e-s));
			}

			// The total is cast to double before dividing, so a total of 61 ms over 25 runs prints
			// 2.44 rather than 2.
			System.err.println("Stardog Avg time: " + (((double) time) / num));
			System.err.println("min time: " + min);
			System.err.println("max time: " + max);
			System.err.println("Total time: " + time);
			System.err.println("Num results: " + results);
		}
		
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}
	
	/**
	 * Measures a CONSTRUCT query: five untimed executions through execute, then 15 timed
	 * executions through executeConstruct, whose output is converted to a Graph and walked; no
	 * result count is printed.
	 */
	private static void graphTimingTest(RDFFormat theFormat, String theData, String theQueryStr, Resource theContext, String theBase) throws Exception {
		// The cast requires a graph query such as CONSTRUCT; any other form throws
		// ClassCastException before the data is loaded.
		ParsedGraphQuery aQuery = (ParsedGraphQuery) new SPARQLParser().parseQuery(theQueryStr, "http://www.base.example");
		
		Index aIndex = load(theData, theFormat, theContext, theBase);
		IndexConnection aConn = aIndex.openConnection();

		try {
			IndexReader aReader = aConn.getReader();
			
			System.err.println("Algebra:\n" + aQuery);

			Plan aPlan = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			System.err.println("Base plan:\n" + aPlan);

			aPlan = OptimizationPipeline.optimize(aReader, aPlan);
			System.err.println("Optimized plan:\n" + aPlan);

			ExecutablePlan aExecutablePlan = factory.create(aReader, null, null, aPlan, null, null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null, null, aPlan)));
			
			//warm up runs
			TupleQueryResult r = aExecutablePlan.execute();
			// The warm-ups read the query through execute rather than executeConstruct, so they do
			// not exercise the graph conversion that is timed below.
			while (r.hasNext()) {
				r.next();
			}
			
			System.err.println("warm-up 1 complete...");
			
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}

			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			r = aExecutablePlan.execute();
			
			while (r.hasNext()) {
				r.next();
			}
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			
			System.err.println("Warm-up complete");
			long time = 0;
			// Number of timed runs, and also the divisor of the average.
			long num = 15;

			time = 0;
			long min = Long.MAX_VALUE;
			long max = Long.MIN_VALUE;

			for (int i = 0; i < num; i++) {
				long s = System.currentTimeMillis();
				// The sample includes executeConstruct, the conversion to a Graph and the walk
				// over it.
				Graph g = SesameQueryUtils.asGraph(aExecutablePlan.executeConstruct());
				// The empty loop body only walks the statements; st itself is not read.
				for (Statement st : g) {
					;
				}
				long e = System.currentTimeMillis();

				time += (e-s);
				
				if (min > e - s) 
					min = e - s;
				if (max < e - s) 
					max = e - s;

				System.err.println((i+1) + " " + (e-s));
			}

			System.err.println("Stardog Avg time: " + (((double) time) / num));
			System.err.println("min time: " + min);
			System.err.println("max time: " + max);
			System.err.println("Total time: " + time);
		}
		
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}
	
	/**
	 * Runs one SELECT query through the index and through Sesame on the same file and reports
	 * whether the answers match. The plan is executed five times in all: three warm-ups, one
	 * printed run and one for the comparison, because print drains each result and the comparison
	 * needs unread ones.
	 */
	private static void tupleTest(RDFFormat theFormat, String theData, String theQueryStr, Resource theContext, String theBase) throws Exception {
		// Only SELECT queries get past this cast.
		ParsedTupleQuery aQuery = (ParsedTupleQuery) new SPARQLParser().parseQuery(theQueryStr, "http://www.base.example");
		
		Index aIndex = load(theData, theFormat, theContext, theBase);
		IndexConnection aConn = aIndex.openConnection();

		try {
			// This wrapped reader, not the connection's reader itself, is the one used for
			// planning, execution and the content dump below.
			IndexReader aReader = new UncloseableIndexReader(aConn.getReader());
			
			System.err.println("Algebra:\n" + aQuery);

			Plan aPlan = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			System.err.println("Base plan:\n" + aPlan);

			aPlan = OptimizationPipeline.optimize(aReader, aPlan);
			System.err.println("Optimized plan:\n" + aPlan);
			
			ExecutablePlan aExecutablePlan = factory.create(aReader, null, null, aPlan, null, null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null, null, aPlan)));
			//warm up runs
			TupleQueryResult r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			// The reader's size is printed here and the repository's size further down, so a
			// difference in loaded statement counts shows before the results are compared.
			System.err.println("=== Stardog Contents " + aReader.size());
			
			// Walks the index in SPO order and turns each entry into a statement through the
			// reader's mappings, printing every statement.
			QuadStatementIteration iter = new QuadStatementIteration(IteratorBuilder.create(aReader, IndexOrder.SPO).iterator(), aReader.getMappings());
			while (iter.hasNext()) {
				System.err.println(iter.next());
			}
			
			System.err.println("=== Stardog Results");

			long s = System.currentTimeMillis();
			
			// A fresh execution, timed from s by print.
			TupleQueryResult aResult = aExecutablePlan.execute();
			
			print(s, aResult);
			
			// The Sesame copy is built only after the index's run has been timed, so its loading
			// is not in that figure.
			ExtRepository er = OpenRdfUtil.createInMemoryRepo();
			// With no data file the repository stays empty, matching the empty index that load
			// builds in that case.
			if (theData != null) {
				// The file is decoded as UTF-8 for Sesame, while the index loader read the raw
				// byte stream.
				InputStreamReader aDataReader = new InputStreamReader(new FileInputStream(new File(theData)), "UTF-8");
				try {
					OpenRdfIO.addData(er, aDataReader, theFormat, theContext, theBase);
				}
				finally {
					aDataReader.close();
				}
			}
			

			System.err.println("=== Sesame Contents " + er.size());
			
			System.err.println("=== Sesame Results");

			s = System.currentTimeMillis();
			// query returns an in-memory copy, so printing it after query has closed its
			// connection works.
			TupleQueryResult aSesameResult = query(er, theQueryStr, theBase);
			print(s, aSesameResult);
			System.err.println();

			// print has drained both earlier results, so the plan is executed again and Sesame
			// queried again to give the comparison unread inputs.
			aResult = aExecutablePlan.execute();
			compareTupleQueryResults(aIndex, aResult, query(er, theQueryStr, theBase));
		
			System.err.println();
		}
		
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}
	
	/**
	 * Prepares the text as a SPARQL tuple query, resolving relative IRIs against theBase, and
	 * evaluates it on a new connection. The result and then the connection are closed in nested
	 * finally blocks, so a failure in prepare or evaluate still closes the connection.
	 */
	private static TupleQueryResult query(Repository theRep, String theQuery, String theBase) throws Exception {
		// The result is copied into memory before the connection is closed, so the caller can
		// iterate it after this returns.
		RepositoryConnection c = theRep.getConnection();
		try {
			TupleQuery tq = c.prepareTupleQuery(QueryLanguage.SPARQL, theQuery, theBase);
			TupleQueryResult aResult = tq.evaluate();
			try {
				return new MutableTupleQueryResult(aResult);
			}
			finally {
				aResult.close();
			}
		}
		finally {
			c.close();
		}

	}
	
	/**
	 * Runs a CONSTRUCT query through the index and through Sesame on the same file and reports
	 * whether the two graphs are equal, printing both graphs statement by statement when they are
	 * not.
	 */
	private static void graphTest(RDFFormat theFormat, String theData, String theQueryStr, Resource theContext, String theBase) throws Exception {
		// Only graph queries such as CONSTRUCT get past this cast.
		ParsedGraphQuery aQuery = (ParsedGraphQuery) new SPARQLParser().parseQuery(theQueryStr, "http://www.base.example");
		
		Index aIndex = load(theData, theFormat, theContext, theBase);
		IndexConnection aConn = aIndex.openConnection();

		try {
			IndexReader aReader = aConn.getReader();
			
			System.err.println("Algebra:\n" + aQuery);

			Plan aPlan = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			System.err.println("Base plan:\n" + aPlan);

			aPlan = OptimizationPipeline.optimize(aReader, aPlan);
			System.err.println("Optimized plan:\n" + aPlan);

			ExecutablePlan aExecutablePlan = factory.create(aReader, null, null, aPlan, null, null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null, null, aPlan)));
			//warm up runs
			TupleQueryResult r = aExecutablePlan.execute();
			// Warm-ups go through execute; the printed result below uses executeConstruct.
			while (r.hasNext()) {
				r.next();
			}
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}

			System.err.println("=== Stardog Results");

			long s = System.currentTimeMillis();

			// Times one executeConstruct call plus its conversion to a Graph; print stops the
			// clock after counting the statements.
			Graph aResult = SesameQueryUtils.asGraph(aExecutablePlan.executeConstruct());

			print(s, aResult);

			ExtRepository er = OpenRdfUtil.createInMemoryRepo();
			// theData must name a file here, since the path is opened directly.
			InputStreamReader aDataReader = new InputStreamReader(new FileInputStream(new File(theData)), "UTF-8");
			try {
				// The Sesame copy is loaded into a context named by the file's URI, built from its
				// path, rather than into theContext.
				OpenRdfIO.addData(er, aDataReader, theFormat, StardogValueFactory.instance().createURI(new File(theData).toURI().toString()));
			}
			finally {
				aDataReader.close();
			}
			
			System.err.println("=== Sesame Results");

			s = System.currentTimeMillis();
			// Sesame answers the query text itself, not the parsed form the index used.
			Graph aSesameResult = er.constructQuery(SesameQuery.sparql(theQueryStr));
			print(s, aSesameResult);

			// ModelUtil.equals decides graph equality; the verdict is printed either way, and the
			// dumps follow only on a mismatch.
			boolean equals = ModelUtil.equals(aResult, aSesameResult);

			System.err.println("Graphs equal? " + equals);

			if (!equals) {
				System.err.println("Stardog==");
				for (Statement st : aResult) {
					System.err.println(st);
				}
				System.err.println("Sesame==");
				for (Statement st : aSesameResult) {
					System.err.println(st);
				}
			}
		}
		
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}

	/**
	 * Prints and counts every row, then reports the time from the caller's start stamp to the end
	 * of the loop, leaving the result fully consumed; an empty result prints a count of 0.
	 */
	private static void print(long s, TupleQueryResult theTupleQueryResult) throws Exception {
		int count = 0;
		while (theTupleQueryResult.hasNext()) {
			System.err.println(theTupleQueryResult.next());
			count++;
		}

		long e = System.currentTimeMillis();

		System.err.println("pseudo eval time: " + (e-s));
		System.err.println("Num results: " + count);
	}

	/**
	 * Counts statements without printing them, so the reported time covers the caller's work and
	 * the walk over the graph.
	 */
	private static void print(long s, Graph theGraph) {
		int count = 0;
		for (Statement st : theGraph) {
			count++;
		}

		long e = System.currentTimeMillis();

		System.err.println("pseudo eval time: " + (e-s));

		System.err.println("Graph size: " + count);

	}

	/**
	 * Times a SELECT query on a Sesame repository in the same shape as the index timing: one
	 * counting run, four more warm-ups, then 25 timed runs with only the summary printed.
	 */
	private static void sesameTime(ExtRepository theRepo, String theQuery) throws Exception {
		System.err.println("=== Sesame Results");

		// The printed count comes from the first run only.
		long results = 0;
		TupleQueryResult aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));
		while (aSesameResult.hasNext()) {
			results++;
			aSesameResult.next();
		}
		
		aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));
		while (aSesameResult.hasNext()) {
			aSesameResult.next();
		}
		aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));
		while (aSesameResult.hasNext()) {
			aSesameResult.next();
		}
		aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));
		while (aSesameResult.hasNext()) {
			aSesameResult.next();
		}
		aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));
		while (aSesameResult.hasNext()) {
			aSesameResult.next();
		}

		long time = 0;
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		long num = 25;

		for (int i = 0; i < num; i++) {
			long s = System.currentTimeMillis();
			aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));
			while (aSesameResult.hasNext()) {
				// bs is not read; the loop only drains the result.
				BindingSet bs = aSesameResult.next();
			}
			long e = System.currentTimeMillis();

			time += (e-s);
			
			if (min > e - s) 
				min = e - s;
			if (max < e - s) 
				max = e - s;
		}

		System.err.println("Sesame Avg time: " + (((double) time) / num));
		System.err.println("min time: " + min);
		System.err.println("max time: " + max);
		System.err.println("Total time: " + time);
		System.err.println("Results: " + results);
	}
	/**
	 * The same measurement as tupleTimingTest, but on an index the caller has already built, with
	 * the query parsed after the connection is opened and kept as a plain ParsedQuery.
	 */
	private static void time(Index aStore, String theQueryStr) throws Exception {
		IndexConnection aConn = aStore.openConnection();
		try {
			IndexReader aReader = aConn.getReader();
			
			ParsedQuery aQuery = new SPARQLParser().parseQuery(theQueryStr, "http://www.base.example");

			System.err.println("Algebra:\n" + aQuery);
			Plan aPlan = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			System.err.println("Base plan:\n" + aPlan);

			aPlan = OptimizationPipeline.optimize(aReader, aPlan);
			System.err.println("Optimized plan:\n" + aPlan);

			ExecutablePlan aExecutablePlan = factory.create(aReader, null, null, aPlan, null, null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null, null, aPlan)));

			//warm up runs
			TupleQueryResult r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			
			long results = 0;
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				results++;
				r.next();
			}
			
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			r = aExecutablePlan.execute();
			while (r.hasNext()) {
				r.next();
			}
			
			long time = 0;
			long num = 25;

			time = 0;
			long min = Long.MAX_VALUE;
			long max = Long.MIN_VALUE;

			for (int i = 0; i < num; i++) {
				long s = System.currentTimeMillis();
				r = aExecutablePlan.execute();
				while (r.hasNext()) {
					r.next();
				}
				long e = System.currentTimeMillis();

				time += (e-s);
				if (min > e - s) 
					min = e - s;
				if (max < e - s) 
					max = e - s;
				
				System.err.println((i+1) + " " + (e-s));
			}

			System.err.println("Stardog Avg time: " + (((double) time) / num));
			System.err.println("min time: " + min);
			System.err.println("max time: " + max);
			System.err.println("Total time: " + time);
			System.err.println("Num results: " + results);
		}
		finally {
			// Closed in every path, including when a step above throws.
			aConn.close();
		}
	}
	
	/**
	 * Copies both results into MutableTupleQueryResult tables, which Sesame holds in memory and
	 * can rewind, checks them with QueryResultUtil.equals, prints a report to standard error and
	 * returns the verdict. Both input results are read to the end. On a mismatch the report holds
	 * both tables in full, then the rows missing from the actual result and the rows it has that
	 * were not expected.
	 */
	public static boolean compareTupleQueryResults(Index theIndex, TupleQueryResult queryResult, TupleQueryResult expectedResult) throws Exception {
		// Label used in the report's section header and to size its closing rules.
		String theName = "Test";

		MutableTupleQueryResult aQueryResultTable = new MutableTupleQueryResult(queryResult);
		MutableTupleQueryResult aExpectedResultTable = new MutableTupleQueryResult(expectedResult);

		boolean aResultsEqual = QueryResultUtil.equals(aQueryResultTable, aExpectedResultTable);

		StringBuilder aMessage = new StringBuilder(128);

		if (!aResultsEqual) {
			// Rewound so each dump starts from the first row, whatever position the equality check
			// left.
			aQueryResultTable.beforeFirst();
			aExpectedResultTable.beforeFirst();

			aMessage.append("=======================\n");
			aMessage.append("Stardog Results\n");
			while (aQueryResultTable.hasNext()) {
				aMessage.append(aQueryResultTable.next()).append("\n");
			}

			aMessage.append("=======================\n");
			aMessage.append("Sesame Results\n");
			while (aExpectedResultTable.hasNext()) {
				aMessage.append(aExpectedResultTable.next()).append("\n");
			}

			// Rewound again because the dumps above moved both cursors to the end.
			aQueryResultTable.beforeFirst();
			aExpectedResultTable.beforeFirst();

			List<BindingSet> aQueryBindings = Iterations.asList(aQueryResultTable);
			List<BindingSet> aExpectedBindings = Iterations.asList(aExpectedResultTable);

			// Missing bindings are the expected rows with every equal actual row removed.
			// removeAll drops all copies, so a row that appears twice in expected and once in
			// actual is not listed, and that mismatch shows only in the two sizes.
			List<BindingSet> aMissingBindings = new ArrayList<BindingSet>(aExpectedBindings);
			aMissingBindings.removeAll(aQueryBindings);

			// Unexpected bindings are computed the same way in the other direction.
			List<BindingSet> aUnexpectedBindings = new ArrayList<BindingSet>(aQueryBindings);
			aUnexpectedBindings.removeAll(aExpectedBindings);
			
			aMessage.append("\n============ ").append(theName).append(" =======================\n");
			aMessage.append("Actual size: ").append(aQueryBindings.size()).append("\n");
			aMessage.append("Expected size: ").append(aExpectedBindings.size()).append("\n");

			if (!aMissingBindings.isEmpty()) {
				aMessage.append("Missing bindings: \n");

				for (BindingSet bs : aMissingBindings) {
					aMessage.append(bs);
					aMessage.append("\n");
					
					// Each missing row is followed by the ID the index mappings give each of its
					// values, looked up by binding name.
					for (String aName : bs.getBindingNames()) {
						aMessage.append(theIndex.getMappings().getID(bs.getValue(aName))).append(" ");
					}
					
					aMessage.append("\n");
				}

				// Strings.repeat lengthens the closing rule by one '=' per character of theName,
				// four for "Test", so the rule tracks the header's length.
				aMessage.append("=============").append(Strings.repeat("=", theName.length())).append("========================\n");			}
			
			if (!aUnexpectedBindings.isEmpty()) {
				aMessage.append("Unexpected bindings: \n");

				for (BindingSet bs : aUnexpectedBindings) {
					aMessage.append(bs);
					aMessage.append("\n");
				}

				aMessage.append("=============").append(Strings.repeat("=", theName.length())).append("========================\n");
			}
		}
		else {
			// When the results are equal, only this one line is printed.
			aMessage.append("Results are equal");
		}
		
		System.err.println(aMessage.toString());
		
		return aResultsEqual;
	}

	/**
	 * Returns a new array on each call, so callers can change it freely. The first three entries
	 * are CONSTRUCT queries and the rest are SELECT DISTINCT queries, several with LIMIT 10000,
	 * and all of them write full IRIs instead of using PREFIX declarations.
	 */
	public static String[] getSPARQLQueries() {
		return new String[] {
				"construct  { \n" + 
				"	?s ?p ?o . \n" + 
				"	?p <http://www.w3.org/2000/01/rdf-schema#label> ?p_label . \n" + 
				"	?o ?po ?oo . \n" + 
				"	?po <http://www.w3.org/2000/01/rdf-schema#label> ?po_label  \n" + 
				"} \n" + 
				"WHERE {\n" + 
				"	?s ?p ?o .\n" + 
				"	OPTIONAL { ?p <http://www.w3.org/2000/01/rdf-schema#label> ?p_label } .\n" + 
				"	OPTIONAL { \n" + 
				"		?o ?po ?oo .\n" + 
				"		OPTIONAL { ?po <http://www.w3.org/2000/01/rdf-schema#label> ?po_label } .\n" + 
				"	}.\n" + 
				"	FILTER (?s =  <http://www.vendor.example/baseball/position/FirstBase>)\n" + 
				"}",
			"construct  { \n" + 
			"	?s ?p ?o . \n" + 
			"	?p <http://www.w3.org/2000/01/rdf-schema#label> ?p_label . \n" + 
			"	?o ?po ?oo . \n" + 
			"	?po <http://www.w3.org/2000/01/rdf-schema#label> ?po_label  \n" + 
			"} \n" + 
			"WHERE {\n" + 
			"	?s ?p ?o.\n" + 
			"	OPTIONAL { ?p <http://www.w3.org/2000/01/rdf-schema#label> ?p_label. } .\n" + 
			"	OPTIONAL { \n" + 
			"		?o ?po ?oo.\n" + 
			"		OPTIONAL { ?po <http://www.w3.org/2000/01/rdf-schema#label> ?po_label.} .\n" + 
			"	}.\n" + 
			"	FILTER (?s =  <http://www.vendor.example/baseball/ARI>).\n" + 
			"}",
			"construct  { \n" + 
			"	?s ?p ?o . \n" + 
			"	?p <http://www.w3.org/2000/01/rdf-schema#label> ?p_label . \n" + 
			"	?o ?po ?oo . \n" + 
			"	?po <http://www.w3.org/2000/01/rdf-schema#label> ?po_label  \n" + 
			"} \n" + 
			"WHERE {\n" + 
			"	?s ?p ?o.\n" + 
			"	OPTIONAL { ?p <http://www.w3.org/2000/01/rdf-schema#label> ?p_label. } .\n" + 
			"	OPTIONAL { \n" + 
			"		?o ?po ?oo.\n" + 
			"		OPTIONAL { ?po <http://www.w3.org/2000/01/rdf-schema#label> ?po_label.} .\n" + 
			"	}.\n" + 
			"	FILTER (?s =  <http://www.vendor.example/baseball/sampleplayer01>).\n" + 
			"}",
			"SELECT DISTINCT ?uri ?aLabel \n" + 
			"WHERE {\n" + 
			"	?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"	?phantom_ltkx <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"	?phantom_ltkx <http://www.vendor.example/baseball/player> ?goal_base.\n" + 
			"	?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"	?phantom_ltkx <http://www.vendor.example/baseball/team> ?uri.\n" + 
			"	?goal_base <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"	OPTIONAL {\n" + 
			"		?uri <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"	}.\n" + 
			"	FILTER (?var0 =  <http://www.vendor.example/baseball/position/FirstBase>).\n" + 
			"}\n" + 
			"LIMIT 10000",
			"SELECT DISTINCT ?aInst ?aLabel \n" + 
			"WHERE {\n" + 
			"	?aInst <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"}",
			"SELECT DISTINCT ?uri ?aLabel \n" + 
			"WHERE {\n" + 
			"	?phantom_qeyu <http://www.vendor.example/baseball/player> ?goal_base.\n" + 
			"	?phantom_qeyu <http://www.vendor.example/baseball/position> ?uri.\n" + 
			"	?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"	?var1 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"	?phantom_qeyu <http://www.vendor.example/baseball/team> ?var1.\n" + 
			"	?goal_base <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"	OPTIONAL {\n" + 
			"		?uri <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"		}.\n" + 
			"}\n" + 
			"LIMIT 10000",
			"SELECT DISTINCT ?uri ?aLabel \n" + 
			"WHERE {\n" + 
			"	?phantom_unrd <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"	?phantom_unrd <http://www.vendor.example/baseball/player> ?uri.\n" + 
			"	?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"	?var1 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"	?phantom_unrd <http://www.vendor.example/baseball/team> ?var1.\n" + 
			"	?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"	OPTIONAL {\n" + 
			"		?uri <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"	}.\n" + 
			"	FILTER (?var0 =  <http://www.vendor.example/baseball/position/FirstBase>).\n" + 
			"	FILTER (?var1 =  <http://www.vendor.example/baseball/ARI>).\n" + 
			"}",
			"SELECT DISTINCT ?uri ?aLabel \n" + 
			"WHERE {\n" + 
			"	?phantom_eoej <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"	?phantom_eoej <http://www.vendor.example/baseball/player> ?goal_base.\n" + 
			"	?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"	?phantom_klll <http://www.vendor.example/baseball/battingAverage> ?uri.\n" + 
			"	?goal_base <http://www.vendor.example/baseball/careerBatting> ?phantom_klll.\n" + 
			"	?var2 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"	?phantom_eoej <http://www.vendor.example/baseball/team> ?var2.\n" + 
			"	?goal_base <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"	OPTIONAL {\n" + 
			"		?uri <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"	}.\n" + 
			"	FILTER (?var0 =  <http://www.vendor.example/baseball/position/FirstBase>).\n" + 
			"}\n" + 
			"LIMIT 10000",
			"SELECT DISTINCT ?uri ?aLabel \n" + 
			"WHERE {\n" + 
			"	?phantom_uuci <http://www.vendor.example/baseball/player> ?goal_base.\n" + 
			"	?phantom_uuci <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"	?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"	?goal_base <http://www.vendor.example/baseball/careerBatting> ?phantom_ahox.\n" + 
			"	?phantom_ahox <http://www.vendor.example/baseball/battingAverage> ?var1.\n" + 
			"	?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"	?phantom_uuci <http://www.vendor.example/baseball/team> ?uri.\n" + 
			"	?goal_base <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"	OPTIONAL {\n" + 
			"		?uri <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"	}.\n" + 
			"	FILTER (?var0 =  <http://www.vendor.example/baseball/position/FirstBase>).\n" + 
			"	FILTER (?var1 =  \"3.0754352030947774E-1\"^^<http://www.w3.org/2001/XMLSchema#float>).\n" + 
			"}\n" + 
			"LIMIT 10000",
			"SELECT DISTINCT ?uri ?aLabel \n" + 
			"WHERE {\n" + 
			"	?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"	?phantom_pmgm <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"	?phantom_pmgm <http://www.vendor.example/baseball/player> ?uri.\n" + 
			"	?phantom_qxhi <http://www.vendor.example/baseball/battingAverage> ?var1.\n" + 
			"	?uri <http://www.vendor.example/baseball/careerBatting> ?phantom_qxhi.\n" + 
			"	?phantom_pmgm <http://www.vendor.example/baseball/team> ?var2.\n" + 
			"	?var2 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"	?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"	OPTIONAL {\n" + 
			"		?uri <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"	}.\n" + 
			"	FILTER (?var0 =  <http://www.vendor.example/baseball/position/FirstBase>).\n" + 
			"	FILTER (?var1 > \"3.0754352030947774E-1\"^^<http://www.w3.org/2001/XMLSchema#float>).\n" + 
			"	FILTER (?var2 =  <http://www.vendor.example/baseball/BRO>).\n" + 
			"}\n" + 
			"LIMIT 10000",
			"SELECT DISTINCT ?var0 ?var1 ?var2 ?var3 \n" + 
			"WHERE {\n" + 
			"	?phantom_dexj <http://www.vendor.example/baseball/player> ?var3.\n" + 
			"	?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"	?phantom_dexj <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"	?var3 <http://www.vendor.example/baseball/careerBatting> ?phantom_auvr.\n" + 
			"	?phantom_auvr <http://www.vendor.example/baseball/battingAverage> ?var1.\n" + 
			"	?var2 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"	?phantom_dexj <http://www.vendor.example/baseball/team> ?var2.\n" + 
			"	?var3 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"	FILTER (?var0 =  <http://www.vendor.example/baseball/position/FirstBase>).\n" + 
			"	FILTER (?var1 > \"3.0754352030947774E-1\"^^<http://www.w3.org/2001/XMLSchema#float>).\n" + 
			"}",
			"SELECT DISTINCT ?var0 ?var1 ?var2 ?var3 \n" + 
			"WHERE {\n" + 
			"	?phantom_nzqs <http://www.vendor.example/baseball/player> ?var3.\n" + 
			"	?phantom_nzqs <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"	?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"	?var3 <http://www.vendor.example/baseball/careerBatting> ?phantom_lnow.\n" + 
			"	?phantom_lnow <http://www.vendor.example/baseball/battingAverage> ?var1.\n" + 
			"	?phantom_nzqs <http://www.vendor.example/baseball/team> ?var2.\n" + 
			"	?var2 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"	?var3 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"	FILTER (?var1 > \"3.0754352030947774E-1\"^^<http://www.w3.org/2001/XMLSchema#float>).\n" + 
			"	FILTER (?var2 =  <http://www.vendor.example/baseball/BRO>).\n" + 
			"}",
			"SELECT DISTINCT ?var0 ?var1 ?var2 ?var3 \n" + 
			"WHERE {\n" + 
			"	?phantom_osrr <http://www.vendor.example/baseball/player> ?var3.\n" + 
			"	?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"	?phantom_osrr <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"	?phantom_kjvy <http://www.vendor.example/baseball/battingAverage> ?var1.\n" + 
			"	?var3 <http://www.vendor.example/baseball/careerBatting> ?phantom_kjvy.\n" + 
			"	?phantom_osrr <http://www.vendor.example/baseball/team> ?var2.\n" + 
			"	?var2 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"	?var3 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"	FILTER (?var0 =  <http://www.vendor.example/baseball/position/FirstBase>).\n" + 
			"	FILTER (?var2 =  <http://www.vendor.example/baseball/BRO>).\n" + 
			"}",
			"SELECT DISTINCT ?uri ?aLabel \n" + 
			"WHERE \n" + 
			"{?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"?phantom0 <http://www.vendor.example/baseball/player> ?goal_base.\n" + 
			"?phantom0 <http://www.vendor.example/baseball/position> ?uri.\n" + 
			"?phantom0 <http://www.vendor.example/baseball/team> ?var1.\n" + 
			"?var1 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"?goal_base <http://www.vendor.example/baseball/careerBatting> ?phantom1.\n" + 
			"?phantom1 <http://www.vendor.example/baseball/homeruns> ?var2.\n" + 
			"?goal_base <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"OPTIONAL {?uri <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"}.\n" + 
			"} LIMIT 10000",
			"SELECT DISTINCT ?uri ?aLabel \n" + 
			"WHERE \n" + 
			"{?phantom0 <http://www.vendor.example/baseball/player> ?goal_base.\n" + 
			"?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"?phantom0 <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"?phantom0 <http://www.vendor.example/baseball/team> ?uri.\n" + 
			"?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"?goal_base <http://www.vendor.example/baseball/careerBatting> ?phantom1.\n" + 
			"?phantom1 <http://www.vendor.example/baseball/homeruns> ?var2.\n" + 
			"?goal_base <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"OPTIONAL {?uri <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"}\n" + 
			" .\n" + 
			"FILTER(?var0 =  <http://www.vendor.example/baseball/position/LeftField>).\n" + 
			"} LIMIT 10000",
			"SELECT DISTINCT ?uri ?aLabel \n" + 
			"WHERE \n" + 
			"{\n" + 
			"?phantom0 <http://www.vendor.example/baseball/player> ?goal_base.\n" + 
			"?phantom0 <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"?var1 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"?phantom0 <http://www.vendor.example/baseball/team> ?var1.\n" + 
			"?phantom1 <http://www.vendor.example/baseball/homeruns> ?uri.\n" + 
			"?goal_base <http://www.vendor.example/baseball/careerBatting> ?phantom1.\n" + 
			"?goal_base <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"OPTIONAL {?uri <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"}.\n" + 
			"FILTER(?var0 =  <http://www.vendor.example/baseball/position/LeftField>).\n" + 
			"FILTER(?var1 =  <http://www.vendor.example/baseball/BAL>).\n" + 
			"} LIMIT 10000",
			"SELECT DISTINCT ?uri ?aLabel \n" + 
			"WHERE \n" + 
			"{\n" + 
			"?phantom0 <http://www.vendor.example/baseball/position> ?var0.\n" + 
			"?var0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/position/Position>.\n" + 
			"?phantom0 <http://www.vendor.example/baseball/player> ?uri.\n" + 
			"?var1 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/team/Team>.\n" + 
			"?phantom0 <http://www.vendor.example/baseball/team> ?var1.\n" + 
			"?uri <http://www.vendor.example/baseball/careerBatting> ?phantom1.\n" + 
			"?phantom1 <http://www.vendor.example/baseball/homeruns> ?var2.\n" + 
			"?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.vendor.example/baseball/Player>.\n" + 
			"OPTIONAL {?uri <http://www.w3.org/2000/01/rdf-schema#label> ?aLabel.\n" + 
			"}.\n" + 
			"FILTER(?var0 =  <http://www.vendor.example/baseball/position/LeftField>).\n" + 
			"FILTER(?var1 =  <http://www.vendor.example/baseball/BAL>).\n" + 
			"FILTER(?var2 >= \"105\"^^<http://www.w3.org/2001/XMLSchema#integer>).\n" + 
			"} LIMIT 10000",
		};
	}

}
