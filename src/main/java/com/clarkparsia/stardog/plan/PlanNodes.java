package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.optimizer.PlanNodeVarInliner;
import com.clarkparsia.stardog.plan.optimizer.PlanNodeVarRenamer;
import com.clarkparsia.stardog.plan.util.PlanNodeVarReplacer;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Doubles;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;

/**
 * <p>
 * Utility class for instantiating plan node instances
 * </p>
 * 
 */
public final class PlanNodes {
	
	/**
	 * <p>
	 * Return a builder for constructing property path nodes.
	 * </p>
	 * 
	 * @return the builder instance
	 */
	public static PropertyPathPlanNode.PropertyPathPlanNodeBuilder propertyPath() {
		return new PropertyPathPlanNodeImpl.PropertyPathPlanNodeBuilderImpl();
	}
	
	/**
	 * <p>
	 * Return a minus plan node builder
	 * </p>
	 * 
	 * @return the builder instance
	 */
	public static MinusPlanNode.MinusPlanNodeBuilder minus() {
		return new MinusPlanNodeImpl.MinusPlanNodeBuilderImpl();
	}
	
	/**
	 * <p>
	 * Return a values plan node builder
	 * </p>
	 * 
	 * @return the builder instance
	 */
	public static ValuesPlanNode.ValuesPlanNodeBuilder values() {
		return new ValuesPlanNodeImpl.ValuesPlanNodeBuilderImpl();
	}
	
	/**
	 * <p>
	 * Return a group plan node builder
	 * </p>
	 * 
	 * @return the builder instance
	 */
	public static GroupPlanNode.GroupPlanNodeBuilder group() {
		return new GroupPlanNodeImpl.GroupPlanNodeBuilderImpl();
	}
	
	/**
	 * <p>
	 * Represents an variable position in the query plan
	 * </p>
	 * 
	 * @param theUniqueId the variable ID
	 * @return the variable instance
	 */
	public static Variable var(int theUniqueId) {
		return new Variable(theUniqueId);
	}
	
	/**
	 * <p>
	 * Return an empty plan node
	 * </p>
	 * 
	 * @return the empty node
	 */
	public static EmptyNode empty() {
		return new EmptyNodeImpl();
	}
	
	/**
	 * <p>
	 * Return a singleton plan node
	 * </p>
	 * 
	 * @return the singleton node
	 */
	public static SingletonNode singleton() {
		return new SingletonNodeImpl();
	}
	
	/**
	 * <p>
	 * Return a scan plan node builder
	 * </p>
	 * 
	 * @return the builder
	 */
	public static ScanNode.ScanNodeBuilder scan() {
		return new ScanNodeImpl.ScanNodeBuilderImpl();
	}
	
	/**
	 * <p>
	 * Return a bind expression plan node
	 * </p>
	 * 
	 * @return the builder
	 */
	public static BindPlanNode.BindPlanNodeBuilder bind() {
		return new BindPlanNodeImpl.BindPlanNodeBuilderImpl();
	}
	
	/**
	 * <p>
	 * Create a scan node over a triple pattern.
	 * </p>
	 * 
	 * @param theSubject the subject variable
	 * @param thePredicate the predicate variable
	 * @param theObject the object variable
	 * @return the scan node
	 */
	public static ScanNode scan(Variable theSubject, Variable thePredicate, Variable theObject) {
		// A triple scan is a quad scan with a null context.
		return scan(theSubject, thePredicate, theObject, null);
	}
	
	/**
	 * <p>
	 * Create a scan node over a quad pattern
	 * </p>
	 * 
	 * @param theSubject the subject variable
	 * @param thePredicate the predicate variable
	 * @param theObject the object variable
	 * @param theContext the context variable
	 * @return the scan node
	 */
	public static ScanNode scan(Variable theSubject, Variable thePredicate, Variable theObject, Variable theContext) {
		// Always uses SPO index order. Callers that need another order use the scan builder.
		return scan().order(IndexOrder.SPO).bgp(theSubject, thePredicate, theObject, theContext).build();
	}
	
	/**
	 * <p>
	 * Return a join plan node builder
	 * </p>
	 * 
	 * @return the builder
	 */
	public static JoinPlanNode.JoinNodeBuilder join() {
		return new JoinPlanNodeImpl.JoinNodeBuilderImpl();
	}

	/**
	 * <p>
	 * Return a filter plan node builder
	 * </p>
	 * 
	 * @return the builder
	 */
	public static FilterPlanNode.FilterPlanNodeBuilder filter() {
		return new FilterPlanNodeImpl.FilterNodeBuilderImpl();
	}

	public static FilterPlanNode filter(ValueProvider theCondition, PlanNode theArg) {
		return filter().condition(theCondition).arg(theArg).build();
	}

	/**
	 * <p>
	 * Return a union plan node builder
	 * </p>
	 * 
	 * @return the builder
	 */
	public static UnionPlanNode.UnionPlanNodeBuilder union() {
		return new UnionPlanNodeImpl.UnionPlanNodeBuilderImpl();
	}

	/**
	 * <p>
	 * Return an order by plan node builder
	 * </p>
	 * 
	 * @return the builder
	 */
	public static OrderPlanNode.OrderPlanNodeBuilder order() {
		return new OrderPlanNodeImpl.OrderPlanNodeBuilderImpl();
	}
	
	/**
	 * <p>
	 * Return a sort plan node builder
	 * </p>
	 * 
	 * @return the builder
	 */
	public static SortPlanNode.SortNodeBuilder sort() {
		return new SortPlanNodeImpl.SortNodeBuilderImpl();
	}
	
	/**
	 * <p>
	 * Return a scope node (pseudo-join) builder
	 * </p>
	 * 
	 * @return the builder
	 */
	public static ScopeNode.ScopeNodeBuilder scope() {
		return new ScopeNodeImpl.ScopeNodeBuilderImpl();
	}

	/**
	 * <p>
	 * Return a projection node builder for the specific projection.
	 * </p>
	 * 
	 * @return the builder
	 */
	public static ProjectionPlanNode.ProjectionPlanNodeBuilder projection(MultiplexingProjection theProjection) {
		return new ProjectionPlanNodeImpl.ProjectionPlanNodeBuilderImpl().projection(theProjection);
	}

	public static ProjectionPlanNode projection(MultiplexingProjection theProjection, PlanNode theArg) {
		return projection(theProjection).arg(theArg).build();
	}

	public static DistinctPlanNode distinct(PlanNode theArg) {
		return new DistinctPlanNodeImpl.DistinctPlanNodeBuilderImpl().arg(theArg).build();
	}

	public static ReducedPlanNode reduced(PlanNode theArg) {
		return new ReducedPlanNodeImpl.ReducedPlanNodeBuilderImpl().arg(theArg).build();
	}

	public static SlicePlanNode.SlicePlanNodeBuilder slice() {
		return new SlicePlanNodeImpl.SlicePlanNodeBuilderImpl();
	}
	
	/**
	 * <p>
	 * Return an inner join plan node for the two patterns.
	 * </p>
	 * 
	 * @param theLeft the left hand side of the join
	 * @param theRight the right hand side of the join
	 * @return the plan node
	 */
	public static JoinPlanNode join(PlanNode theLeft, PlanNode theRight) {
		return join().left(theLeft).right(theRight).build();
	}
	
	/**
	 * <p>
	 * Return a union plan node over two operands.
	 * </p>
	 * 
	 * @param theLeft the left hand side of the union
	 * @param theRight the right hand side of the union
	 * @return the plan node
	 */
	public static UnionPlanNode union(PlanNode theLeft, PlanNode theRight) {
		return union().left(theLeft).right(theRight).build();
	}

	public static MaterialisationPlanNode.Builder materialise() {
		return new MaterialisationPlanNodeImpl.MaterialisationPlanNodeBuilderImpl();
	}
	
	/**
	 * Create a scope node over provided plan nodes.
	 */
	public static ScopeNode scopeOf(ScanNode theNode, ScanNode ... theNodes) {
		ScopeNode.ScopeNodeBuilder bldr = scope();
		
		// The first scan is a separate parameter, so the scope never ends up empty even when the
		// varargs are empty.
		bldr.addScan(theNode);
		
		for (ScanNode node : theNodes) {
			bldr.addScan(node);
		}
		
		return bldr.build();
	}	
	
	/**
	 * Create a scope node over provided plan nodes.
	 */
	public static ScopeNode scopeOf(PlanNode theNode, PlanNode ... theNodes) {
		ScopeNode.ScopeNodeBuilder bldr = scope();
		
		// When the first node is already a scope, its builder is the starting point, so its
		// existing contents carry into the result.
		if (theNode instanceof ScopeNode) {
			bldr = ((ScopeNode)theNode).toBuilder();
		}
		
		bldr.join(theNode);
		
		for (PlanNode node : theNodes) {
			bldr.join(node);
		}
		
		return bldr.build();
	}
	
	/**
	 * <p>
	 * Return a predicate that will test if a plan node is a binary plan node.
	 * </p>
	 *
	 * @return the predicate
	 */
	public static Predicate<PlanNode> isBinary() {
		return new InstanceOfPredicate(BinaryPlanNode.class);
	}

	/**
	 * <p>
	 * Return a predicate that will test if a plan note is a unary plan node.
	 * </p>
	 *
	 * @return the predicate
	 */
	public static Predicate<PlanNode> isUnary() {
		return new InstanceOfPredicate(UnaryPlanNode.class);
	}
	
	/**
	 * <p>
	 * Return a predicate that will test if a plan node is a join node that represents an OPTIONAL.
	 * </p>
	 * 
	 * @return the predicate
	 */
	public static Predicate<PlanNode> isOptional() {
		// Predicates.and checks isJoin first and stops on false, so the cast below only ever sees
		// join nodes.
		return Predicates.and(isJoin(), new Predicate<PlanNode>() {
			@Override
			public boolean apply(PlanNode theNode) {
				return ((JoinPlanNode)theNode).isOuter();
			}
		});
	}

	/**
	 * @return create a predicate that will match if a plan node is a join
	 */
	public static Predicate<PlanNode> isJoin() {
		return new InstanceOfPredicate(JoinPlanNode.class);
	}
	
	/**
	 * <p>
	 * Return a predicate that will return <code>true</code> if the plan node is a constraint on an rdf list.  Such
	 * nodes will be scan nodes of either rdf:first or rdf:rest predicates have a value.
	 * </p>
	 * 
	 * @return the predicate
	 */
	public static Predicate<ScanNode> isList() {
		return new ListPredicate();
	}
	
	/**
	 * Return <code>true</code> if the join node is using a merge join algorithm.
	 */
	public static boolean isMergeJoin(PlanNode theNode) {
		// The instanceof check guards the cast; anything that is not a join gives false.
		return theNode instanceof JoinPlanNode
				&& ((JoinPlanNode)theNode).getJoinType() == JoinType.Merge;
	}
	
	/**
	 * Obtain the list of operand plan nodes for the provided plan.
	 */
	public static List<PlanNode> operandsOf(PlanNode theNode) {
		// Binary is tested before unary. Operands come back left then right.
		if (theNode instanceof BinaryPlanNode) {
			return Lists.newArrayList(((BinaryPlanNode)theNode).getLeft(),
					((BinaryPlanNode)theNode).getRight());
		}
		else if (theNode instanceof UnaryPlanNode) {
			// Only the binary case returns a mutable list; the unary and leaf results cannot be
			// changed, so callers should not modify any of them.
			return Collections.singletonList(((UnaryPlanNode)theNode).getArg());
		}
		else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * <p>
	 * Get the projection for the provided plan node by search the node for one with a defined projection.
	 * </p>
	 * 
	 * @param theNode the node to check
	 * @return the defined projection or {@link Optional#absent()} if none defined.
	 */
	public static Optional<MultiplexingProjection> projectionOf(PlanNode theNode) {
		// Gives absent when no projection node is reached.
		ProjectionFinder finder = new ProjectionFinder();
		
		theNode.accept(finder);
		
		return finder.getProjection();
	}
	
	/**
	 * Obtain an ordering based on plan node cardinality.
	 */
	public static Ordering<PlanNode> orderByCardinality() {
		// Unknown cardinality (-1) orders first.
		return Ordering.from(new CardinalityComparator());
	}
	
	/**
	 * Obtain an ordering based on plan node cost.
	 */
	public static Ordering<PlanNode> orderByCost() {
		// Unknown cost (Double.MAX_VALUE) orders last.
		return Ordering.from(new CostComparator());
	}
	
	/**
	 * <p>
	 * Return <code>true</code> if theNode uses theVar.
	 * </p>
	 * 
	 * @param theNode the node
	 * @param theVar the variable
	 * @return if theNode uses theVar
	 */
	public static boolean usesVar(PlanNode theNode, int theVar) {
		// Looks only at the node's own assured vars, not its args. A var used only below the node
		// gives false.
		return theNode.getAssuredVars().contains(theVar);
	}
	
	/**
	 * <p>
	 * Return <code>true</code> if there is any plan node in the tree that satisfies the provided predicate.
	 * </p>
	 * 
	 * @param theNode the root of the tree to inspect
	 * @param theFilter the predicate
	 * @return if any plan node is true
	 */
	public static boolean any(PlanNode theNode, Predicate<PlanNode> theFilter) {
		// Stops descending below a node that matches. Once found is set it never goes back to
		// false.
		AnyVisitor visitor = new AnyVisitor(theFilter);

		theNode.accept(visitor);

		return visitor.isFound();
	}
	
	/**
	 * <p>
	 * Find a plan node in the tree that satisfies the provided predicate. 
	 * </p>
	 * 
	 * @param theNode the root of the tree to inspect
	 * @param theFilter the predicate
	 * @return an optional node that satisfies the predicate.  If one or more nodes satisfy the predicate only one will be returned.
	 */
	public static Optional<PlanNode> find(PlanNode theNode, Predicate<PlanNode> theFilter) {
		// With several matches, the one visited last wins; see FindingVisitor.
		FindingVisitor visitor = new FindingVisitor(theFilter);

		theNode.accept(visitor);

		return visitor.getFound();
	}
		
	/**
	 * <p>
	 * Obtain a predicate that tests a query plan node is of the provided class, by checking if the node is an
	 * instance of the provided class. 
	 * </p>
	 * 
	 * @param theClass the class
	 * @return the predicate
	 */
	public static Predicate<PlanNode> is(Class<? extends PlanNode> theClass) {
		return new InstanceOfPredicate(theClass);
	}
	
	/**
	 * <p>
	 * Return a predicate that will return <code>true</code> if the node has an explicitly defined output sort order
	 * </p>
	 * 
	 * @return the predicate
	 */
	public static Predicate<PlanNode> isSorted() {
		return sortedPredicate;
	}
	
	/**
	 * <p>
	 * Assign costs to each of the provided plan nodes using the provided statistics.
	 * </p>
	 * 
	 * @param theNodes the nodes to assign costs to
	 * @param theStats the statistics for performing lookups on estimating cost.
	 * @return the list of nodes
	 */
	public static List<PlanNode> assignCosts(final Collection<PlanNode> theNodes, final SelectivityStatistics theStats) {
		// The results keep the input order. Any failure is rethrown unchecked and no partial list
		// is returned.
		try {
			List<PlanNode> nodes = Lists.newArrayList();
			
			for (PlanNode node : theNodes) {
				// Costs only the node itself, unlike assignAllCosts, which also costs the nodes
				// below.
				nodes.add(Costs.assignCost(theStats, node));
			}
			
			return nodes;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * <p>
	 * Assign costs to each of the provided plan nodes, and the nodes below them, using the provided statistics.
	 * </p>
	 * 
	 * @param theNodes the nodes to assign costs to
	 * @param theStats the statistics for performing lookups on estimating cost.
	 * @return the list of nodes
	 */
	public static List<PlanNode> assignAllCosts(final Collection<PlanNode> theNodes, final SelectivityStatistics theStats) {
		// Same contract as assignCosts, but the whole subtree of each node gets a cost.
		try {
			List<PlanNode> nodes = Lists.newArrayList();

			for (PlanNode node : theNodes) {
				nodes.add(Costs.assignAllCosts(theStats, node));
			}

			return nodes;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replace, rename or inline the variables of a plan node according to the provided mappings.
	 *
	 * @param thePlanNode plan node.
	 * @param theDictionary mapping dictionary.
	 * @param theMappings map of renames.
	 * @return a new plan node where the mappings have been renamed.
	 */
	public static PlanNode replaceRenameOrInlineVariables(final PlanNode thePlanNode,
														  final MappingDictionary theDictionary,
														  final Map<Variable, Variable> theMappings) {

		final Map<Variable, Variable> renamesReplaces = Maps.newHashMap();
		final Map<Integer, Integer> renames = Maps.newHashMap();
		final Map<Integer, Value> inlineReplaces = Maps.newHashMap();

		// Each mapping is sorted into one kind. Different names with neither side bound is a
		// rename, e.g. var 3 to var 7. The same name mapped to a bound value inlines that value.
		// Anything else goes to the replacer.
		for (Map.Entry<Variable, Variable> newVarExpr : theMappings.entrySet()) {
			if (newVarExpr.getKey().getName() != newVarExpr.getValue().getName() &&
				!newVarExpr.getKey().hasValue() && !newVarExpr.getValue().hasValue()) {
				renamesReplaces.put(newVarExpr.getKey(), newVarExpr.getValue());
				renames.put(newVarExpr.getKey().getName(), newVarExpr.getValue().getName());
			}
			else if (newVarExpr.getKey().getName() == newVarExpr.getValue().getName() &&
					 !newVarExpr.getKey().hasValue() && newVarExpr.getValue().hasValue()) {
				renamesReplaces.put(newVarExpr.getKey(), newVarExpr.getValue());
				inlineReplaces.put(newVarExpr.getValue().getName(), newVarExpr.getValue().getValue());
			}
		}

		// Every classified entry is copied unchanged into renamesReplaces, so the entries only on
		// the left are exactly the mappings not sorted above.
		MapDifference<Variable, Variable> diff = Maps.difference(theMappings, renamesReplaces);

		final Map<Variable, Variable> replaces = diff.entriesOnlyOnLeft();

		// The innermost transform runs first: replace, then rename, then inline. Inlining last
		// lets it work on names already renamed.
		return
				// Rename and inline vars.
				TransformingPlanNodeVisitor.transform(
				TransformingPlanNodeVisitor.transform(
				TransformingPlanNodeVisitor.transform(
						// Replace/merge vars.
						thePlanNode, new PlanNodeVarReplacer(ImmutableMap.copyOf(replaces))),
						new PlanNodeVarRenamer(ImmutableMap.copyOf(renames))),
						new PlanNodeVarInliner(ImmutableMap.copyOf(inlineReplaces), theDictionary));
	}

	/**
	 * Looks for an instance of a plan node that passes the predicate.
	 */
	private static final class FindingVisitor extends BasePlanNodeVisitor {
		private final Predicate<PlanNode> predicate;

		private Optional<PlanNode> found = Optional.absent();

		/**
		 * @return the found
		 */
		public Optional<PlanNode> getFound() {
			return found;
		}
		
		private FindingVisitor(final Predicate<PlanNode> thePredicate) {
			predicate = thePredicate;
		}
		
		@Override
		public void visit(EmptyNode theNode) {
			// Leaf nodes are only tested; there is nothing below them.
			if (predicate.apply(theNode)) {
				found = Optional.of(theNode);
			}
		}
		
		@Override
		protected void unaryVisit(UnaryPlanNode theNode) {
			// A match stops descent into this subtree. Matches in sibling subtrees may still
			// overwrite found.
			if (predicate.apply(theNode)) {
				found = Optional.of(theNode);
			}
			else {
				super.unaryVisit(theNode);
			}
		}
		
		@Override
		protected void binaryVisit(BinaryPlanNode theNode) {
			if (predicate.apply(theNode)) {
				found = Optional.of(theNode);
			}
			else {
				super.binaryVisit(theNode);
			}
		}
		
		@Override
		public void visit(ValuesPlanNode theNode) {
			// Tested without descending into its contents.
			if (predicate.apply(theNode)) {
				found = Optional.of(theNode);
			}
		}
		
		@Override
		public void visit(PropertyFunctionPlanNode theNode) {
			if (predicate.apply(theNode)) {
				found = Optional.of(theNode);
			}
		}

		@Override
		public void visit(ScanNode theNode) {
			if (predicate.apply(theNode)) {
				found = Optional.of(theNode);
			}
		}
		
		@Override
		public void visit(ScopeNode theScope) {
			// A scope is tested as a whole before its members are visited.
			if (predicate.apply(theScope)) {
				found = Optional.of(theScope);
			}
			else {
				super.visit(theScope);
			}
		}

		@Override
		public void visit(SingletonNode theNode) {
			if (predicate.apply(theNode)) {
				found = Optional.of(theNode);
			}
		}
	};

	/**
	 * Utility visitor that uses a predicate to determine if any of all nodes under the root match the test.
	 */
	private static final class AnyVisitor extends BasePlanNodeVisitor {
		private final Predicate<PlanNode> predicate;

		private boolean found = false;
		
		/**
		 * @return the found
		 */
		public boolean isFound() {
			return found;
		}
		
		private AnyVisitor(final Predicate<PlanNode> thePredicate) {
			predicate = thePredicate;
		}
		
		@Override
		public void visit(EmptyNode theNode) {
			if (predicate.apply(theNode)) {
				found = true;
			}
		}
		
		@Override
		protected void unaryVisit(UnaryPlanNode theNode) {
			// Descent stops on a match, since one hit is enough.
			if (predicate.apply(theNode)) {
				found = true;
			}
			else {
				super.unaryVisit(theNode);
			}
		}
		
		@Override
		protected void binaryVisit(BinaryPlanNode theNode) {
			if (predicate.apply(theNode)) {
				found = true;
			}
			else {
				super.binaryVisit(theNode);
			}
		}
		
		@Override
		public void visit(ValuesPlanNode theNode) {
			if (predicate.apply(theNode)) {
				found = true;
			}
		}
		
		@Override
		public void visit(PropertyFunctionPlanNode theNode) {
			if (predicate.apply(theNode)) {
				found = true;
			}
		}

		@Override
		public void visit(ScanNode theNode) {
			if (predicate.apply(theNode)) {
				found = true;
			}
		}
		
		@Override
		public void visit(ScopeNode theScope) {
			// A scope is tested as a whole before its members are visited.
			if (predicate.apply(theScope)) {
				found = true;
			}
			else {
				super.visit(theScope);
			}
		}

		@Override
		public void visit(SingletonNode theNode) {
			if (predicate.apply(theNode)) {
				found = true;
			}
		}
	};

	/**
	 * <p>
	 * Simple {@link Comparator} that orders query plan nodes by their estimated cardinality.
	 * </p>
	 */
	static class CardinalityComparator implements Comparator<PlanNode> {
		@Override
		public int compare(PlanNode lhs, PlanNode rhs) {
			// Doubles.compare gives a total order, so sorting by the estimates is consistent.
			return Doubles.compare(lhs.getCardinality(), rhs.getCardinality());
		}
	}
	
	/**
	 * <p>
	 * Simple {@link Comparator} that orders query plan nodes by their estimated cost.
	 * </p>
	 */
	static class CostComparator implements Comparator<PlanNode> {
		@Override
		public int compare(PlanNode lhs, PlanNode rhs) {
			return Doubles.compare(lhs.getCost(), rhs.getCost());
		}
	}

	private static class ProjectionFinder extends BasePlanNodeVisitor {
		private Optional<MultiplexingProjection> projection = Optional.absent();

		public Optional<MultiplexingProjection> getProjection() {
			return projection;
		}

		/**
		 * super is not called, so nothing below a projection is searched. Of several projections
		 * reached, the last one visited wins.
		 */
		@Override
		public void visit(ProjectionPlanNode theNode) {
			projection = Optional.of(theNode.getProjection());
		}
	}
	
	private static class ListPredicate implements Predicate<ScanNode> {
		
		@Override
		public boolean apply(ScanNode theNode) {
			// Only a bound predicate can match, so a variable predicate is never a list
			// constraint.
			if (theNode.getPredicate().hasValue()) {
				// The bound value is treated as a URI and compared with rdf:first and rdf:rest.
				URI predicate = (URI) theNode.getPredicate().getValue();
				return RDF.FIRST.equals(predicate) || RDF.REST.equals(predicate);
			}
			else {
				return false;
			}
		}

	}

	private static final class InstanceOfPredicate implements Predicate<PlanNode> {
		private final Class<? extends PlanNode> type;

		public InstanceOfPredicate(final Class<? extends PlanNode> theType) {
			type = theType;
		}
		
		@Override
		public boolean apply(PlanNode theNode) {
			// isInstance also matches subtypes and gives false for null.
			return type.isInstance(theNode);
		}	
	};
	
	private static final Predicate<PlanNode> sortedPredicate = new Predicate<PlanNode>() {
		@Override
		public boolean apply(PlanNode theNode) {
			// A null sort type counts as unsorted.
			return theNode.getSortType() != null && theNode.getSortType().isSorted();
		}
	};
}
