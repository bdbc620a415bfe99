/*
 * Builds a disk index from an RDF/XML file and then samples distinct subjects, predicates and
 * objects from it with a SPARQL query. main clears and recreates the TEST_SUITE directory, bulk
 * loads the file, and opens a connection and reader held in static fields. getSignature, runQuery
 * and getStats all read through that reader, so they work only after main has set it. Each query
 * goes through the same steps: parse the SPARQL, generate a plan, optimize it against the reader,
 * wrap it in an executable plan, then iterate the results.
 */
package com.clarkparsia.stardog.statistics;

import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.StardogIndexLoader;
import com.clarkparsia.stardog.index.TestUtils;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.io.disk.ChannelFile;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.eval.ExecutablePlan;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.openrdf.rio.RDFFormat;

public class StatsEvaluator {
   private static Index mStore;
   private static IndexConnection mConn;
   /**
    * Set once by main after the index is built; every query helper reads through it.
    */
   private static IndexReader mReader;
   private static final ExecutablePlanFactory factory = TestUtil.getExecPlanFactory();
   final static String DATA = "/Users/someuser/data/lubm1.owl";

   public static void main(String[] args) throws Exception {
      File indexDir = new File("TEST_SUITE");

      // Deleting the old directory first means each run loads into an empty index instead of
      // adding to earlier data.
      if (indexDir.exists()) {
         FileUtil.deltree(indexDir);
      }

      new DiskDirectory(new File("TEST_SUITE"), new ChannelFile.Factory());

      IndexBulkLoader aLoader = TestUtils.newDiskIndexLoader(new File("TEST_SUITE"));

      System.out.println("Loading data...");

      // A first command-line argument, if given, replaces the DATA default; the stream is always
      // parsed as RDF/XML.
      FileInputStream aIn = new FileInputStream(args.length > 0 ? args[0] : DATA);
      try {
         StardogIndexLoader.load(aLoader, aIn, RDFFormat.RDFXML);
      }
      finally {
         // Closed in finally so the input is released even when parsing throws, before build is
         // reached.
         aIn.close();
      }
      // build completes the bulk load; the connection and reader can only be opened after it.
      mStore = aLoader.build();
      mConn = mStore.openConnection();
      mReader = mConn.getReader();

      System.out.println("Data loaded, getting some signature.... ");

      getSignature(10, 10, 10);
   }

   // Collects up to the given numbers of distinct subjects, predicates and objects from the data
   private static Set<Value>[] getSignature(int theSubNum, int thePredNum, int theObjNum) throws Exception {
      // Index 0 holds subjects, 1 predicates, 2 objects; the constructor arguments are initial
      // capacities, and the loop below enforces the limits.
      Set<Value>[] aSig = new HashSet[] {new HashSet(theSubNum), new HashSet(thePredNum), new HashSet(theObjNum)};

      String aQueryStr = "SELECT DISTINCT ?s ?p ?o WHERE { ?s ?p ?o .}";

      // Know the subjects, predicates and objects:

      ParsedQuery aQuery = new SPARQLParser().parseQuery(aQueryStr, "http://www.base.example");

      Plan aPlan = TestUtil.getPlanGenerator().createPlan(mReader, aQuery);

      aPlan = OptimizationPipeline.optimize(mReader, aPlan);

      ExecutablePlan aExecPlan = factory.create(mReader, null, null, aPlan, null, null);

      TupleQueryResult aResults = aExecPlan.execute();


      try {
         // Reading stops once all three sets are full or the results run out; for example, with
         // limits 10, 10, 10 and only 3 distinct predicates in the data, every result is read.
         while (aResults.hasNext() && (aSig[0].size() < theSubNum || aSig[1].size() < thePredNum || aSig[2].size() < theObjNum)) {
            BindingSet aSet = aResults.next();

            // Each set takes values only while below its own limit, so a set that fills early
            // stops growing while the others continue; repeated values leave a set unchanged.
            if (aSig[0].size() < theSubNum) {
               aSig[0].add(aSet.getValue("s"));
            }
            if (aSig[1].size() < thePredNum) {
               aSig[1].add(aSet.getValue("p"));
            }
            if (aSig[2].size() < theObjNum) {
               aSig[2].add(aSet.getValue("o"));
            }

         }
      }
      finally {
         // Closing in finally releases the result iteration even when the loop stops early.
         aResults.close();
      }

      return aSig;
   }

   private static <T> T pickRandom(Collection<T> theValues) {
      // Seeding from nanoTime varies the pick between calls; copying to a list gives index access,
      // and an empty collection makes nextInt throw.
      Random aRnd = new Random(System.nanoTime());

      return new ArrayList<T>(theValues).get(aRnd.nextInt(theValues.size()));
   }

    private static void getStats(Variable[] theVars1, Variable[] theVars2)
           throws IndexException {
       System.out.println(Arrays.toString(theVars1));
       System.out.println(Arrays.toString(theVars2));

       // Estimates the cardinality of two SPO-ordered scans, each built from the three variables
       // of one array as subject, predicate and object.
       double aEst =  mReader.getStatistics().getCardinality(Arrays.asList(new PlanNode[] {
               PlanNodes.scan().order(IndexOrder.SPO).bgp(theVars1[0], theVars1[1], theVars1[2]).build(),
               PlanNodes.scan().order(IndexOrder.SPO).bgp(theVars2[0], theVars2[1], theVars2[2]).build()}));

       System.out.println("Estimated: " + aEst + " triples");
   }

    private static void runQuery(String theQueryStr) throws Exception {

      ParsedQuery aQuery = new SPARQLParser().parseQuery(theQueryStr, "http://www.base.example");

      Plan aPlan = TestUtil.getPlanGenerator().createPlan(mReader, aQuery);

      aPlan = OptimizationPipeline.optimize(mReader, aPlan);

      ExecutablePlan aExecPlan = factory.create(mReader, null, null, aPlan, null, null);

      System.out.println(aExecPlan);

      //EVAL
      TupleQueryResult aResults = aExecPlan.execute();

      long aCnt = 0;

      while (aResults.hasNext()) {
         BindingSet aSet = aResults.next();

         aCnt++;

         // Counting stops at ten million, so the printed count never exceeds 10,000,000.
         if (aCnt >= 10*1000*1000) {
            break;
         }

      }

      System.out.println("Executed. Results: " + aCnt + " triples");

   }

}
