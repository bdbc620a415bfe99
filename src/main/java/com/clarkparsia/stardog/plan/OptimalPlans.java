/*
 * Benchmarks a query plan on an in-memory index built from an RDF/XML file. main loads the data
 * and keeps the index reader in a static field. It then parses query14, has the plan generator
 * create a plan, passes that plan through the optimizer, prints it and times it. The getPlanN
 * methods build alternative plans by hand from index scans joined by merge and hash joins.
 * Constants in those plans are turned into index IDs through the reader, so main must set it
 * before any of them is called.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.StardogIndexLoader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;

import java.io.FileInputStream;
import java.util.Map;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.openrdf.rio.RDFFormat;

public class OptimalPlans {

    /**
     * Shared by execute and var(Value); it stays null until main has built the index and opened a
     * connection.
     */
    private static IndexReader reader;

	public static void main(String[] args) throws Exception {
		IndexBulkLoader aLoader = TestUtil.getLoaderFactory().createMemIndexBulkLoader(IndexOptions.memory());
		// The first argument names the RDF/XML data file; without it a fixed local path is used.
		FileInputStream aIn = new FileInputStream(args.length > 0 ? args[0] : "/Users/jdoe/work/data/baseball-3m.rdf");
		try {
			StardogIndexLoader.load(aLoader, aIn, RDFFormat.RDFXML);
		}
		finally {
			aIn.close();
		}
		// The index is built only after the whole stream has been loaded; the stream is closed in
		// finally even if loading fails.
		Index aIdx = aLoader.build();
		IndexConnection conn = aIdx.openConnection();
		reader = conn.getReader();
		
		System.out.println("loaded");
		
        ParsedTupleQuery aQuery = (ParsedTupleQuery) new SPARQLParser().parseQuery(query14, "http://www.base.example");
        
        Plan ourPlan = TestUtil.getPlanGenerator().createPlan(reader, aQuery);

        // The optimized plan replaces the generated one, and only the optimized plan is printed
        // and timed.
        ourPlan = OptimizationPipeline.optimize(reader, ourPlan);
        
        System.err.println("Our plan:\n" + ourPlan);
        
        timer(ourPlan);
        
        // The connection is closed before the index it came from.
        conn.close();
        aIdx.close();
	}
	
	private static void timer(Plan thePlan) throws Exception {
        // The first 20 runs are not measured; each of the next 20 adds its wall-clock milliseconds
        // to the statistics, whose summary, including count, mean, min and max, is printed.
        for(int i = 0; i < 20; i++) {
        	execute(thePlan);
        }
        
        SummaryStatistics stats = new SummaryStatistics();
        for(int i = 0; i < 20; i++) {
        	long time = System.currentTimeMillis();
            execute(thePlan);
            stats.addValue(System.currentTimeMillis()-time);
        }
        
        System.out.println(stats);
	}
	
	private static void execute(Plan thePlan) throws Exception {
		// Builds an executable plan from the shared reader with the other arguments null, then
		// drains every result so the full execution is timed; the result is closed even if
		// iteration throws.
		TupleQueryResult r = TestUtil.getExecPlanFactory().create(reader, null, null, thePlan, null, null).execute(); 
		try {
			while(r.hasNext())
				r.next();
		}
		finally {
			r.close();
		}
	}
	
	/**
	 * Constants used by the hand-built plans; var(Value) turns each into a variable that carries
	 * its index ID.
	 */
	private static URI TEAM = new URIImpl("http://data.example/baseball/team/Team");
	private static URI HASTEAM = new URIImpl("http://data.example/baseball/team");
	private static URI HASPLAYER = new URIImpl("http://data.example/baseball/player");
	private static URI PLAYER = new URIImpl("http://data.example/baseball/Player");
	private static URI POSITION = new URIImpl("http://data.example/baseball/position/Position");
	private static URI HASPOSITION = new URIImpl("http://data.example/baseball/position");
	private static URI FIRSTBASE =  new URIImpl("http://data.example/baseball/position/FirstBase");
	private static URI ARI = new URIImpl("http://data.example/baseball/ARI");

	private static URI CAREER_BATTING = new URIImpl("http://data.example/baseball/careerBatting");
	private static URI HOMERUNS = new URIImpl("http://data.example/baseball/homeruns");
	
	/**
	 * Asks for the players linked to an entity whose position is FirstBase and whose team is ARI;
	 * getPlan7 is the matching hand-built plan, with ?uri as var 0 and ?phantomunrd as var 1.
	 */
	private static String query7 = 			"SELECT DISTINCT ?uri \n" + 
											"WHERE {\n" + 
    										"\t?phantomunrd <http://data.example/baseball/position> <http://data.example/baseball/position/FirstBase>.\n" + 
 											"\t?phantomunrd <http://data.example/baseball/team> <http://data.example/baseball/ARI>.\n" + 
    										"\t?phantomunrd <http://data.example/baseball/player> ?uri.\n" + 
    										"\t?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://data.example/baseball/Player>.\n" + 
											"}";
	/**
	 * One merge join pairs the position and team patterns on var 1 using OPS scans; the other
	 * pairs the player link with the Player type on var 0 using POS scans. A hash join then
	 * combines the two halves on their shared var 1.
	 */
	private static Plan getPlan7() {
		PlanNode right = PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.POS).bgp(var(1), var(HASPLAYER), var(0)).build())
				.right(PlanNodes.scan().order(IndexOrder.POS).bgp(var(0), var(RDF.TYPE), var(PLAYER)).build()).build();
		
		PlanNode left = PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.OPS).bgp(var(1), var(HASPOSITION), var(FIRSTBASE)).build())
				.right(PlanNodes.scan().order(IndexOrder.OPS).bgp(var(1), var(HASTEAM), var(ARI)).build()).build();
		
		PlanNode root = PlanNodes.join().hash().left(left).right(right).build();
		
		return distinctPlan(root);
	}
	
	/**
	 * Asks for the teams of first-base entities whose linked player is typed Player; in getPlan4,
	 * var 0 is ?uri, var 1 is ?phantomltkx and var 2 is ?goalbase.
	 */
	private static String query4 = 			"SELECT DISTINCT ?uri WHERE { \t\n" + 
            								"\t?phantomltkx <http://data.example/baseball/position> <http://data.example/baseball/position/FirstBase>. \t\n" + 
            								"\t?phantomltkx <http://data.example/baseball/player> ?goalbase. \t\n" + 
            								"\t?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://data.example/baseball/team/Team>. \n" + 
            								"\t?phantomltkx <http://data.example/baseball/team> ?uri. \t\n" + 
            								"\t?goalbase <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://data.example/baseball/Player>. \n" + 
											"}";

	/**
	 * First a merge join pairs the first-base pattern with the team link on var 1, and a hash join
	 * adds the Team type scan on var 0. A second hash join then adds the merge join of player link
	 * and Player type, joining on var 1.
	 */
	private static Plan getPlan4() {
		PlanNode right = PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.OPS).bgp(var(1), var(HASPOSITION), var(FIRSTBASE)).build())
				.right(PlanNodes.scan().order(IndexOrder.PSO).bgp(var(1), var(HASTEAM), var(0)).build()).build();
		PlanNode left = PlanNodes.scan().order(IndexOrder.OPS).bgp(var(0), var(RDF.TYPE), var(TEAM)).build();
		
		PlanNode root = PlanNodes.join().hash().left(left).right(right).build();
		
		right = PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.POS).bgp(var(1), var(HASPLAYER), var(2)).build())
				.right(PlanNodes.scan().order(IndexOrder.POS).bgp(var(2), var(RDF.TYPE), var(PLAYER)).build()).build();
		
		root = PlanNodes.join().hash().left(root).right(right).build();
		
		return distinctPlan(root);
	}
	
	/**
	 * Asks for the positions held by entities linked to a Team and to a Player; in getPlan6, var 0
	 * is ?uri, var 2 is ?var1, var 3 is ?phantom and var 4 is ?goal.
	 */
	private static String query6 =			"SELECT DISTINCT ?uri\n" + 
											"WHERE {\n" + 
											"\t?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://data.example/baseball/position/Position>.\n" +
											"\t?var1 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://data.example/baseball/team/Team>.\n" +
											"\t?phantom <http://data.example/baseball/player> ?goal.\n" +
											"\t?phantom <http://data.example/baseball/position> ?uri.\n" +
											"\t?phantom <http://data.example/baseball/team> ?var1.\n" +
											"\t?goal <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://data.example/baseball/Player>.\n" +
											"}";
	
	/**
	 * The team half merges the Team type with the team link on var 2, the player half merges the
	 * player link with the Player type on var 4, and a hash join combines them on var 3. A final
	 * hash join adds the merge of the Position type and the position link, again on var 3.
	 */
	private static Plan getPlan6() {
		PlanNode left = PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.OPS).bgp(var(2), var(RDF.TYPE), var(TEAM)).build())
				.right(PlanNodes.scan().order(IndexOrder.POS).bgp(var(3), var(HASTEAM), var(2)).build()).build();
		
		PlanNode right = PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.POS).bgp(var(3), var(HASPLAYER), var(4)).build())
				.right(PlanNodes.scan().order(IndexOrder.POS).bgp(var(4), var(RDF.TYPE), var(PLAYER)).build()).build();
				
		
		PlanNode root = PlanNodes.join().hash().left(left).right(right).build();
		
		right = PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.OPS).bgp(var(0), var(RDF.TYPE), var(POSITION)).build())
				.right(PlanNodes.scan().order(IndexOrder.POS).bgp(var(3), var(HASPOSITION), var(0)).build()).build();
		
		root = PlanNodes.join().hash().left(root).right(right).build();
		
		return distinctPlan(root);
	}
	
	/**
	 * The query main actually parses and times; getPlan14 builds a plan for it by hand with ?uri,
	 * ?phantom0, ?var1, ?goalbase, ?phantom1 and ?var2 as vars 0 to 5.
	 */
	private static String query14 = "SELECT DISTINCT ?uri\n" + 
									"WHERE \n" + 
									"{\n" + 
									"?phantom0 <http://data.example/baseball/position> ?uri.\n" + 
									"?phantom0 <http://data.example/baseball/team> ?var1.\n" + 
									"?phantom0 <http://data.example/baseball/player> ?goalbase.\n" + 
									"?goalbase <http://data.example/baseball/careerBatting> ?phantom1.\n" + 
									"?phantom1 <http://data.example/baseball/homeruns> ?var2.\n" + 
									"?var1 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://data.example/baseball/team/Team>.\n" + 
									"?uri <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://data.example/baseball/position/Position>.\n" + 
									"?goalbase <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://data.example/baseball/Player>.\n" + 
									
									"\n" + 
									"}";
	/**
	 * Starts with the player link merge-joined on var 3 to the merge of careerBatting and the
	 * Player type. It then adds three hash joins: the team link with the Team type on var 1, the
	 * position link with the Position type on var 1, and finally a PS scan of homeruns on var 4.
	 */
	public static Plan getPlan14() {
		BinaryPlanNode node = PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.POS).bgp(var(1), var(HASPLAYER), var(3)).build())
								.right(PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.PSO).bgp(var(3), var(CAREER_BATTING), var(4)).build())
										.right(PlanNodes.scan().order(IndexOrder.POS).bgp(var(3), var(RDF.TYPE), var(PLAYER)).build()).build()).build();
		
		node = PlanNodes.join().hash().left(node).right(PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.POS).bgp(var(1), var(HASTEAM), var(2)).build())
												.right(PlanNodes.scan().order(IndexOrder.OPS).bgp(var(2), var(RDF.TYPE), var(TEAM)).build()).build()).build();
		
		node = PlanNodes.join().hash().left(node).right(PlanNodes.join().merge().left(PlanNodes.scan().order(IndexOrder.POS).bgp(var(1), var(HASPOSITION), var(0)).build())
											.right(PlanNodes.scan().order(IndexOrder.OPS).bgp(var(0), var(RDF.TYPE), var(POSITION)).build()).build()).build();
		
		node = PlanNodes.join().hash().left(node).right(PlanNodes.scan().order(IndexOrder.PS).bgp(var(4), var(HOMERUNS), var(5)).build()).build();
		
		// The lookup covers vars 0 to 5.
		return distinctPlan(node);
	}
	
	/**
	 * The plan of the distinct values of var 0 over the given join tree.
	 */
	private static Plan distinctPlan(final PlanNode theRoot) {
		// The projection keeps only var 0 and distinct removes repeated rows, matching SELECT
		// DISTINCT ?uri. Every plan gets a six-entry lookup, which covers var 5, the highest index
		// any of these plans uses.
		final PlanNode aRoot = PlanNodes.distinct(PlanNodes.projection(MultiplexingProjection.of(0), theRoot));
		return Plan.builder().info(PlanVarInfo.create(getLookup(6), aRoot)).root(aRoot).build();
	}

	/**
	 * Names each index with the decimal string of 97 plus the index, so 0 maps to "97" and 5 to
	 * "102". The raw map is cast so that copyOf accepts it.
	 */
	private static ImmutableBiMap<Integer,String> getLookup(final int theSize) {
		HashBiMap lookup = HashBiMap.create();
		for (int i = 0; i < theSize; i++) {
			lookup.put(i, ""+(97+i));
		}
		
		return ImmutableBiMap.copyOf((Map) lookup);
	}
	
	/**
	 * A variable given only by its index, with no bound value.
	 */
	private static Variable var(final int theName) {
		return new Variable(theName);
	}
	
	private static Variable var(final Value theValue) {
		// A constant, built with index -1, the value and the value's ID from the reader's
		// mappings; called before main sets reader, it throws NullPointerException.
		return new Variable(-1, theValue, reader.getMappings().getID(theValue));
	}

}
