/*
 * Runs SPARQL queries against RDF data loaded into an in-memory Stardog index and prints each
 * stage to standard error: the parsed algebra, the base plan, the optimized plan and the
 * executable plan. The test methods share one order: parse the query, bulk-load the data, open a
 * connection, generate a plan from the reader, optimize it, build an executable plan from the
 * shared factory, run it, then close the connection in a finally block. The tuple and graph tests
 * also load the same data into a Sesame in-memory repository and compare the two engines' answers.
 * The timing methods run several warm-up executions, then a fixed number of timed runs, and report
 * the average, minimum, maximum and total in milliseconds.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.openrdf.ExtRepository;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.openrdf.OpenRdfUtil;
import com.clarkparsia.stardog.index.DelegatingIndexReader;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.Indexes;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.StardogIndexLoader;
import com.clarkparsia.stardog.index.impl.UncloseableIndexReader;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.eval.ExecutablePlan;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.plan.eval.operator.StringRenderer;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;
import com.clarkparsia.stardog.plan.util.ExplainRenderer;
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

public class EvalTest {
	/**
	 * One executable-plan factory, built once when the class loads and shared by every method that
	 * turns an optimized plan into an executable plan.
	 */
	private static ExecutablePlanFactory factory = TestUtil.getExecPlanFactory(); 
	public static void main(String[] args) throws Exception {
		// Switched off first, before any data file or query is parsed below.
		StardogConfiguration.get().STRICT_PARSING=false;
		String aData = "test/data/sparql11/testcases-sparql-1.1/negation/data-04.ttl";	
		Resource aContext = null;
		// With no context the base IRI is null as well; if a context resource were given, its
		// string value would become the base IRI used when parsing the data.
		String aBase = aContext == null ? null : aContext.stringValue();
		// The RDF format is chosen from the file extension, so the ".ttl" path above selects
		// Turtle.
		RDFFormat aFormat = RDFFormat.forFileName(aData);
		
		// Keeps each (?a, ?n) pair from ":p" triples only when ?a has no ":q" value ?m equal to
		// ?n, which tests how FILTER NOT EXISTS sees the outer variable ?n.
		String aQueryStr = "PREFIX : <http://example/>\n"
				+ "SELECT * WHERE {\n"
				+ "\t?a :p ?n\n"
				+ "\tFILTER NOT EXISTS {\n"
				+ "\t\t?a :q ?m .\n"
				+ "\t\tFILTER(?n = ?m)\n"
				+ "\t}"
				+ "}"
			;
		
		tupleTest(aFormat, aData, aQueryStr, aContext, aBase);
		
		System.err.println();
	}

	// non construct queries
	private static void askTest(RDFFormat theFormat, String theData, final String theQueryStr, Resource theContext, String theBase) throws Exception {
		// The base IRI here has no trailing slash, unlike the one used by tupleTest, tupleTest2
		// and the Sesame query helper.
		ParsedQuery aQuery = new SPARQLParser().parseQuery(theQueryStr, "http://www.testbase.example");
		Index aIndex = load(theData, theFormat, theContext, theBase);
		IndexConnection aConn = aIndex.openConnection();
		try {
			IndexReader aReader = new UncloseableIndexReader(aConn.getReader());
			System.err.println("Algebra:\n" + aQuery);
			// The plan is built from the parsed algebra and the reader, and the optimizer then
			// replaces it with a new plan, so aPlanNode must be reassigned rather than reused.
			Plan aPlanNode = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			
			System.err.println("Base plan:\n" + aPlanNode);

			aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
			System.err.println("Explanation: \n" + new ExplainRenderer().render(aPlanNode));
			System.err.println("Optimized plan:\n" + aPlanNode);
			
			ExecutablePlan aExecutablePlan = factory.create(aReader, null,null,
																													 aPlanNode, null, null);
			
			// The printed executable plan comes from a second, separate translation of the
			// optimized plan; it is not aExecutablePlan itself.
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null,null,aPlanNode)));

			// warmup
			
			aExecutablePlan.executeAsk();
			// The three ask calls before the printed one are warm-up runs whose answers are
			// discarded.
			aExecutablePlan.executeAsk();
			aExecutablePlan.executeAsk();
			
			System.err.println(aExecutablePlan.executeAsk().next());
			System.err.println("=== Stardog Results");
			// The clock starts before execute(), so the time that print reports covers both
			// evaluation and iterating and printing every row.
			long s = System.currentTimeMillis();
			TupleQueryResult aResult = aExecutablePlan.execute();
			print(s, aResult);
		}
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}
	
	/**
	 * Returns an index holding the statements of theData; when theData is null, nothing is read
	 * and the loader builds an empty index.
	 */
	private static Index load(String theData, RDFFormat theFormat,
          Resource theContext, String theBase) throws IOException,
          RDFParseException, IndexException {
	  IndexBulkLoader aLoader = TestUtil.createMemLoader();
		if (theData != null) {
			FileInputStream aIn = new FileInputStream(theData);
			try {
				StardogIndexLoader.load(aLoader, aIn, theFormat, theContext, theBase);
			}
			finally {
				// The input stream is closed even when parsing fails, and the exception then
				// reaches the caller.
				aIn.close();
			}
		}
		return aLoader.build();
  }

	// non construct queries
	private static void tupleTimingTest(RDFFormat theFormat, String theData, final String theQueryStr, Resource theContext, String theBase) throws Exception {
		ParsedTupleQuery aQuery = (ParsedTupleQuery)new SPARQLParser().parseQuery(theQueryStr, "http://www.testbase.example");
		Index aIndex = load(theData, theFormat, theContext, theBase);
		IndexConnection aConn = aIndex.openConnection();
		try {
			IndexReader aReader = new UncloseableIndexReader(aConn.getReader());
			System.err.println("Algebra:\n" + aQuery);
			Plan aPlanNode = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			
			System.err.println("Base plan:\n" + aPlanNode);

			aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
			System.err.println("Optimized plan:\n" + aPlanNode);
			
			ExecutablePlan aExecutablePlan = factory.create(aReader, null, null, aPlanNode, null, null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null, null, aPlanNode)));

			// warmup
			TupleQueryResult r = aExecutablePlan.execute();
			// Each warm-up drains the result completely, because rows may only be computed as they
			// are pulled.
			while (r.hasNext()){ r.next(); }
			
			
			// Only this second run counts rows; the count is reported at the end as "Num results".
			long results = 0;
			r = aExecutablePlan.execute();
			while (r.hasNext()){ 
				results++; 
				r.next(); 
				}
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			long time = 0;
			long num = 25;
			
			time = 0;
			// The sentinels make the first timed run set both min and max.
			long min = Long.MAX_VALUE;
			long max = Long.MIN_VALUE;
			for (int i = 0; i < num; i++) {
				long s = System.currentTimeMillis();
				r = aExecutablePlan.execute();
				while (r.hasNext()){ r.next(); }
				long e = System.currentTimeMillis();
				time += (e-s);
				if (min > (e-s)) min = e-s;
				if (max < (e-s)) max = e -s;
				System.err.println(i+1 + " " + (e-s));
			}
			// The average is taken in floating point, so a total of 512 ms over 25 runs prints
			// 20.48 instead of the integer 20.
			System.err.println("Stardog Avg time: " + ((double)time)/((double)num));
			System.err.println("min time: " + min);
			System.err.println("max time: " + max);
			System.err.println("Total time: " + time);
			System.err.println("Num results: " + results);
		}
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}

	// construct queries
	private static void graphTimingTest(RDFFormat theFormat, String theData, final String theQueryStr, Resource theContext, String theBase) throws Exception {
		ParsedGraphQuery aQuery = (ParsedGraphQuery)new SPARQLParser().parseQuery(theQueryStr, "http://www.testbase.example");
		Index aIndex = load(theData, theFormat, theContext, theBase);
		IndexConnection aConn = aIndex.openConnection();
		try {
			// Unlike the other tests, the raw reader is passed on without the
			// UncloseableIndexReader wrapper.
			IndexReader aReader = aConn.getReader();
			System.err.println("Algebra:\n" + aQuery);
			Plan aPlanNode = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			
			System.err.println("Base plan:\n" + aPlanNode);

			aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
			System.err.println("Optimized plan:\n" + aPlanNode);
			
			ExecutablePlan aExecutablePlan = factory.create(aReader, null, null, aPlanNode,null, null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null, null, aPlanNode)));

			// warmup
			TupleQueryResult r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			System.err.println("warm-up 1 complete...");
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			System.err.println("Warm-up complete");
			
			long time = 0;
			long num = 15;
			
			time = 0;
			long min = Long.MAX_VALUE;
			long max = Long.MIN_VALUE;
			for (int i = 0; i < num; i++) {
				long s = System.currentTimeMillis();
				// The empty loop walks every statement of the constructed graph, so the measured
				// time includes full iteration.
				Graph g = Graphs.newGraph(aExecutablePlan.executeConstruct());
				for (Statement st : g) {}
				long e = System.currentTimeMillis();
				time += (e-s);
				if (min > (e-s)) min = e-s;
				if (max < (e-s)) max = e -s;
				System.err.println(i+1 + " " + (e-s));
			}
			System.err.println("Stardog Avg time: " + ((double)time)/((double)num));
			System.err.println("min time: " + min);
			System.err.println("max time: " + max);
			System.err.println("Total time: " + time);
		}
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}
	
	// non construct queries
	private static void tupleTest2(RDFFormat theFormat, String theData, final String theQueryStr, Resource theContext, String theBase) throws Exception {
		ParsedTupleQuery aQuery = (ParsedTupleQuery)new SPARQLParser().parseQuery(theQueryStr, "http://www.testbase.example/");
		
		Index aIndex = load(theData,theFormat,theContext,theBase);
		// A second data file, resolved against the working directory, is added on top of theData.
		File f = new File("test/data/data-r2/optional/complex-data-1.ttl");
		// The file's statements are placed in a named graph whose context is the file's URI, and
		// they are added after the bulk load but before the connection is opened.
		Indexes.add(aIndex, Graphs.withContext(Graphs.of(f),StardogValueFactory.instance().createURI(f.toURI().toString())));
		IndexConnection aConn = aIndex.openConnection();
		try {
			IndexReader aReader = new UncloseableIndexReader(aConn.getReader());
			System.err.println("Algebra:\n" + aQuery);
			Plan aPlanNode = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			
			System.err.println("Base plan:\n" + aPlanNode);

			aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
			System.err.println("Optimized plan:\n" + aPlanNode);
			System.err.println("Explanation: \n" + new ExplainRenderer().render(aPlanNode));
			ExecutablePlan aExecutablePlan = factory.create(aReader,null,null,	
																													 aPlanNode, null, null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null,null,aPlanNode)));

			// The printed size and the SPO dump below show exactly what the index holds, for
			// comparison with the Sesame contents printed later.
			System.err.println("=== Stardog Contents " + aReader.size());
			
			// Walks the index in subject-predicate-object order and turns stored IDs back into RDF
			// values through the reader's mapping dictionary.
			QuadStatementIteration iter = new QuadStatementIteration(IteratorBuilder.create(aReader, IndexOrder.SPO).iterator(), aReader.getMappings());
			while(iter.hasNext()) {
				System.err.println(iter.next());
			}
			
			System.err.println("=== Stardog Results");
			long s = System.currentTimeMillis();
			TupleQueryResult aResult = aExecutablePlan.execute();
			print(s, aResult);
			ExtRepository er = OpenRdfUtil.createInMemoryRepo();
			// Sesame gets the same two sources, with the extra file in the same named-graph
			// context as in the index; with no main data file, the repository stays empty.
			if (theData != null) {
				InputStreamReader aDataReader = new InputStreamReader(new FileInputStream(new File(theData)), "UTF-8");
				try {
					OpenRdfIO.addData(er, aDataReader, theFormat, theContext, theBase);
				}
				finally {
					aDataReader.close();
				}
				InputStreamReader aFileReader = new InputStreamReader(new FileInputStream(f), "UTF-8");
				try {
					OpenRdfIO.addData(er, aFileReader, theFormat, StardogValueFactory.instance().createURI(f.toURI().toString()), null);
				}
				finally {
					aFileReader.close();
				}
			}
			System.err.println("=== Sesame Contents " + er.size());
			System.err.println("=== Sesame Results");
			s = System.currentTimeMillis();
			TupleQueryResult aSesameResult = query(er,theQueryStr);
			print(s, aSesameResult);
			System.err.println();
			// print has already used up the first result, so the plan runs again and Sesame is
			// queried again to get fresh results for the comparison.
			aResult = aExecutablePlan.execute();
			compareTupleQueryResults(aIndex, aResult, query(er, theQueryStr));
			System.err.println();
		}
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}
	
	// non construct queries
	private static void tupleTest(RDFFormat theFormat, String theData, final String theQueryStr, Resource theContext, String theBase) throws Exception {
		// Parsed with the same base IRI, trailing slash included, that the Sesame helper uses, so
		// relative IRIs resolve the same way in both engines.
		ParsedTupleQuery aQuery = (ParsedTupleQuery)new SPARQLParser().parseQuery(theQueryStr, "http://www.testbase.example/");
		
		Index aIndex = load(theData,theFormat,theContext,theBase);
		// f names an optional extra data file; when it is non-null, it goes into both the index
		// and the Sesame repository under a context equal to its URI.
		File f = null;
		if (f != null) {
			Indexes.add(aIndex, Graphs.withContext(Graphs.of(f),StardogValueFactory.instance().createURI(f.toURI().toString())));
		}
		
		IndexConnection aConn = aIndex.openConnection();
		try {
			IndexReader aReader = new UncloseableIndexReader(aConn.getReader());
			System.err.println("Algebra:\n" + aQuery);
			Plan aPlanNode = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			
			System.err.println("Base plan:\n" + aPlanNode);

			aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
			System.err.println("Optimized plan:\n" + aPlanNode);
			System.err.println("Explanation: \n" + new ExplainRenderer().render(aPlanNode));
			ExecutablePlan aExecutablePlan = factory.create(aReader, null, null, 
																													 aPlanNode, null, null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null,null,aPlanNode)));

			// warmup
			TupleQueryResult r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			System.err.println("=== Stardog Results");
			long s = System.currentTimeMillis();
			TupleQueryResult aResult = aExecutablePlan.execute();
			print(s, aResult);
			ExtRepository er = OpenRdfUtil.createInMemoryRepo();
			if (theData != null) {
				InputStreamReader aDataReader = new InputStreamReader(new FileInputStream(new File(theData)), "UTF-8");
				try {
					OpenRdfIO.addData(er, aDataReader, theFormat, theContext, theBase);
				}
				finally {
					aDataReader.close();
				}
				if (f != null) {
					OpenRdfIO.addData(er, new InputStreamReader(new FileInputStream(f), "UTF-8"), RDFFormat.forFileName(f.getAbsolutePath()), StardogValueFactory.instance().createURI(f.toURI().toString()), null);
				}
			}
			System.err.println("=== Sesame Results");
			s = System.currentTimeMillis();
			TupleQueryResult aSesameResult = query(er, theQueryStr);
			print(s, aSesameResult);
			System.err.println();
			// A new execution and a new Sesame query are needed because print drained both earlier
			// results.
			aResult = aExecutablePlan.execute();
			compareTupleQueryResults(aIndex, aResult, query(er, theQueryStr));
			System.err.println();
		}
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}

	private static TupleQueryResult query(Repository theRep, String theQuery) throws Exception {
		RepositoryConnection c = theRep.getConnection();
		// The base IRI always ends with a slash here. The result is copied into memory before
		// connection c is closed, so the caller can iterate it after this returns.
		try {
			TupleQuery tq = c.prepareTupleQuery(QueryLanguage.SPARQL, theQuery, "http://www.testbase.example/");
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

	// construct queries
	private static void graphTest(RDFFormat theFormat, String theData, final String theQueryStr, Resource theContext, String theBase) throws Exception {
		ParsedGraphQuery aQuery = (ParsedGraphQuery)new SPARQLParser().parseQuery(theQueryStr, "http://www.testbase.example");
		Index aIndex = load(theData, theFormat, theContext, theBase);
		IndexConnection aConn = aIndex.openConnection();
		try {
			IndexReader aReader = new UncloseableIndexReader(aConn.getReader());
			System.err.println("Algebra:\n" + aQuery);
			Plan aPlanNode = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			
			System.err.println("Base plan:\n" + aPlanNode);

			aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
			System.err.println("Optimized plan:\n" + aPlanNode);
			
			// The anonymous reader below can capture only a final local, so the optimized plan is
			// copied here.
			final Plan n = aPlanNode;
			
			// All reader calls go to aReader except getMappings, which returns the plan's own
			// query mapping dictionary, so the executable plan resolves IDs through that
			// dictionary.
			ExecutablePlan aExecutablePlan = factory.create(new DelegatingIndexReader(aReader) {
				@Override public MappingDictionary getMappings() { return n.getQueryMappingDictionary(); }
			},null,null,	
																													 aPlanNode, null, null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null,null,aPlanNode)));

			
			// warmup
			TupleQueryResult r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			System.err.println("=== Stardog Results");
			long s = System.currentTimeMillis();
			// The clock starts before the constructed graph is built, so the reported time
			// includes building it.
			Graph aResult = Graphs.newGraph(aExecutablePlan.executeConstruct());
			print(s, aResult);
			ExtRepository er = OpenRdfUtil.createInMemoryRepo();
			InputStreamReader aDataReader = new InputStreamReader(new FileInputStream(new File(theData)), "UTF-8");
			try {
				// The Sesame data is loaded with the data file's URI as its context, whatever
				// theContext was used for the index.
				OpenRdfIO.addData(er, aDataReader, theFormat, StardogValueFactory.instance().createURI(new File(theData).toURI().toString()));
			}
			finally {
				aDataReader.close();
			}
			System.err.println("=== Sesame Results");
			s = System.currentTimeMillis();
			Graph aSesameResult = er.constructQuery(QueryLanguage.SPARQL, theQueryStr);
			print(s, aSesameResult);
			// The two result graphs are compared as statement sets; on mismatch both are dumped in
			// full so the differing statements can be found by eye.
			boolean equals = ModelUtil.equals(aResult, aSesameResult);
			System.err.println("Graphs equal? " + equals);
			if (!equals) {
				System.err.println("Stardog==");
				for (Statement st : aResult) System.err.println(st);
				System.err.println("Sesame==");
				for (Statement st : aSesameResult) System.err.println(st);
			}
		}
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}
	
	/**
	 * Consumes the whole result, printing every binding set; the elapsed time is measured from the
	 * caller's start time s, and the row count is printed at the end.
	 */
	private static void print(long s, TupleQueryResult theTupleQueryResult) throws Exception {
		int count = 0;
		while(theTupleQueryResult.hasNext()) {
			System.err.println(theTupleQueryResult.next());
			count++;
		}
		long e = System.currentTimeMillis();
		System.err.println("pseudo eval time: " + (e-s));
		System.err.println("Num results: " + count);
	}
	
	/**
	 * Only counts the graph's statements, without printing them; as with the tuple version, the
	 * time is taken from the caller's start value s.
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
	 * Same scheme as tupleTimingTest, but for the Sesame repository: the first run counts rows,
	 * four more warm up, and 25 runs are timed without a line per run.
	 */
	private static void sesameTime(ExtRepository theRepo, String theQuery) throws Exception {
		System.err.println("=== Sesame Results");
		long results = 0;
		TupleQueryResult aSesameResult = theRepo.selectQuery(QueryLanguage.SPARQL, theQuery);
		while (aSesameResult.hasNext()) {
			results++;
			aSesameResult.next();
		}
		
		aSesameResult = theRepo.selectQuery(QueryLanguage.SPARQL, theQuery);
		while (aSesameResult.hasNext()) { aSesameResult.next(); }
		aSesameResult = theRepo.selectQuery(QueryLanguage.SPARQL, theQuery);
		while (aSesameResult.hasNext()) { aSesameResult.next(); }
		aSesameResult = theRepo.selectQuery(QueryLanguage.SPARQL, theQuery);
		while (aSesameResult.hasNext()) { aSesameResult.next(); }
		aSesameResult = theRepo.selectQuery(QueryLanguage.SPARQL, theQuery);
		while (aSesameResult.hasNext()) { aSesameResult.next(); }
		
		long time = 0;
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		
		long num = 25;
		
		for (int i = 0; i < num; i++) {
			long s = System.currentTimeMillis();
			aSesameResult = theRepo.selectQuery(QueryLanguage.SPARQL, theQuery);
			while (aSesameResult.hasNext()) {
				BindingSet bs = aSesameResult.next();
				}
			long e = System.currentTimeMillis();
			time += (e-s);
			if (min > (e-s)) min = e-s;
			if (max < (e-s)) max = e -s;
		}
		System.err.println("Sesame Avg time: " + ((double)time)/((double)num));
		System.err.println("min time: " + min);
		System.err.println("max time: " + max);
		System.err.println("Total time: " + time);
		System.err.println("Results: " + results);
		
	}
	
	/**
	 * Times a query against an index the caller has already built; unlike the other tests, parsing
	 * happens inside the try, so the connection is also closed when parsing fails.
	 */
	private static void time(Index aStore, String theQueryStr) throws Exception {
		IndexConnection aConn = aStore.openConnection();
		try {
			IndexReader aReader = aConn.getReader();
			ParsedQuery aQuery = new SPARQLParser().parseQuery(theQueryStr, "http://www.testbase.example");
			System.err.println("Algebra:\n" + aQuery);
			Plan aPlanNode = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			
			System.err.println("Base plan:\n" + aPlanNode);

			aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
			System.err.println("Optimized plan:\n" + aPlanNode);
			
			ExecutablePlan aExecutablePlan = factory.create(aReader, null, null, aPlanNode,null,null);
			
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader,null,null,aPlanNode)));

			// warmup
			TupleQueryResult r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			long results = 0;
			r = aExecutablePlan.execute();
			while (r.hasNext()){ results++; r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			r = aExecutablePlan.execute();
			while (r.hasNext()){ r.next(); }
			
			long time = 0;
			long num = 25;
			
			time = 0;
			long min = Long.MAX_VALUE;
			long max = Long.MIN_VALUE;
			for (int i = 0; i < num; i++) {
				long s = System.currentTimeMillis();
				r = aExecutablePlan.execute();
				while (r.hasNext()){ r.next(); }
				long e = System.currentTimeMillis();
				time += (e-s);
				if (min > (e-s)) min = e-s;
				if (max < (e-s)) max = e -s;
				System.err.println(i+1 + " " + (e-s));
			}
			System.err.println("Stardog Avg time: " + ((double)time)/((double)num));
			System.err.println("min time: " + min);
			System.err.println("max time: " + max);
			System.err.println("Total time: " + time);
			System.err.println("Num results: " + results);
		}
		finally {
			// Closed directly rather than quietly, so a failure while closing reaches the caller.
			aConn.close();
		}
	}
	
  /**
   * Compare query results to expected results for a test case
   * 
   * @param queryResult Result of running query
   * @param expectedResult Expected result to be compared to
   * @return <code>true</code> if the expected query results match the real
   *         results
   * @throws Exception
   */
	public static boolean compareTupleQueryResults(Index theIndex, TupleQueryResult queryResult, TupleQueryResult expectedResult)
		throws Exception
	{
		// Only used as the label in the mismatch report and to size the matching footer rule.
		String theName = "Test";

		// Create MutableTupleQueryResult to be able to re-iterate over the
		// results
		MutableTupleQueryResult aQueryResultTable = new MutableTupleQueryResult(queryResult);
		MutableTupleQueryResult aExpectedResultTable = new MutableTupleQueryResult(expectedResult);

		// Comparing the results moves both tables' cursors, so they are rewound before they are
		// read again.
		boolean aResultsEqual = QueryResultUtil.equals(aQueryResultTable, aExpectedResultTable);

		StringBuilder aMessage = new StringBuilder(128);

		if (!aResultsEqual) {
			// Rewinding both tables before the dumps lets each one list every row from the start.
			aQueryResultTable.beforeFirst();
			aExpectedResultTable.beforeFirst();

			aMessage.append("=======================\n");
			aMessage.append("Stardog Results\n");
			while(aQueryResultTable.hasNext()) {
				aMessage.append(aQueryResultTable.next()).append("\n");
			}

			aMessage.append("=======================\n");
			aMessage.append("Sesame Results\n");
			while(aExpectedResultTable.hasNext()) {
				aMessage.append(aExpectedResultTable.next()).append("\n");
			}

			// Rewound a second time because the dumps above left both cursors at the end.
			aQueryResultTable.beforeFirst();
			aExpectedResultTable.beforeFirst();

			List<BindingSet> aQueryBindings = Iterations.asList(aQueryResultTable);
			List<BindingSet> aExpectedBindings = Iterations.asList(aExpectedResultTable);

			List<BindingSet> aMissingBindings = new ArrayList<BindingSet>(aExpectedBindings);
			// removeAll drops every equal element, so multiplicity is lost: expected [A, A, B]
			// against actual [A] reports only B as missing, even though the actual result has one
			// A fewer.
			aMissingBindings.removeAll(aQueryBindings);

			List<BindingSet> aUnexpectedBindings = new ArrayList<BindingSet>(aQueryBindings);
			aUnexpectedBindings.removeAll(aExpectedBindings);

			aMessage.append("\n============ ");
			aMessage.append(theName);
			aMessage.append(" =======================\n");

			aMessage.append("Actual size: ").append(aQueryBindings.size()).append("\n");
			aMessage.append("Expected size: ").append(aExpectedBindings.size()).append("\n");

			if (!aMissingBindings.isEmpty()) {
				aMessage.append("Missing bindings: \n");
				for (BindingSet bs : aMissingBindings) {
					aMessage.append(bs);
					aMessage.append("\n");
					// For each missing row, the index's ID for every bound value is also printed,
					// which shows whether Stardog knows that value at all.
					for (String aName : bs.getBindingNames()) {
						aMessage.append(theIndex.getMappings().getID(bs.getValue(aName))).append(" ");
					}
					aMessage.append("\n");
				}
				aMessage.append("=============");
				// The footer is 13 + the name length + 24 characters, which for "Test" gives 41
				// and matches the width of the header line above.
				aMessage.append(Strings.repeat("=", theName.length()));
				aMessage.append("========================\n");
			}

			if (!aUnexpectedBindings.isEmpty()) {
				aMessage.append("Unexpected bindings: \n");
				for (BindingSet bs : aUnexpectedBindings) {
					aMessage.append(bs);
					aMessage.append("\n");
				}
				aMessage.append("=============");
				aMessage.append(Strings.repeat("=", theName.length()));
				aMessage.append("========================\n");
			}
		}
		else {
			// Printed in place of a report when both tables match; the return value gives the same
			// outcome to the caller.
			aMessage.append("Results are equal");
		}
		System.err.println(aMessage.toString());

		return aResultsEqual;
	}
}
