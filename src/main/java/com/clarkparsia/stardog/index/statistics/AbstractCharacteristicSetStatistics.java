package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.common.graph.Edge;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A characteristic set based statistics implementation. The class provides
 * built-in estimation for all query patterns with at least one bound element.
 * 
 * Cardinality estimates are normalized (if applicable) to the number of total triples in the
 * graph whose cardinality is provided by {@link IndexReader#size()}.
 * 
 */
public abstract class AbstractCharacteristicSetStatistics extends AbstractStatistics implements
		SelectivityStatistics  {
	
	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractCharacteristicSetStatistics.class);

	private AbstractCharacteristicSets characteristicSets = null;

	private PropertyStatistics propertyStatistics = null;

	private ObjectStatistics objectStatistics = null;

	public AbstractCharacteristicSetStatistics(final Index index) {
		super(index);
	}

	/**
	 * Returns the characteristic sets
	 * 
	 */
	public AbstractCharacteristicSets getCharacteristicSets() {
		return characteristicSets;
	}

	protected void setCharacteristicSets(AbstractCharacteristicSets characteristicSets) {
		this.characteristicSets = characteristicSets;
	}

	@Override
	public PropertyStatistics getPropertyStatistics() throws IndexException {
		assertNotClosed();
		// Before any statistics are set, a fresh empty instance is returned on each call and is
		// not kept.
		return propertyStatistics == null ? new PropertyStatistics() : propertyStatistics;
	}

	protected void setPropertyStatistics(PropertyStatistics propertyStatistics) {
		this.propertyStatistics = propertyStatistics;
	}

	@Override
	public ObjectStatistics getObjectStatistics() throws IndexException {
		assertNotClosed();
		// Before any statistics are set, fresh zero-count statistics are returned on each call and
		// are not kept.
		return objectStatistics == null ? new ObjectStatistics(0, 0) : objectStatistics;
	}

	protected void setObjectStatistics(ObjectStatistics objectStatistics) {
		this.objectStatistics = objectStatistics;
	}

	/**
	 * Returns the approximate cardinality of the starGraph represented by the
	 * scan operations. Currently it can only be applied to star graphs, since
	 * they can be efficiently computed using characteristic sets.
	 * 
	 */
	@Override
	public double getCardinality(final Collection<PlanNode> planNodes) throws IndexException {
		assertNotClosed();

		IndexConnection conn = null;
		
		try  {
		conn = getIndex().openConnection();
		final IndexReader reader = conn.getReader();

		if (planNodes.size() == 1) {
			// special case: single triple scan
			final ScanNode scan = (ScanNode) planNodes.iterator().next();
			// A lone pattern has no joins, so its estimate comes straight from the index.
			return EstimateCardinality.getCardinality(reader, scan.getSubject(), scan.getPredicate(), scan.getObject(),
					scan.getNamedGraphs());
		}

		// construct a query graph 
		JoinGraph queryGraph = buildJoinGraph(planNodes);
		// Only scans with an unbound subject enter the star graph; bound-subject scans are left to
		// edge factors or counted as dangling nodes.
		RDFQueryGraph starGraph = buildQueryGraph(queryGraph);
		
		// find FDs of the form s->o
		eliminateFunctionalDependencies(queryGraph, starGraph);
		
		// cumulative product of star subgraph cardinalities
		double numerator = subjectStarCardinality(reader, starGraph, queryGraph);
		// a list of scans sorted by their selectivity
		List<ScanNode> scans = sortBoundScanNodes(planNodes, queryGraph.getGraph().getUnmarkedVertices(), reader);

		// remaining object-to-subject or object-to-object joins
		for (final Edge<PlanNode, Integer> e : queryGraph.getGraph().getUnmarkedEdges()) {
			// Edges already marked by the star or quasi-functional steps are skipped; each
			// remaining join scales the estimate by its own factor.
			numerator *= edgeCardinalityFactor(e, queryGraph, scans, reader);
		}

		// multiply in each dangling node separately
		for (final PlanNode n : queryGraph.getGraph().getUnmarkedVertices()) {
			// Scans still unmarked are multiplied in as a cross product.
			numerator *= n.getCardinality();
		}

		return numerator;
		}
		catch (Exception e) {
			// Any failure gives an estimate of 1 instead of an exception, so planning can go on.
			LOGGER.warn("Exception occurred during cardinality estimation", e);
			// return some bogus cardinality to distort query plan generation as little as possible
			return 1;
		}
		finally {
			// The connection is closed on every path, including the single-scan return.
			IndexUtils.closeQuietly(conn);
		}
	}

	/**
	 * Returns the object-bound scan nodes sorted by their selectivity, used to perform
	 * the quasi FD check. An empty list is returned if the most selective scan
	 * is not among the unvisited nodes.
	 */
	private List<ScanNode> sortBoundScanNodes(Collection<PlanNode> planNodes, Set<PlanNode> unvisitedNodes, final IndexReader reader) {
		
		final List<ScanNode> boundScans = Lists.newArrayList(); 
		// collect all object-bound scans
		for (PlanNode planNode: planNodes) {
			if (planNode.getType()==OperatorType.Scan) {
				if (((ScanNode)planNode).getObject().hasValue()) {
					boundScans.add((ScanNode)planNode);
				}
			}
		}
		// order scans according to their selectivity
		Collections.sort(boundScans, new Comparator<ScanNode>() {
			@Override
			public int compare(ScanNode scanNode, ScanNode scanNode2) {
				// Scans with the lower selectivity ratio sort first.
				return Double.compare(scanSelectivity(reader, scanNode), scanSelectivity(reader, scanNode2));
			}
		});
		
		// When the most selective bound scan was already visited, the empty list turns off the
		// bound-scan shortcut in edgeCardinalityFactor.
		return !boundScans.isEmpty() && !unvisitedNodes.contains(boundScans.get(0)) ? Collections.<ScanNode>emptyList() : boundScans;
	}
	
	/**
	 * Works back from variables with no outgoing edges. An edge into an unbound o is removed when
	 * its subject is itself the object of another pattern and its predicate is quasi-functional,
	 * and its scan is marked as used. Subjects left with no outgoing edges join the work list, so
	 * chains collapse from the leaves inward.
	 */
	protected void eliminateFunctionalDependencies(final JoinGraph queryGraph, RDFQueryGraph starGraph) throws IndexException {
		// eliminate functional dependencies
		// pick nodes of out degree = 0
		final List<Variable> work = Lists.newArrayList();
		for (Variable var: starGraph.getGraph().getVertices()) {
			if (starGraph.getGraph().getOutgoingEdges(var).isEmpty()) {
				work.add(var);
			}
		}
		while(!work.isEmpty()) {
			final Variable o = work.remove(0);
			final Set<Edge<Variable, ScanNode>> dependencies = Sets.newHashSet();

			for (Edge<Variable, ScanNode> dependency: starGraph.getGraph().getIncomingEdges(o)) {
				// if there's a predicate whose objects are distinctly different from subjects mark it for removal from the star graph
				// but mark the predicate as used
				if (!starGraph.getGraph().getIncomingEdges(dependency.getStart()).isEmpty() && !o.hasValue()) {
					// quasi functional => prime characteristic candidate
					if (getPropertyStatistics().isQuasiFunctional(dependency.getLabel().getPredicate().getIndex())) {
						dependencies.add(dependency);
						markNodesAndEdges(queryGraph, Collections.singleton(dependency.getLabel()));
					}
				}
			}

			for (Edge<Variable, ScanNode> curEdge: dependencies) {
				starGraph.getGraph().removeEdge(curEdge);
				if (starGraph.getGraph().getOutgoingEdges(curEdge.getStart()).isEmpty()) {
					work.add(curEdge.getStart());
				}
			}
			// o is dropped only once nothing points to it.
			if (starGraph.getGraph().getIncomingEdges(o).isEmpty()) {
				starGraph.getGraph().removeVertex(o);
			}
		}
	}

	/**
	 * Multiplier for one join edge. A subject-object join through the most selective bound scan
	 * returns that scan's selectivity, and one through a quasi-functional predicate returns 1 and
	 * marks the scan so it is not counted again as dangling. Otherwise the factor is a join
	 * cardinality over the triple count squared.
	 */
	private double edgeCardinalityFactor(final Edge<PlanNode, Integer> e, final JoinGraph queryGraph,
			final List<ScanNode> boundScans, IndexReader reader) throws IndexException {
		double factor = 1;

		final PlanNode vs = e.getStart();
		final PlanNode ve = e.getEnd();
		final ScanNode scanNodeSource = vs.getType() == OperatorType.Scan ? (ScanNode) vs : null;
		final ScanNode scanNodeTarget = ve.getType() == OperatorType.Scan ? (ScanNode) ve : null;
		final boolean joinedScans = (scanNodeSource != null && scanNodeTarget != null);
		
		boolean so = false;
		boolean oo = false;
		Variable predicateConnector = null;
		
		// edge identifies the join variable
		final int joinVarId = e.getLabel().intValue();

		if (vs.getSubjectVars().contains(joinVarId) && ve.getObjectVars().contains(joinVarId)) {
			// vs is a subject and ve is an object
			
			so = true;
			
			if (joinedScans && scanNodeSource.getPredicate().hasValue()) {
				if (!boundScans.isEmpty() && scanNodeSource==boundScans.get(0)) {
					// quasi-functionality test
					// simply report a factor corresponding to the selectivity of the bound scan
					return scanSelectivity(reader, scanNodeSource);
				}
				if (getPropertyStatistics().isQuasiFunctional(scanNodeSource.getPredicate().getIndex())) {
					queryGraph.getGraph().mark(scanNodeSource);
					return 1;
				}
			}
		} else if (vs.getObjectVars().contains(joinVarId) && ve.getSubjectVars().contains(joinVarId)) {
			// vs is an object and ve is a subject

			so = true;

			if (joinedScans && scanNodeTarget.getPredicate().hasValue()) {
				if (!boundScans.isEmpty() && scanNodeTarget==boundScans.get(0)) {
					// quasi functionality sub-check
					// simply report a factor corresponding to the selectivity of the bound scan
					return scanSelectivity(reader, scanNodeTarget);
				}
				if (getPropertyStatistics().isQuasiFunctional(scanNodeTarget.getPredicate().getIndex())) {
					queryGraph.getGraph().mark(scanNodeTarget);
					return 1;
				}
			}
		}
		else if (vs.getObjectVars().contains(joinVarId) && ve.getObjectVars().contains(joinVarId)) {
			// vs is object and ve is object
			oo = true;
		}
		
		if (oo) {
			boolean useGeneric = true;
			// Predicate-specific statistics apply only when both scans share the same predicate.
			if (joinedScans && scanNodeSource.getPredicate().equals(scanNodeTarget.getPredicate())) {
				predicateConnector = scanNodeSource.getPredicate();
			}

			if (predicateConnector != null && predicateConnector.hasValue()) {
				double ooCardinality = getPropertyStatistics().getObjectObjectCardinality(predicateConnector.getIndex());
				// A zero per-predicate count falls through to the generic estimate.
				if (ooCardinality>0) {
					long m = EstimateCardinality.getCardinality(reader, new Variable(0), predicateConnector, new Variable(1));
					if (m>0) {
						// x P o && y P o unaffected by pairs (x.y) that don't share an edge
						factor = factor * ooCardinality / Math.pow(m, 2);
					}
					else {
						// A predicate with no triples makes the join empty.
						factor = 0;
					}
					useGeneric = false;
				}
			}
			if (useGeneric) {
				factor = factor * getObjectStatistics().getObjectObjectCardinality() / Math.pow(reader.size(),2);
			}
		} else if (so) {
			// For example, 5,000 object-subject pairs in a graph of 100 triples gives 5000 / 10000
			// = 0.5.
			factor = factor * getObjectStatistics().getObjectSubjectCardinality() / Math.pow(reader.size(), 2);
		}
		
		return factor;
	}

	/**
	 * The share of the subject and predicate matches that also match the object; 20 of 200 gives
	 * 0.1.
	 */
	private double scanSelectivity(final IndexReader r, final ScanNode s) {
		// -2 selects all named graphs
		double unboundedCardinality = EstimateCardinality.getCardinality(r, s.getSubject(), s.getPredicate(), s.getObject(), -2L);
		double boundedCardinality = EstimateCardinality.getCardinality(r, s.getSubject(), s.getPredicate(), new Variable(-1), -2L);
		return boundedCardinality == 0 ? 0 : 1 * unboundedCardinality / boundedCardinality;
	}
	
	
	/**
	 * Marks every scan in the set but only the edges with both ends in it; edges leaving the set
	 * stay open for edgeCardinalityFactor.
	 */
	private void markNodesAndEdges(final JoinGraph g, Set<ScanNode> starGraph) {
		for (ScanNode scan: starGraph) {
			g.getGraph().mark(scan);
			// mark connections between the scans
			for (final Edge<PlanNode, Integer> ie : g.getGraph().getIncidentEdges(scan)) {
				if (containsNode(g, starGraph, ie.getStart()) && containsNode(g, starGraph, ie.getEnd())) {
					g.getGraph().mark(ie);
				}
			}
		}
	}
	
	/**
	 * The graph g is not consulted.
	 */
	private boolean containsNode(final JoinGraph g, Set<ScanNode> starGraph, final PlanNode n) {
		return starGraph.contains(n);
	}

	private double subjectStarCardinality(final IndexReader reader, final RDFQueryGraph graph, final JoinGraph g) {
		double numerator = 1;

		for (final ScanNode[] nodes : graph.getSubjectStarSubgraphs()) {
			// The loop ends at the first subgraph with one node or fewer, and later subgraphs are
			// not visited.
			if (nodes.length <= 1) {
				break;
			}

			final HashSet<ScanNode> subgraphVertices = Sets.newHashSet(nodes);
			
			double nodeCardinality = -1;

			AbstractCharacteristicSets sets = getCharacteristicSets();
			if (getCharacteristicSets() != null) {
				nodeCardinality = sets.cardinality(reader, subgraphVertices); 
			} else {
				// if characteristic sets are not accessible try to estimate cardinality using individual triple scan cardinalities
				nodeCardinality = vertexCardinalityProduct(subgraphVertices);
			}

			// A negative result, meaning no matching characteristic set, leaves the product
			// unchanged.
			if (nodeCardinality >= 0) {
				numerator *= nodeCardinality;
			} else {
				LOGGER.debug("No statistics available for: " + Arrays.toString(nodes));
			}
						
			// after adding the costs for the segment, mark its nodes and edges as visited
			markNodesAndEdges(g, subgraphVertices);
		}
		return numerator;
	}
	
	private double vertexCardinalityProduct(Iterable<? extends PlanNode> nodes) {
		double product = 1;
		for (PlanNode n: nodes) {
			product *= n.getCardinality();
		}
		return product;
	}

	private RDFQueryGraph buildQueryGraph(JoinGraph g) {
		final RDFQueryGraph starGraph = new RDFQueryGraph();
		
		for (final PlanNode n : g.getGraph().getVertices()) {
			if (!OperatorType.Scan.equals(n.getType())) {
				continue;
			}
			final ScanNode s = (ScanNode) n;
			if (s.getSubject().hasValue()) {
				continue;
			}

			starGraph.addTriplePattern(s);
		}
		return starGraph;
	}

	private JoinGraph buildJoinGraph(Collection<PlanNode> planNodes) {
		final JoinGraph g = new JoinGraph();
		for (final PlanNode n : planNodes) {
			g.addPlanNode(n);
		}
		return g;
	}

	/**
	 * Does nothing for an empty index, leaving the current statistics in place. The three
	 * computations run at once on one reader and share one progress monitor.
	 */
	public void rebuild(final Optional<PrintStream> progressOut) throws IndexException {
        final IndexConnection conn = getIndex().openConnection();
		final IndexReader reader = conn.getReader();
		try {
			if (reader.size()>0) {



                final long numSubjects = EstimateCardinality.getCardinality(reader, IndexOrder.SPO);

                // The subject and predicate passes count twice in the progress total.
                final long p_count = 2 * EstimateCardinality.getCardinality(reader,IndexOrder.S);

				final long obj_count = 2 * EstimateCardinality.getCardinality(reader,IndexOrder.P);

				final long o_count = EstimateCardinality.getCardinality(reader,IndexOrder.O);

				final long numTriples = numSubjects + p_count + obj_count + o_count;

				LOGGER.debug(String.format("Statistics progress Char Set: %,d Obj count: %,d Prop stats: %,d Obj stats: %,d", numSubjects, p_count,
						obj_count, o_count));

				final ProgressMonitor progress = ProgressMonitor.create("Computing statistics", numTriples,
						progressOut.or(System.out));
				ExecutionGroup.concurrent().add(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						// Works on whatever instance characteristicSets holds at this point.
						new SubjectCentricCharacteristicSetsComputation().compute(reader, characteristicSets, progress);
						return null;
					}
				}).add(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						propertyStatistics = new BasicStatisticsBuilder().buildPropertyStatistics(reader, progress);
						return null;
					}
				}).add(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						objectStatistics = new BasicStatisticsBuilder().buildObjectStatistics(reader,
								progress);
						return null;
					}
				}).executeAndWait();

				progress.stop();

			}
		} catch (Exception e) {
			throw new IndexException(e);
		} finally {
			// The reader and connection are closed on every path.
			IndexUtils.closeQuietly(reader);
			IndexUtils.closeQuietly(conn);
		}
	}

	/**
	 * Statistics precomputed for a physical on-disk index are serialized as a
	 * sequence of values in the following order: 1. a presence flag followed by
	 * the property statistics 2. a presence flag followed by the object statistics
	 * 
	 */
	@Override
	public void write(ByteWriter out) throws IOException {

		// Characteristic sets are not part of this stream.
		if (propertyStatistics != null) {
			out.writeByte((byte) 1);
			propertyStatistics.write(out);
		} else {
			out.writeByte((byte) 0);
		}

		if (objectStatistics != null) {
			out.writeByte((byte) 1);
			objectStatistics.write(out);
		} else {
			out.writeByte((byte) 0);
		}
	}

	@Override
	public void read(ByteReader in) throws IOException {
		// Both fields are reset first, so a section flagged absent reads back as empty statistics,
		// not old values.
		propertyStatistics = new PropertyStatistics();
		objectStatistics = new ObjectStatistics(0, 0);

		int moreData = in.readByte();
		// Only a flag of 1 means data follows; the order must match write.
		if (moreData == 1) {
			propertyStatistics.read(in);
		}

		moreData = in.readByte();
		if (moreData == 1) {
			objectStatistics.read(in);
		}

	}


}
