/*
 * Loads an RDF/XML file into an in-memory index and benchmarks one SPARQL query against it. It
 * prints the query algebra and the base, optimized and executable plans, does five untimed runs,
 * then 25 timed runs, and reports the average, minimum, maximum and total times and the result
 * count. getQueries supplies the fixed query list, and main picks an entry by index. sesameTime
 * applies the same warm-up and timing scheme to an ExtRepository.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.openrdf.ExtRepository;
import com.clarkparsia.openrdf.SesameQuery;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.StardogIndexLoader;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.eval.ExecutablePlan;
import com.clarkparsia.stardog.plan.eval.operator.StringRenderer;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.openrdf.rio.RDFFormat;

public class SBOLTest {
	public static void main(String[] theArgs) throws Exception {
		// The bulk loader builds the index in memory; nothing is written to disk here.
		IndexBulkLoader aLoader = TestUtil.getLoaderFactory().createMemIndexBulkLoader(IndexOptions.memory());

		// The input path is the first argument, or a fixed one, and the file there must be RDF/XML.
		FileInputStream aIn = new FileInputStream(theArgs.length > 0 ? theArgs[0] : "/Users/user/sbol.rdf");
		try {
			// The format is fixed, so any input that is not RDF/XML fails here; the finally block
			// still closes the stream.
			StardogIndexLoader.load(aLoader, aIn, RDFFormat.RDFXML);
		}
		finally {
			aIn.close();
		}
		
		// The index is built only after the whole file has been loaded.
		Index aIndex = aLoader.build();
		
		IndexConnection aConn = aIndex.openConnection();
		try {
			// The index is zero-based, so 9 picks the tenth and last entry, "Find all Sequence
			// Annotations"; any index of 10 or more throws IndexOutOfBoundsException.
			time(aConn, getQueries().get(9));
		}
		finally {
			aConn.close();
		}
	}
	

	/**
	 * Runs the query five times untimed, counting rows only on the first pass, then 25 timed
	 * passes that each issue, drain and close the query.
	 */
	private static void sesameTime(ExtRepository theRepo, final String theQuery) throws Exception {
		System.err.println("=== Sesame Results");
		
		long results = 0;
		
		// Results are counted on this first pass only, so the printed count is for one run.
		TupleQueryResult aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));

		while(aSesameResult.hasNext()) {
			results++;
			aSesameResult.next();
		}

		aSesameResult.close();

		// The four extra untimed runs warm up the repository before timing starts.
		aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));

		while(aSesameResult.hasNext()) {
			aSesameResult.next();
		}

		aSesameResult.close();

		aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));

		while(aSesameResult.hasNext()) {
			aSesameResult.next();
		}

		aSesameResult.close();

		aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));

		while(aSesameResult.hasNext()) {
			aSesameResult.next();
		}

		aSesameResult.close();

		aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));

		while(aSesameResult.hasNext()) {
			aSesameResult.next();
		}

		aSesameResult.close();
	
	
		// min and max start at the far ends of the long range, so the first run sets both.
		long time = 0;
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		long num = 25;
		
		for(int i = 0; i < num; i++) {
			final long s = System.currentTimeMillis();
			

			aSesameResult = theRepo.selectQuery(SesameQuery.sparql(theQuery));

			while(aSesameResult.hasNext()) {
				BindingSet bs = aSesameResult.next();
			}

			aSesameResult.close();
			// The end time is taken after close, so the closing cost is included here, unlike in
			// time.
			final long e = System.currentTimeMillis();
			
			time += (e - s);
			
			if (min > e-s) min = e-s;
			if (max < e-s) max = e-s;
		}
		
		// The cast avoids integer division; for example, a total of 510 ms over 25 runs prints
		// 20.4, not 20.
		System.err.println("Sesame Avg time: " + ((double)time)/num);
		System.err.println("min time: " + min);
		System.err.println("max time: " + max);
		System.err.println("Total time: " + time);
		
		System.err.println("Results: " + results);
	}
	
	/**
	 * Parses the query, builds a plan from the reader, optimizes it and makes it executable,
	 * printing each stage. It then counts rows on a first run, warms up with four more, and times
	 * 25 runs of the same executable plan.
	 */
	private static void time(IndexConnection aStore, String theQueryStr) throws Exception {
		IndexReader aReader = aStore.getReader();
		
		try {
			// The second argument is the base URI against which relative IRIs in the query are
			// resolved.
			ParsedQuery aQuery = new SPARQLParser().parseQuery(theQueryStr, "http://query.example");
			System.err.println("Algebra:\n" + aQuery);
			Plan aPlan = TestUtil.getPlanGenerator().createPlan(aReader, aQuery);
			System.err.println("Base plan:\n" + aPlan);
			// The optimized plan replaces the base plan, and all later steps use it.
			aPlan = OptimizationPipeline.optimize(aReader, aPlan);
			System.err.println("Optimized plan:\n" + aPlan);
			// The executable plan is built once and run again on each pass below.
			ExecutablePlan aExecPlan = TestUtil.getExecPlanFactory().create(aReader, null, null, aPlan, null, null);
			// The printed executable form comes from a separate translate call on the optimized
			// plan, not from aExecPlan itself.
			System.err.println("Executable plan:\n" + StringRenderer.toString(TestUtil.getTranslator().translate(aReader, null, null, aPlan)));
			
			long results = 0;
			
			// Rows are counted on this first run only.
			TupleQueryResult r = aExecPlan.execute();
			
			
			while(r.hasNext()) {
			results++;
			r.next();
			}
			r.close();

			// Four more untimed runs warm up execution before the timed loop.
			r = aExecPlan.execute();
			while(r.hasNext()) {
				r.next();
			}
			r.close();
			r = aExecPlan.execute();
			while(r.hasNext()) {
				r.next();
			}
			r.close();
			r = aExecPlan.execute();
			while(r.hasNext()) {
				r.next();
			}
			r.close();
			r = aExecPlan.execute();
			while(r.hasNext()) {
				r.next();
			}
			r.close();
			
			long time = 0;
			long num  = 25;
			time = 0;
			long min;
			long max = Long.MIN_VALUE;
			min = Long.MAX_VALUE;
			
			for(int i = 0; i < num; i++) {
				final long s = System.currentTimeMillis();
				r = aExecPlan.execute();
				
				
				while(r.hasNext()) {
					r.next();
				}
				// The end time is taken before close, so closing is not included in the timing
				// here, unlike in sesameTime.
				final long e = System.currentTimeMillis();
				r.close();
				
				time += (e - s);
				
				if (min > e-s) min = e-s;
				if (max < e-s) max = e-s;
            
				// Prints the run number, counted from 1, and that run's time in milliseconds.
				System.err.println((i+1) + " " + (e-s));
			}
			
			System.err.println("Stardog Avg time: " + ((double)time)/num);
			System.err.println("min time: " + min);
			System.err.println("max time: " + max);
			System.err.println("Total time: " + time);
			System.err.println("Num results: " + results);
			
		}
		finally {
			// Only the reader is closed here; main closes the connection.
			aReader.close();
		}
	}

	/**
	 * The order of the list matters, because main picks a query by its position. The trailing "#"
	 * lines inside the strings are SPARQL comments, which the parser ignores; some of them record
	 * the expected result counts. The list has fixed size, so elements can be replaced but not
	 * added or removed.
	 */
	public static List<String> getQueries() {
		return Arrays.asList(
				"#Supplemental Query 1 \n" +
				"#Select all promoter Parts \n" +
				"PREFIX sbol:<http://sbol.bhi.washington.edu/rdf/sbol.owl#> \n" +
				"SELECT DISTINCT ?name \n" + 
				"WHERE { \n" + 
				"  ?part a sbol:Part;\n" + 
				"        a sbol:promoter; sbol:name ?name.\n" +
				"}",
				"#Supplemental Query 3 \n" +
				"#Find all 529 promoters \n" + 
				"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
				"PREFIX sbol:<http://sbol.bhi.washington.edu/rdf/sbol.owl#> \n" + 
				"SELECT DISTINCT ?name \n" +
				"WHERE { \n" + 
				"  ?part a ?cl;\n" + 
				"        sbol:status ?st; \n" + 
				"        sbol:name ?name; \n" + 
				"        sbol:dnaSequence ?seq;\n" +
				"  FILTER (?cl = sbol:promoter && ?st !='Deleted')\n" + 
				"}",
				"#Supplemental Query 4 \n" +
				"#Find all Parts with DNA sequence that are not Deleted \n" + 
				"PREFIX sbol: <http://sbol.bhi.washington.edu/rdf/sbol.owl#> \n" + 
				"SELECT DISTINCT ?name \n" + 
				"WHERE { \n" + 
				"  ?part a sbol:Part;\n" + 
				"        sbol:name ?name; \n" + 
				"        sbol:status ?st; \n" + 
				"        sbol:dnaSequence ?seq\n" +
				"  FILTER (?st !='Deleted')\n" + 
				"}",
				"#Supplemental Query 5 \n" +
				"#Find all Parts Available or Sent with Sequence \n" + 
				"PREFIX sbol:<http://sbol.bhi.washington.edu/rdf/sbol.owl#>\n" +
				"SELECT DISTINCT ?name \n" + 
				"WHERE { \n"+
				"  ?part a sbol:Part;\n" + 
				"        sbol:name ?name; \n" + 
				"        sbol:dnaSequence ?seq; " +
				"        sbol:status ?st; \n" + 
				"  FILTER (?st ='Available' || ?st='Sent')\n" + 
				"}",
				"#Supplemental Query 6 \n" +
				"#Find all promoters known to work in E.coli with s70 holenzyme (Es70) aka sD \n" + 
				"PREFIX sbol:<http://sbol.bhi.washington.edu/rdf/sbol.owl#> \n" + 
				"SELECT DISTINCT ?name \n" + 
				"WHERE { \n" + 
				"  ?part a sbol:Part;\n" + 
				"        sbol:status ?st; \n" + 
				"        sbol:name ?name; \n" + 
				"        sbol:dnaSequence ?seq; \n" + 
				"        a sbol:promoter; \n" + 
				"        a ?cl.\n" +
				"  FILTER (?cl = sbol:sigma70_ecoli_prokaryote_rnap && ?st !='Deleted')\n" + 
				"}",
				"#Supplemental Query 7 \n" +
				"#Select + and - regulated promoters\n" +
				"PREFIX sbol:<http://sbol.bhi.washington.edu/rdf/sbol.owl#>\n" + 
				"SELECT ?name ?sdesc ?author ?fname \n" +
				"WHERE {\n" +
				"  ?part a sbol:Part;\n" +
				"        a sbol:promoter; \n" +
				"        sbol:name ?name; \n" +
				"        sbol:shortDescription ?sdesc; \n" +
				"        sbol:author ?author; \n" +
				"        a ?type1; \n" +
				"        a ?type2.\n" +
				"  OPTIONAL{" +
				"    ?part ?pred ?obj. \n" +
				"    ?obj sbol:feature ?feat.\n" +
				"    ?feat sbol:name ?fname; \n" +
				"          a sbol:binding.\n" +
				"  }\n" +
				"  FILTER (?type1 = sbol:positive_regulation && ?type2 = sbol:negative_regulation)\n" +
				"}\n" +
				"ORDER BY ?name\n" +
				"#36 parts , in 45 rows",
				"#Figure 3 Query \n" +
				"#Select +/- regulated promoters \n" +
				"PREFIX sbol:<http://sbol.bhi.washington.edu/rdf/sbol.owl#> \n" + 
				"SELECT ?name ?sdesc ?author ?fname\n" + 
				"WHERE {\n" + 
				"  ?part a sbol:Part; \n" + 
				"        a sbol:promoter;\n" +
				"        sbol:name ?name; \n" +
				"        sbol:shortDescription ?sdesc; \n" +
				"        sbol:author ?author; \n" +
				"        a ?type1;\n" +
				"  a ?type2; ?pred ?obj.\n" +
				"  ?obj sbol:feature ?feat. \n" +
				"  ?feat sbol:name ?fname;\n" +
				"        a ?ftype. \n" +
				"FILTER (?type1 = sbol:positive_regulation\n" +
				"        && ?type2 = sbol:negative_regulation\n" +
				"        && ?ftype = sbol:binding)\n" +
				"} \n" +
				"ORDER BY ?name", 
				"#Find All Parts\n" +
				"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> \n" +
				"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n" +
				"PREFIX sbol:<http://sbol.bhi.washington.edu/rdf/sbol.owl#> \n" +
				"SELECT DISTINCT ?part WHERE { \n" +
				"  ?part rdf:type sbol:Part. \n" +
				"} #Result count: 13444", 
				"#Find all Sequence Features\n" +	
				"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> \n" +
				"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n" +
				"PREFIX sbol:<http://sbol.bhi.washington.edu/rdf/sbol.owl#>\n" +
				"SELECT DISTINCT ?feat \n" +
				"WHERE { \n" +
				"  ?feat rdf:type sbol:SequenceFeature \n" +
				"} #Result count: 29397",
				"#Find all Sequence Annotations\n" +	
				"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> \n" +
				"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n" +
				"PREFIX sbol:<http://sbol.bhi.washington.edu/rdf/sbol.owl#>\n" +
				"SELECT DISTINCT ?anot \n" +
				"WHERE { \n" +
				"  ?anot rdf:type sbol:SequenceAnnotation \n" +
				"} \n" + 
				"#Result count: 29397 (same as features because relationship derived from Registry is 1 to 1)"
				);
	}
}
