package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.ID;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.EmptyNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.util.BindVarsToConstants;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * <p>Evaluates a property path of {@link #getMinLength() min length} 0 or 1 whose path plan gives the end of one step
 * for its start, as SPARQL 1.1 defines <code>path*</code> and <code>path+</code>; a path plan that is an
 * {@link EmptyNode} has no step, which gives the zero length path. Sequences, alternatives, inverses and negated
 * property sets are already joins, unions, swapped scans and filters in the path plan.</p>
 *
 * <p>The traversal starts from the bound end of the path: from the start when it has a value, else from the end, in
 * which case each step goes backwards. With neither end bound, it starts from every node of the active graphs, the
 * subjects and objects. From each starting node the graph is walked breadth first: every reached node is bound into a
 * copy of the path plan, which is translated and evaluated for the next step, and each node is reported once, so
 * cycles end the walk. A starting node counts as reached with length 0 only when the min length is 0. When the path
 * has an unbound context, each step stays in the graph of the step before.</p>
 *
 * <p>A non-empty set of filtered values keeps only the reached nodes it holds. Every solution is written into the one
 * template solution, so a caller that keeps one has to copy it.</p>
 */
class PropertyPathOp extends AbstractPropertyPathOperator {

	/**
	 * The end the traversal starts from, and the end it reaches
	 */
	private final Variable mFrom;

	private final Variable mTo;

	/**
	 * Whether the context is a variable without a value, whose graph each step binds
	 */
	private final boolean mContextFree;

	/**
	 * Whether start and end are the same unbound variable, so only nodes that reach themselves qualify
	 */
	private final boolean mSameVar;

	private final Set<Long> mFilteredValues;

	/**
	 * The variables to set in every copy of the path besides the node a step starts from, such as a freed end
	 */
	private final Map<Integer, Variable> mExtraBindings = Maps.newHashMap();

	/**
	 * The starting nodes, as node and context; null until the first call
	 */
	private Iterator<long[]> mStarts;

	private long mCurrentStart;

	/**
	 * The node and context pairs reached from the current starting node
	 */
	private Set<List<Long>> mVisited;

	/**
	 * The reached pairs not expanded yet, and those not reported yet
	 */
	private final Queue<long[]> mFrontier = Queues.newArrayDeque();

	private final Queue<long[]> mPending = Queues.newArrayDeque();

	PropertyPathOp(final IndexReader theReader,
	               final Solution theSolution,
	               final PlanNode thePath,
	               final long theMinLength,
	               final Variable theStart,
	               final Variable theEnd,
	               final Variable theContext,
	               final long[] theActiveGraph,
	               final Set<Long> theFilteredValues,
	               final DefaultTranslator.TranslateVisitor theTranslator) {
		super(theReader, theSolution, thePath, theMinLength, theStart, theEnd, theContext, theActiveGraph, theTranslator);

		final boolean aBackwards = !theStart.hasValue() && theEnd.hasValue();
		mFrom = aBackwards ? theEnd : theStart;
		mTo = aBackwards ? theStart : theEnd;

		mContextFree = theContext != null && !theContext.hasValue() && Variable.isAddressableName(theContext.getName());
		mSameVar = !theStart.hasValue() && !theEnd.hasValue() && theStart.getName() == theEnd.getName();
		mFilteredValues = theFilteredValues == null ? Sets.<Long>newHashSet() : theFilteredValues;
	}

	/**
	 * Lets the path plan have the variable of the reached end free in every step, for a subclass whose reached end is
	 * a constant.
	 */
	protected void freeEnd() {
		mExtraBindings.put(mTo.getName(), new Variable(mTo.getName()));
	}

	protected boolean isContextFree() {
		return mContextFree;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mStarts == null) {
			mStarts = starts();
		}

		while (true) {
			if (!mPending.isEmpty()) {
				return solution(mPending.poll());
			}

			if (!mFrontier.isEmpty()) {
				step(mFrontier.poll());
			}
			else if (mStarts.hasNext()) {
				final long[] aStart = mStarts.next();

				mCurrentStart = aStart[0];
				mVisited = Sets.newHashSet();
				mFrontier.add(aStart);

				if (getMinLength() == 0) {
					mVisited.add(Longs.asList(aStart));
					reached(aStart);
				}
			}
			else {
				return endOfData();
			}
		}
	}

	/**
	 * Evaluates one step of the path from the given node and context, and keeps every pair not reached before.
	 */
	private void step(final long[] theFrom) throws OperatorException {
		if (getPath() instanceof EmptyNode) {
			return;
		}

		final MappingDictionary aMappings = getConnection().getMappings();
		final Map<Integer, Variable> aBindings = Maps.newHashMap(mExtraBindings);

		aBindings.put(mFrom.getName(), Variable.of(aMappings.getValue(theFrom[0]), theFrom[0]));

		if (mContextFree && theFrom[1] != 0) {
			aBindings.put(getContext().getName(), Variable.of(aMappings.getValue(theFrom[1]), theFrom[1]));
		}

		final BindVarsToConstants aBinder = new BindVarsToConstants();
		aBinder.setValueMap(aBindings);

		final Operator aOp = createOp(TransformingPlanNodeVisitor.transform(getPath(), aBinder));

		try {
			while (aOp.hasNext()) {
				final Solution aSolution = aOp.next();

				if (aSolution.getMultiplicity() == 0) {
					continue;
				}

				final long[] aTo = new long[] { aSolution.get(mTo.getName()),
				                                mContextFree ? aSolution.get(getContext().getName()) : theFrom[1] };

				if (aTo[0] != 0 && mVisited.add(Longs.asList(aTo))) {
					mFrontier.add(aTo);
					reached(aTo);
				}
			}
		}
		finally {
			aOp.close();
		}
	}

	/**
	 * Queues a reached pair to be reported, unless the same variable or the filtered values rule it out.
	 */
	private void reached(final long[] theTo) {
		if (mSameVar && theTo[0] != mCurrentStart) {
			return;
		}

		if (!mFilteredValues.isEmpty() && !mFilteredValues.contains(theTo[0])) {
			return;
		}

		mPending.add(theTo);
	}

	private Solution solution(final long[] theTo) {
		mTemplateSolution.clear();
		mTemplateSolution.set(mFrom.getName(), mCurrentStart);
		mTemplateSolution.set(mTo.getName(), theTo[0]);

		if (mContextFree && theTo[1] != 0) {
			mTemplateSolution.set(getContext().getName(), theTo[1]);
		}

		return mTemplateSolution;
	}

	/**
	 * The bound end of the path, or with neither end bound every subject and object of the active graphs.
	 */
	private Iterator<long[]> starts() {
		if (mFrom.hasValue()) {
			return Lists.<long[]>newArrayList(new long[] { mFrom.getIndex(), 0L }).iterator();
		}

		final Set<List<Long>> aNodes = Sets.newLinkedHashSet();

		nodes(IndexOrder.SC, aNodes);
		nodes(IndexOrder.OC, aNodes);

		final List<long[]> aStarts = Lists.newArrayListWithExpectedSize(aNodes.size());
		for (List<Long> aNode : aNodes) {
			aStarts.add(Longs.toArray(aNode));
		}

		return aStarts.iterator();
	}

	/**
	 * Adds the nodes of the unary index of the given order, limited to the active graphs, with their graph when the
	 * context is free.
	 */
	@SuppressWarnings("unchecked")
	private void nodes(IndexOrder theOrder, final Set<List<Long>> theNodes) {
		final long[] aGraphs = getActiveGraph();
		final boolean aGraphsGiven = aGraphs != null && aGraphs.length > 0;

		// a single graph is read through the order with its context first
		if (aGraphsGiven && aGraphs.length == 1 && !ID.isWildcard(aGraphs[0])) {
			theOrder = theOrder.flipContext();
		}

		final Iterator<Triple> aTriples = aGraphsGiven
		                                  ? IndexUtils.selectIterator(getConnection(), theOrder).contexts(aGraphs).iterator()
		                                  : IndexUtils.selectIterator(getConnection(), theOrder).iterator();

		while (aTriples.hasNext()) {
			final Triple aTriple = aTriples.next();

			theNodes.add(Longs.asList(aTriple.getX(), mContextFree ? aTriple.getContext() : 0L));
		}
	}
}
