/*
 * Measures how close the index's selectivity statistics come to true join sizes. Each eval method
 * opens an index connection and builds ScanNode triple patterns over fixed URIs, resolved to IDs
 * through the index mappings. join folds the patterns into one join tree, plan wraps that tree in
 * a distinct projection and optimizes it, and cardinality executes it and counts the rows. The
 * same scans go to SelectivityStatistics.getCardinality, and the counted and estimated sizes are
 * printed side by side. main reads an index from disk and runs a single evaluation on it.
 */
package com.clarkparsia.stardog.statistics;

import com.clarkparsia.common.timer.GlobalTimer;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.BasePlanNodeVisitor;
import com.clarkparsia.stardog.plan.Costs;
import com.clarkparsia.stardog.plan.MultiplexingProjection;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.optimizer.AlgebraicVisitor;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.io.File;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.TupleQueryResult;

import static com.clarkparsia.stardog.index.IndexOrder.POS;
import static com.clarkparsia.stardog.index.IndexOrder.PSO;
import static com.clarkparsia.stardog.index.IndexOrder.SPO;

/**
 * All members are static, and the only state shared between methods is the value factory.
 */
public class StatsAccuracyEvaluator {

	/**
	 * Creates the URIs in eval1, eval2, eval3, eval4 and evalLUBM; evalSP2BQ6 and evalImplicitJoin
	 * build theirs with ValueFactoryImpl instead.
	 */
	private static final ValueFactory VF = StardogValueFactory.instance();

	/**
	 * Compares the counted and estimated size of two patterns that share subject variable 0 and
	 * predicate productFeature but have different product feature objects, so matching subjects
	 * must carry both features. Unlike eval2, the scans reach getCardinality without
	 * Costs.assignCost.
	 */
	public static void eval1(Index theIndex) throws Exception {
		IndexConnection aConn = theIndex.openConnection();

		String VOCABULARY = "http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/vocabulary/";
		String INSTANCES = "http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/instances/";

		URI prodFeature = VF.createURI(VOCABULARY + "productFeature");
		URI prodFeatureInst = VF.createURI(INSTANCES + "ProductFeature11202");
		URI prodFeatureInst2 = VF.createURI(INSTANCES + "ProductFeature1281");
		Variable var0 = new Variable(0);
		// Constant positions are Variables named -1 that carry both the URI and its mapped ID.
		// plan turns only positions without a value into plan variables, so here only variable 0
		// is projected and counted.
		Variable prodFeatureVar = new Variable(-1, prodFeature, theIndex.getMappings().getID(prodFeature));
		Variable prodFeatureInstVar = new Variable(-1, prodFeatureInst, theIndex.getMappings().getID(prodFeatureInst));
		Variable prodFeatureInst2Var = new Variable(-1, prodFeatureInst2, theIndex.getMappings().getID(prodFeatureInst2));

		ScanNode aScan1 = (ScanNode) PlanNodes.scan()
		                                      .subject(var0)
		                                      .predicate(prodFeatureVar)
		                                      .object(prodFeatureInstVar)
		                                      .order(SPO)
		                                      .build();
		ScanNode aScan2 = (ScanNode) PlanNodes.scan()
		                                      .subject(var0)
		                                      .predicate(prodFeatureVar)
		                                      .object(prodFeatureInst2Var)
		                                      .order(SPO)
		                                      .build();

		// The count runs over the optimized plan, while the estimate below is asked of the raw
		// two-scan list.
		Plan aExpectedPlan = plan(aConn, join(aScan1, aScan2));

		// cardinality returns a long row count, which is widened to double here so it can be
		// printed next to the estimate.
		double aExpectedCard = cardinality(aConn, aExpectedPlan);

		// The estimate receives the scans as a flat list, with no join tree, so it depends only on
		// the patterns and their shared variables.
		double aPredictedCard = aConn.getReader().getStatistics().getCardinality(Lists.<PlanNode>newArrayList(aScan1, aScan2));
		System.out.println("Correct: " + aExpectedCard + "; estimated: " + aPredictedCard);
		// The connection is closed only after both numbers are printed, because cardinality and
		// the estimate both read through it.
		aConn.close();
	}

	/**
	 * Seven POS patterns in two groups. The price, product (a fixed product instance), vendor,
	 * validTo and publisher patterns hang off subject variable 0. The country (a fixed country)
	 * and label patterns hang off variable 2, which is the vendor and publisher object. The result
	 * therefore combines a star on variable 0 with a second star on variable 2.
	 */
	public static void eval2(Index theIndex) throws Exception {
		IndexConnection aConn = theIndex.openConnection();

		String VOCABULARY = "http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/vocabulary/";
		String INSTANCES = "http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/instances/";

		URI price = VF.createURI(VOCABULARY + "price");
		URI product = VF.createURI(VOCABULARY + "product");
		URI productInst = VF.createURI(INSTANCES + "dataFromProducer377/Product18462");
		URI vendor = VF.createURI(VOCABULARY + "vendor");
		URI validTo = VF.createURI(VOCABULARY + "validTo");
		URI country = VF.createURI(VOCABULARY + "country");
		URI de = VF.createURI("http://downlode.org/rdf/iso-3166/countries#DE");
		URI publisher = VF.createURI("http://purl.org/dc/elements/1.1/publisher");
		URI label = VF.createURI("http://www.w3.org/2000/01/rdf-schema#label");

		Variable var0 = new Variable(0);
		Variable var2 = new Variable(2);

		// The reader is fetched once here and reused for every cost assignment below.
		IndexReader aReader = aConn.getReader();

		ScanNode aScan1 = (ScanNode) PlanNodes.scan()
		                                      .order(POS)
		                                      .subject(var0)
		                                      .predicate(new Variable(-1, price, theIndex.getMappings().getID(price)))
		                                      .object(new Variable(1))
		                                      .build();

		ScanNode aScan2 = (ScanNode) PlanNodes.scan()
		                                      .order(POS)
		                                      .subject(var0)
		                                      .predicate(new Variable(-1, product, theIndex.getMappings().getID(product)))
		                                      .object(new Variable(-1, productInst, theIndex.getMappings().getID(productInst)))
		                                      .build();

		ScanNode aScan3 = (ScanNode) PlanNodes.scan()
		                                      .order(POS)
		                                      .subject(var0)
		                                      .predicate(new Variable(-1, vendor, theIndex.getMappings().getID(vendor)))
		                                      .object(var2)
		                                      .build();

		ScanNode aScan4 = (ScanNode) PlanNodes.scan()
		                                      .order(POS)
		                                      .subject(var0)
		                                      .predicate(new Variable(-1, validTo, theIndex.getMappings().getID(validTo)))
		                                      .object(new Variable(4))
		                                      .build();

		ScanNode aScan5 = (ScanNode) PlanNodes.scan()
		                                      .order(POS)
		                                      .subject(var2)
		                                      .predicate(new Variable(-1, country, theIndex.getMappings().getID(country)))
		                                      .object(new Variable(-1, de, theIndex.getMappings().getID(de)))
		                                      .build();

		ScanNode aScan6 = (ScanNode) PlanNodes.scan()
		                                      .order(POS)
		                                      .subject(var2)
		                                      .predicate(new Variable(-1, label, theIndex.getMappings().getID(label)))
		                                      .object(new Variable(3))
		                                      .build();

		ScanNode aScan7 = (ScanNode) PlanNodes.scan()
		                                      .order(POS)
		                                      .subject(var0)
		                                      .predicate(new Variable(-1, publisher, theIndex.getMappings().getID(publisher)))
		                                      .object(var2)
		                                      .build();

		// Each costed node replaces the one built above, so the costed scans feed both the join
		// tree and the estimate.
		aScan1 = (ScanNode) Costs.assignCost(aReader.getStatistics(), aScan1);
		aScan2 = (ScanNode) Costs.assignCost(aReader.getStatistics(), aScan2);
		aScan3 = (ScanNode) Costs.assignCost(aReader.getStatistics(), aScan3);
		aScan4 = (ScanNode) Costs.assignCost(aReader.getStatistics(), aScan4);
		aScan5 = (ScanNode) Costs.assignCost(aReader.getStatistics(), aScan5);
		aScan6 = (ScanNode) Costs.assignCost(aReader.getStatistics(), aScan6);
		aScan7 = (ScanNode) Costs.assignCost(aReader.getStatistics(), aScan7);

		// join nests the seven scans left-deep, with aScan7 outermost on the left; the optimizer
		// may reorder them before execution.
		Plan aExpectedPlan = plan(aConn, join(aScan1, aScan2, aScan3, aScan4, aScan5, aScan6, aScan7));

		double aExpectedCard = cardinality(aConn, aExpectedPlan);

		double aPredictedCard = aConn.getReader().getStatistics().getCardinality(Lists.<PlanNode>newArrayList(
				aScan1,
				aScan2,
				aScan3,
				aScan4,
				aScan5,
				aScan6,
				aScan7));
		System.out.println("Correct: " + aExpectedCard + "; estimated: " + aPredictedCard);
		aConn.close();

	}

	/**
	 * Six PSO patterns. Title, reviewFor (a fixed product instance), reviewer, rating1 and rating2
	 * share subject variable 0. The name pattern is keyed on variable 2, the reviewer object, so
	 * the join links each item's subject to its reviewer's name.
	 */
	public static void eval3(Index theIndex) throws Exception {
		IndexConnection aConn = theIndex.openConnection();

		String VOCABULARY = "http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/vocabulary/";
		String INSTANCES = "http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/instances/";

		URI name = VF.createURI("http://xmlns.com/foaf/0.1/name");
		URI title = VF.createURI("http://purl.org/dc/elements/1.1/title");
		URI productInst = VF.createURI(INSTANCES + "dataFromProducer377/Product18462");
		URI reviewFor = VF.createURI(VOCABULARY + "reviewFor");
		URI reviewer = VF.createURI("http://purl.org/stuff/rev#reviewer");
		URI rating1 = VF.createURI(VOCABULARY + "rating1");
		URI rating2 = VF.createURI(VOCABULARY + "rating2");

		Variable var0 = new Variable(0);
		Variable var2 = new Variable(2); // var for reviewer

		// Predicates use Variable.of with the URI and its mapped ID, while the fixed object in
		// aScan3 uses the explicit -1 form; plan sees both as positions with a value.
		ScanNode aScan1 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(var2)
		                                      .predicate(Variable.of(name, theIndex.getMappings().getID(name)))
		                                      .object(new Variable(3))
		                                      .build();

		ScanNode aScan2 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(var0)
		                                      .predicate(Variable.of(title, theIndex.getMappings().getID(title)))
		                                      .object(new Variable(1))
		                                      .build();

		ScanNode aScan3 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(var0)
		                                      .predicate(Variable.of(reviewFor, theIndex.getMappings().getID(reviewFor)))
		                                      .object(new Variable(-1, productInst, theIndex.getMappings().getID(productInst)))
		                                      .build();

		ScanNode aScan4 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(var0)
		                                      .predicate(Variable.of(reviewer, theIndex.getMappings().getID(reviewer)))
		                                      .object(var2)
		                                      .build();

		ScanNode aScan5 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(var0)
		                                      .predicate(Variable.of(rating1, theIndex.getMappings().getID(rating1)))
		                                      .object(new Variable(4))
		                                      .build();

		ScanNode aScan6 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(var0)
		                                      .predicate(Variable.of(rating2, theIndex.getMappings().getID(rating2)))
		                                      .object(new Variable(5))
		                                      .build();

		// Statistics are fetched from the reader again for each call, instead of once as in
		// evalLUBM, and the costed nodes replace the built ones.
		aScan1 = (ScanNode) Costs.assignCost(aConn.getReader().getStatistics(), aScan1);
		aScan2 = (ScanNode) Costs.assignCost(aConn.getReader().getStatistics(), aScan2);
		aScan3 = (ScanNode) Costs.assignCost(aConn.getReader().getStatistics(), aScan3);
		aScan4 = (ScanNode) Costs.assignCost(aConn.getReader().getStatistics(), aScan4);
		aScan5 = (ScanNode) Costs.assignCost(aConn.getReader().getStatistics(), aScan5);
		aScan6 = (ScanNode) Costs.assignCost(aConn.getReader().getStatistics(), aScan6);

		// The projected variables are 0 through 5, collected from the unbound positions of all six
		// scans.
		Plan aExpectedPlan = plan(aConn, join(aScan1, aScan2, aScan3, aScan4, aScan5, aScan6));

		double aExpectedCard = cardinality(aConn, aExpectedPlan);

		double aPredictedCard = aConn.getReader().getStatistics().getCardinality(Lists.<PlanNode>newArrayList(
				aScan1,
				aScan2,
				aScan3,
				aScan4,
				aScan5,
				aScan6));
		System.out.println("Correct: " + aExpectedCard + "; estimated: " + aPredictedCard);
		aConn.close();

	}

	/**
	 * A star of three PSO patterns on subject variable 0, one each for email address, telephone
	 * and name. The counted size is the number of distinct bindings of variables 0 to 3. No
	 * Costs.assignCost step happens before the estimate.
	 */
	public static void eval4(Index theIndex) throws Exception {
		IndexConnection aConn = theIndex.openConnection();

		String VOCABULARY = "http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#";

		URI emailUri = VF.createURI(VOCABULARY + "emailAddress");
		URI telephoneUri = VF.createURI(VOCABULARY + "telephone");
		URI nameUri = VF.createURI(VOCABULARY + "name");

		// Each scan builds its own Variable for subject 0; they are matched by name, the number
		// passed to the constructor.
		ScanNode aScan1 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(new Variable(0))
		                                      .predicate(Variable.of(emailUri, theIndex.getMappings().getID(emailUri)))
		                                      .object(new Variable(2))
		                                      .build();

		ScanNode aScan2 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(new Variable(0))
		                                      .predicate(Variable.of(telephoneUri, theIndex.getMappings().getID(telephoneUri)))
		                                      .object(new Variable(3))
		                                      .build();

		ScanNode aScan3 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(new Variable(0))
		                                      .predicate(Variable.of(nameUri, theIndex.getMappings().getID(nameUri)))
		                                      .object(new Variable(1))
		                                      .build();

		// join(aScan1, aScan2, aScan3) yields join(left aScan3, right join(left aScan2, right
		// aScan1)) before optimization.
		Plan aExpectedPlan = plan(aConn, join(aScan1, aScan2, aScan3));

		double aExpectedCard = cardinality(aConn, aExpectedPlan);

		double aPredictedCard = aConn.getReader().getStatistics().getCardinality(Lists.<PlanNode>newArrayList(
				aScan1,
				aScan2,
				aScan3));
		System.out.println("Correct: " + aExpectedCard + "; estimated: " + aPredictedCard);
		aConn.close();
	}

	/**
	 * Statistics are read once into stats and shared by every cost assignment in this method.
	 */
	public static void evalLUBM(Index theIndex) throws Exception {
		IndexConnection aConn = theIndex.openConnection();
		SelectivityStatistics stats = aConn.getReader().getStatistics();

		String VOCABULARY = "http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#";

		URI dept = VF.createURI(VOCABULARY + "Department");
		URI memberOf = VF.createURI(VOCABULARY + "memberOf");
		URI subOrganizationOf = VF.createURI(VOCABULARY + "subOrganizationOf");
		URI uni0 = VF.createURI("http://www.University0.edu");

		ScanNode aScan1 = (ScanNode) PlanNodes.scan()
		                                      .order(POS)
		                                      .subject(new Variable(1))
		                                      .predicate(Variable.of(subOrganizationOf, theIndex.getMappings().getID(subOrganizationOf)))
		                                      .object(new Variable(-1, uni0, theIndex.getMappings().getID(uni0)))
		                                      .build();

		ScanNode aScan2 = (ScanNode) PlanNodes.scan()
		                                      .order(POS)
		                                      .subject(new Variable(0))
		                                      .predicate(Variable.of(memberOf, theIndex.getMappings().getID(memberOf)))
		                                      .object(new Variable(1))
		                                      .build();

		// The subject is variable 1, the same variable that is the memberOf object in aScan2, so
		// joining these two scans keeps only memberships in resources typed Department.
		ScanNode aScan3 = (ScanNode) PlanNodes.scan()
		                                      .order(POS)
		                                      .subject(new Variable(1))
		                                      .predicate(Variable.of(RDF.TYPE, theIndex.getMappings().getID(RDF.TYPE)))
		                                      .object(new Variable(-1, dept, theIndex.getMappings().getID(dept)))
		                                      .build();

		// All three scans are costed, but only aScan2 and aScan3 are used afterwards.
		aScan1 = (ScanNode) Costs.assignCost(stats, aScan1);
		aScan2 = (ScanNode) Costs.assignCost(stats, aScan2);
		aScan3 = (ScanNode) Costs.assignCost(stats, aScan3);

		// The counted plan projects variables 0 and 1, so it counts distinct member and department
		// pairs.
		Plan aExpectedPlan = plan(aConn, join(aScan2, aScan3));

		double aExpectedCard = cardinality(aConn, aExpectedPlan);

		// The estimate is given the same two scans that were joined above, which keeps the two
		// printed numbers comparable.
		double aPredictedCard = aConn.getReader().getStatistics().getCardinality(Lists.<PlanNode>newArrayList(
				aScan2, aScan3));
		System.out.println("Correct: " + aExpectedCard + "; estimated: " + aPredictedCard);
		aConn.close();
	}

	/**
	 * Four PSO patterns share subject variable 0 for the issued, rdf:type and creator predicates.
	 * The type object, variable 3, is itself the subject of an rdfs:subClassOf pattern with a
	 * fixed class URI. The scans are costed, but only the estimate is computed from the index.
	 */
	public static void evalSP2BQ6(Index theIndex) throws Exception {
		IndexConnection aConn = theIndex.openConnection();
		SelectivityStatistics stats = aConn.getReader().getStatistics();

		// These URIs come from ValueFactoryImpl, not VF, and the index mappings resolve each one
		// to its ID.
		URI issued = (ValueFactoryImpl.getInstance()).createURI("http://purl.org/dc/terms/issued");
		URI creator = (ValueFactoryImpl.getInstance()).createURI("http://purl.org/dc/elements/1.1/creator");
		URI document = (ValueFactoryImpl.getInstance()).createURI("http://xmlns.com/foaf/0.1/Document");

		ScanNode aScan1 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(new Variable(0))
		                                      .predicate(Variable.of(issued, theIndex.getMappings().getID(issued)))
		                                      .object(new Variable(1))
		                                      .build();

		ScanNode aScan3 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(new Variable(0))
		                                      .predicate(Variable.of(RDF.TYPE, theIndex.getMappings().getID(RDF.TYPE)))
		                                      .object(new Variable(3))
		                                      .build();

		ScanNode aScan2 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(new Variable(0))
		                                      .predicate(Variable.of(creator, theIndex.getMappings().getID(creator)))
		                                      .object(new Variable(2))
		                                      .build();

		// Variable 3 links this pattern to the type object of aScan3, so the estimate covers a
		// two-step chain from subject to type to superclass.
		ScanNode aScan4 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(new Variable(3))
		                                      .predicate(Variable.of(RDFS.SUBCLASSOF, theIndex.getMappings().getID(RDFS.SUBCLASSOF)))
		                                      .object(new Variable(-1, document, theIndex.getMappings().getID(document)))
		                                      .build();

		aScan1 = (ScanNode) Costs.assignCost(stats, aScan1);
		aScan2 = (ScanNode) Costs.assignCost(stats, aScan2);
		aScan3 = (ScanNode) Costs.assignCost(stats, aScan3);
		aScan4 = (ScanNode) Costs.assignCost(stats, aScan4);

		// No plan is built or executed here, so the printed correct value is this constant and
		// only the estimate comes from the index.
		double aExpectedCard = 0.0;

		double aPredictedCard = aConn.getReader().getStatistics().getCardinality(Lists.<PlanNode>newArrayList(
				aScan1, aScan2, aScan3, aScan4));
		System.out.println("Correct: " + aExpectedCard + "; estimated: " + aPredictedCard);
		aConn.close();
	}

	/**
	 * Two scans with no variable in common: name on subject 0 with object 1, and creator on
	 * subject 2 with object 3. They are related only by a filter that requires variable 0 to equal
	 * variable 3. This checks whether the estimate accounts for a join expressed through equality
	 * rather than a shared variable.
	 */
	public static void evalImplicitJoin(Index theIndex) throws Exception {
		IndexConnection aConn = theIndex.openConnection();
		SelectivityStatistics stats = aConn.getReader().getStatistics();

		URI name = (ValueFactoryImpl.getInstance()).createURI("http://xmlns.com/foaf/0.1/name");
		URI creator = (ValueFactoryImpl.getInstance()).createURI("http://purl.org/dc/elements/1.1/creator");

		// bgp sets subject, predicate and object in one call instead of the three separate setters
		// used elsewhere.
		ScanNode aScan1 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .bgp(new Variable(0), new Variable(-1, name, theIndex.getMappings().getID(name)), new Variable(1))
		                                      .build();


		ScanNode aScan2 = (ScanNode) PlanNodes.scan()
		                                      .order(PSO)
		                                      .subject(new Variable(2))
		                                      .predicate(new Variable(-1, creator, theIndex.getMappings().getID(creator)))
		                                      .object(new Variable(3))
		                                      .build();

		aScan1 = (ScanNode) Costs.assignCost(stats, aScan1);
		aScan2 = (ScanNode) Costs.assignCost(stats, aScan2);

		// The filter sits above the cross join of the two scans. The visitor in plan still reaches
		// both scans, so variables 0 to 3 are all projected.
		Plan aExpectedPlan = plan(aConn, PlanNodes.filter(ValueProviders.eq(PlanNodes.var(0), PlanNodes.var(3)), join(aScan1, aScan2)));

		double aExpectedCard = cardinality(aConn, aExpectedPlan);

		// The visitor runs over the optimized plan's root node, not the hand-built scans.
		final AlgebraicVisitor aAlgebraicVisitor = new AlgebraicVisitor();
		aExpectedPlan.getNode().accept(aAlgebraicVisitor);

		// The estimate uses the node list of the first scope the visitor collected, so it reflects
		// whatever the optimizer did with the filter and join. It needs at least one scope, or
		// get(0) throws.
		double aPredictedCard = aConn.getReader().getStatistics().getCardinality(aAlgebraicVisitor.getScopes().get(0));
		System.out.println("Correct: " + aExpectedCard + "; estimated: " + aPredictedCard);
		aConn.close();
	}

	/**
	 * Reads a prebuilt index from the directory given first, or a fixed local one, and runs only the SP2B query 6
	 * evaluation.
	 */
	public static void main(String[] theArgs) throws Exception {
		// The first argument, when present, is the index directory; otherwise a fixed local
		// directory is read.
		Index aIndex = TestUtil.getIndexIO().read(new File(theArgs.length > 0 ? theArgs[0] : "/home/someuser/cp/stardog_home/sp2b5m"));
	  	evalSP2BQ6(aIndex);
	  	// Prints every GlobalTimer timer. The exec timer appears only if cardinality ran, which
	  	// evalSP2BQ6 does not do.
	  	GlobalTimer.timers.print();
	}

	/**
	 * Executes thePlan through the test exec plan factory, passing only the reader and the plan,
	 * then drains the result. Because plan wraps the tree in a distinct projection, the returned
	 * count is the number of distinct bindings of the projected variables.
	 */
	private static long cardinality(IndexConnection theConn, Plan thePlan) throws Exception {
		// Execution is started before the try block, so setting up and starting the query fall
		// outside the exec timer.
		TupleQueryResult aResult = TestUtil.getExecPlanFactory().create(theConn.getReader(), null, null, thePlan, null, null).execute();

		try {
			// The exec timer covers only the iteration over results.
			GlobalTimer.start("exec");
			long count = 0;
			while (aResult.hasNext()) {
				count++;
				// next() must be called for hasNext() to advance; the row values themselves are
				// never used.
				aResult.next();
			}
			GlobalTimer.stop("exec");
			return count;
		}
		finally {
			// The result is closed in finally, so it is released even when iteration throws.
			aResult.close();
		}
	}

	// Builds a distinct plan projecting every unbound scan variable, then optimizes it
	private static Plan plan(IndexConnection theConn, PlanNode aNode) throws StardogException {
		// PlanVarInfo is filled while walking the tree. Each unbound position registers its
		// variable and role once per occurrence, while the proj set keeps each name once; in
		// eval1, variable 0 appears in both scans and proj ends up as {0}.
		PlanVarInfo.Builder aBuilder = PlanVarInfo.builder();
		final Set<Integer> proj = Sets.newHashSet();
		// Only the ScanNode visit is overridden, so joins and filters are handled by
		// BasePlanNodeVisitor. aBuilder must stay effectively final for the anonymous class to use
		// it.
		aNode.accept(new BasePlanNodeVisitor() {

			@Override
			public void visit(ScanNode theNode) {
				// A position that carries a value, such as the constants built with name -1, adds
				// nothing to the plan info or the projection.
				if (!theNode.getSubject().hasValue()) {
					aBuilder.addVar(theNode.getSubject().getName());
					aBuilder.addSubject(theNode.getSubject().getName());
					proj.add(theNode.getSubject().getName());
				}
				if (!theNode.getPredicate().hasValue()) {
					aBuilder.addVar(theNode.getPredicate().getName());
					aBuilder.addPredicate(theNode.getPredicate().getName());
					proj.add(theNode.getPredicate().getName());
				}
				if (!theNode.getObject().hasValue()) {
					aBuilder.addVar(theNode.getObject().getName());
					aBuilder.addObject(theNode.getObject().getName());
					proj.add(theNode.getObject().getName());
				}
			}


		});

		// The projection's column order follows HashSet iteration, which no later step depends on,
		// since cardinality only counts rows.
		MultiplexingProjection aProj = MultiplexingProjection.builder()
		                                                     .add(Ints.toArray(proj))
		                                                     .build();

		// The plan info receives the same set as the projection node, so both describe the same
		// output variables.
		aBuilder.setProjection(proj);
		// Distinct sits above the projection, so rows that differ only in variables that are not
		// projected collapse into one.
		Plan aPlan = Plan.builder()
				.info(aBuilder.build())
				.root(PlanNodes.distinct(PlanNodes.projection(aProj, aNode)))
				.build();

		// Optimization may reorder or rewrite the tree using reader statistics, and the returned
		// plan replaces the one just built.
		aPlan = OptimizationPipeline.optimize(theConn.getReader(), aPlan);
		return aPlan;
	}

	/**
	 * Folds the arguments into a left-deep join tree. For example, join(a, b, c) becomes join(left
	 * c, right join(left b, right a)). A single argument is returned unchanged, and an empty
	 * argument list throws on theScans[0].
	 */
	private static PlanNode join(PlanNode... theScans) {
		PlanNode aNode = theScans[0];
		for (int i = 1; i < theScans.length; i++) {
			// Each new scan goes on the left and the tree built so far on the right, and every
			// join gets key 0, whatever scans it combines.
			aNode = PlanNodes.join().right(aNode).left(theScans[i]).joinKey(0).build();
		}
		return aNode;
	}
}
