package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.TripleImpl;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionIteration;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.util.BindVarsToConstants;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Queue;
import java.util.Set;

import org.openrdf.model.Value;

/**
 * A property path evaluation operator that handles the {@code var1 path var2} case, where we actually cannot just compose
 * the path join from interleaved unary scans and binary joins, but instead have to actually do a real graph traversal. 
 * Properly handling this case for transitive closure (e.g., * operator) requires tracking cycles in the graph and thus 
 * we process traversals from source to sink, rather than purely relationally like the other cases.
 * 
 * To do this, we scan over all the nodes that match the head of the path (var1). For each such node, we process the path
 * as if it were instead bound in the head instead of the variable head. After handling the bound case, another traversal
 * occurs with the tail (var2) being bound to the result (i.e., instead of as a variable). This all continues until we
 * discover a cycle or exhaust the path.
 *
 * @see Operator
 */
final class PropertyPathAllVarsOp extends AbstractPropertyPathOperator {

	/**
	 * Our solutions that have been seen so far.  When using transitive closures we could end up in a cycle, this prevents that
	 */
	private Set<Triple> visitedTriples = Sets.newHashSet();

	/**
	 * Our iterator over head var each bound to some solution.  We use this in conjunction with the pending tail
	 * to keep track of which graph nodes we have seen and compute transitive cycles
	 */
	private SkippingPathIteration pathIteration;

	/**
	 * The current path iteration we are evaluating our transitive path.
	 */
	private Iteration<Solution, OperatorException> currentIteration = Iterations.emptyIteration();

	/**
	 * Contains all nodes that we have processed but have yet to do graph traversal on.
	 */
	private Queue<Triple> pendingTriples = Queues.newArrayDeque();

	/**
	 * When recursively evaluating the paths, the var binding id that we are binding into the start of a recursive path
	 */
	private final int startVarId;

	/**
	 * When recursively evaluating the paths, the var binding id that we are binding into the end of a recursive path
	 */
	private final int endVarId;

	/**
	 * Create a new PropertyPathAllVarsOp operator.
	 *
	 * @param connection our connection to the index
	 * @param initialSolution
	 * @param path the {@link PlanNode} path we are evaluating
	 * @param frontVar the front var in the path expression
	 * @param backVar the back var in the path expression
	 * @param desiredSortType sort order for this plan
	 * @param translator visitor we can use to convert part of the path to an executable plan
	 */
	PropertyPathAllVarsOp(final IndexReader connection,
	                      final Solution initialSolution,
	                      final PlanNode path,
	                      final long min,
	                      final Variable frontVar,
	                      final Variable backVar,
	                      final Variable context,
	                      final long[] activeGraph,
	                      final SortType desiredSortType,
	                      final DefaultTranslator.TranslateVisitor translator) {
		super(connection, initialSolution, path, min, frontVar, backVar, context, activeGraph, translator, desiredSortType);

		// Both ends must be variables, paths must have minimum length 1, and a requested sort must
		// be on the path's own sort key.
		Preconditions.checkArgument(!frontVar.hasValue() && !backVar.hasValue(), "No constants expected: {%s, %s}", frontVar, backVar);
		Preconditions.checkArgument(min == 1, "Min length should be 1: %d", min);
		Preconditions.checkArgument(!desiredSortType.isSorted() || desiredSortType.getSingleSortKey() == path.getSortType().getSingleSortKey(),
			"Invalid sort type: %s != %s", desiredSortType, path.getSortType());

		LOGGER.debug("Sort type: {}", desiredSortType);

		// Start from the front var unless the desired sort key is another var
		boolean reverse = !desiredSortType.isSorted() || desiredSortType.getSingleSortKey() == frontVar.getName();
		this.startVarId = (reverse ? frontVar : backVar).getName();
		this.endVarId = (reverse ? backVar : frontVar).getName();
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws OperatorException {
		super.close();
		LOGGER.debug("Visited: {}", visitedTriples == null ? "-1" : visitedTriples.size());
		// Dropping the sets frees the visited state, which can grow with every node pair reached.
		visitedTriples = null;
		pendingTriples = null;

		if (pathIteration != null) {
			pathIteration.close();
		}

		if (currentIteration != null) {
			currentIteration.close();
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (pathIteration == null) {
			// Built lazily on the first call; the requested sort key must match what the path
			// operator produces.
			pathIteration = new SkippingPathIteration(createOpWithoutOptimization(getPath()));
			if (getSortType().isSorted()) {
				if (getSortType().getSingleSortKey() != pathIteration.getSortType().getSingleSortKey()) {
					throw new IllegalStateException("Path expression not sorted: " + getSortType() + " != " + pathIteration.getSortType());
				}
			}
		}

		// First-hop results from the main path are returned directly; every new pair they reach is
		// queued, and queued pairs are expanded before more main results are read.
		while (!currentIteration.hasNext()) {
			// First, see if there are any pending starting triples to process if we have recursed deep enough
			if (pendingTriples.isEmpty()) {
				// Everything so far is exhausted, pull from main path iteterator
				if (pathIteration.hasNext())
					return pathIteration.next();
				else
					return endOfData();
			}
			else {
				// Pull the next triple to process
				final Triple start = pendingTriples.poll();

				// Clone our original node and bind it to this starting point
				final MappingDictionary mappings = getConnection().getMappings();
				final Value startValue = mappings.getValue(start.getX());
				final Value endValue = mappings.getValue(start.getY());

				// Create a clone of the path node that goes on from the reached node: its start var is
				// fixed to the reached node's value, and a bind node gives the start var back the start
				// value, so each result pairs the start with a node one step further.
				BindVarsToConstants bvc = new BindVarsToConstants();
				bvc.setValueMap(ImmutableMap.of(startVarId, Variable.of(endValue, start.getY())));
				PlanNode clone = TransformingPlanNodeVisitor.transform(getPath(), bvc);

				// bind var and connect up new path clone with 'var' binding
				PlanNode boundClone = PlanNodes.<PlanNode>bind()
					.bindTo(startVarId, ValueProviders.constant(startValue, start.getX()))
					.arg(clone)
					.build();

				// Results go through nextNotVisited, so pairs reached here are also checked,
				// recorded and queued.
				currentIteration = new PathResultIteration(createOp(boundClone));
			}
		}

		if (currentIteration.hasNext()) {
			return currentIteration.next();
		}
		else {
			return endOfData();
		}
	}

	/**
	 * {@inheritDoc}
	 * Will not support any sorting except potentially backVar as that is the last binding we attempt to leave bound when
	 * evaluating our path expression
	 */
	@Override
	public Solution skipTo(final Solution solution, final SolutionComparator comparator) throws OperatorException {
		// Returns the next result when it already reaches the target; otherwise pending expansions
		// are discarded and the main path skips forward.
		if (!hasNext())
			return null;

		Solution ret = next();

		if (comparator.compare(ret, solution) < 0) {
			// Clear out everything we've got pending.
			pendingTriples.clear();
			currentIteration.close();
			currentIteration = Iterations.emptyIteration();

			ret = pathIteration.skipToNotVisited(solution, comparator);
		}

		return ret == null ? endOfData() : ret;
	}

	/**
	 * Our main path iteration that will be the full closure of the path.  We need to keep track of this though to
	 * expand our search tree further as when we get results back we need to find all possible paths, even ones that might
	 * not be part of our original result
	 */
	private class SkippingPathIteration extends PathResultIteration {

		private SkippingPathIteration(final Operator op) {
			super(op);
		}

		public Solution skipToNotVisited(final Solution solution, final SolutionComparator comparator) throws OperatorException {
			final Solution s = mOp.skipTo(solution, comparator);
			return nextNotVisited(s);
		}
	}

	/**
	 * Our Path scanner, will iterate over the results of our repeated path scans on the graph.   We would need to keep track of
	 * all of our nodes since we might see them again, which means we have a cycle and need to stop.  In reality, we scan as we are bound.
	 */
	private class PathResultIteration extends AbstractIteration<Solution, OperatorException> implements SolutionIteration {

		/**
		 * Root of the iteration
		 */
		protected final Operator mOp;

		/**
		 * Create a new PathResultIteration
		 *
		 * @param cursor the operator that will execute our expression on the index
		 */
		protected PathResultIteration(final Operator cursor) {
			mOp = cursor;
		}

		/** {@inheritDoc} */
		@Override
		protected Solution computeNext() throws OperatorException {
			// Exhaustion passes straight through nextNotVisited, which only loops while it holds a
			// solution.
			return nextNotVisited(mOp.hasNext() ? mOp.next() : endOfData());
		}

		/**
		 * Find the next solution whose triple was not visited
		 *
		 * @param t the solution to start from
		 * @return the result if not visited, null otherwise
		 * @throws OperatorException
		 */
		public Solution nextNotVisited(Solution t) throws OperatorException {
			while (t != null) {
				// Visits are keyed by the (start, end) pair with -1 as third part, and the set is
				// shared by every iteration, so a pair reached along several paths is reported
				// once and cycles end.
				final Triple start = new TripleImpl(t.get(startVarId), t.get(endVarId), -1);
				if (visitedTriples.add(start)) {
					// A new node we haven't visited, keep track to eventually traverse outwards from it
					// Note that we don't persist self-loops
					if (start.getX() != start.getY()) {
						pendingTriples.offer(start);
					}

					break;
				}
				else {
					// Already-seen pairs are skipped in favour of the next result.
					t = mOp.hasNext() ? mOp.next() : endOfData();
				}
			}

			return t;
		}

		/** {@inheritDoc} */
		@Override
		public SortType getSortType() {
			return mOp.getSortType();
		}
	}
}
