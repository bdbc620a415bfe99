/*
 * Base for operators that evaluate a property path between a start and an end variable, optionally
 * within a graph variable or a set of active graphs, with a minimum path length. Subclasses build
 * sub-operators from plan nodes through three create methods, all routed to buildOperator.
 * buildOperator may optimize the node, with the shared default pipeline or, when the path node is
 * a scan, only the set operator sort step. It then turns the node into an operator with the
 * translator. The template solution is cleared at construction and kept for subclasses.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.PropertyPathOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;
import com.clarkparsia.stardog.plan.optimizer.SetOperatorSortType;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This is the abstract base class for property path operators.</p>
 *
 */
abstract class AbstractPropertyPathOperator extends AbstractOperator implements PropertyPathOperator {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractPropertyPathOperator.class);

	/**
	 * Built once and shared by every instance of every subclass; buildOperator uses it for any
	 * full optimization.
	 */
	private static final OptimizationPipeline pipeline = OptimizationPipeline._default().build();

	private final Variable pathStart;
	private final Variable pathEnd;
	private final Variable context;
	private final long[] activeGraph;

	private final PlanNode pathNode;

	private final long minLength;

	private final DefaultTranslator.TranslateVisitor translator;

	private final SetOperatorSortType setSortOptimizer;

	protected final Solution mTemplateSolution;

	protected AbstractPropertyPathOperator(final IndexReader indexReader,
	                                       final Solution template,
	                                       final PlanNode pathNode,
	                                       final long minLength,
	                                       final Variable pathStart,
	                                       final Variable pathEnd,
	                                       final Variable context,
	                                       final long[] activeGraph,
	                                       final DefaultTranslator.TranslateVisitor translator) {
		this(indexReader, template, pathNode, minLength, pathStart, pathEnd, context, activeGraph, translator, SortType.UNSORTED);
	}

	protected AbstractPropertyPathOperator(final IndexReader indexReader,
	                                       final Solution template,
	                                       final PlanNode pathNode,
	                                       final long minLength,
	                                       final Variable pathStart,
	                                       final Variable pathEnd,
	                                       final Variable context,
	                                       final long[] activeGraph,
	                                       final DefaultTranslator.TranslateVisitor translator,
	                                       final SortType sortType) {
		super(indexReader, sortType);

		this.pathStart = pathStart;
		this.pathEnd = pathEnd;
		this.pathNode = pathNode;
		this.minLength = minLength;
		this.context = context;
		this.activeGraph = activeGraph;

		// Created only when the path node is a scan. A null here makes buildOperator run the full
		// pipeline instead.
		this.setSortOptimizer = pathNode.getType() == OperatorType.Scan ? new SetOperatorSortType() : null;

		mTemplateSolution = template;
		// The caller's template is cleared in place, so any bindings it held are lost.
		mTemplateSolution.clear();
		this.translator = translator;
	}

	protected Variable getContext() {
		return context;
	}

	protected long[] getActiveGraph() {
		return activeGraph;
	}

	protected long getMinLength() {
		return minLength;
	}

	protected Variable getPathEnd() {
		return pathEnd;
	}

	protected Variable getPathStart() {
		return pathStart;
	}

	@Override
	public PlanNode getPath() {
		return pathNode;
	}

	@Override
	public final void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Returns only the variables this operator would bind: start and end when unbound, and the
	 * graph variable when present and unbound. A new set is built on each call, so equal names
	 * collapse into one entry.
	 */
	@Override
	public final Collection<Integer> getVars() {
		final Set<Integer> vars = Sets.newHashSet();

		if (!PlanUtil.isBound(pathStart)) {
			vars.add(pathStart.getName());
		}
		if (!PlanUtil.isBound(pathEnd)) {
			vars.add(pathEnd.getName());
		}
		if (context != null && !PlanUtil.isBound(context)) {
			vars.add(context.getName());
		}

		return vars;
	}

	/**
	 * Optimizes the node within the current plan, using only the sort step for a scan path node
	 * and the whole pipeline otherwise, then translates the node by itself.
	 */
	protected Operator createOp(final PlanNode node)
			throws OperatorException {
		return buildOperator(node, false, true);
	}

	/**
	 * Always runs the whole pipeline, even for a scan path node. It then wraps the result in a new
	 * Plan with its variable info before translating.
	 */
	protected Operator createOpWithNewPlan(final PlanNode node)
			throws OperatorException {
		return buildOperator(node, true, true);
	}

	/**
	 * Translates the node exactly as given, without computing variable info.
	 */
	protected Operator createOpWithoutOptimization(final PlanNode node)
			throws OperatorException {
		return buildOperator(node, false, false);
	}

	private Operator buildOperator(final PlanNode node, boolean isNewPlan, boolean doOptimize)
			throws OperatorException {
		try {
			final IndexReader indexReader = getConnection();
			PlanNode n = node;
			// Variable info is needed only for optimizing or for building a new plan, so it stays
			// null only on the unoptimized path.
			PlanVarInfo info = isNewPlan || doOptimize ? PlanVarInfo.create(node) : null;
			if (doOptimize) {
				if (setSortOptimizer != null && !isNewPlan) {
					// path node is a scan, so only the set operator sort optimization is applied
					n = setSortOptimizer.optimize(n, info, indexReader);
				}
				else {
					final OptimizationPipeline.OptimizationResult result = pipeline.execute(indexReader, n, info);
					// The pipeline returns its own variable info with the rewritten node, and that
					// info is what goes into a new plan.
					info = result.getInfo();
					n = result.getNode();
				}
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(PlanUtil.toString(n));
			}

			if (isNewPlan) {
				final Plan plan = Plan.builder()
					.root(n)
					.info(info)
					.build();

				return translator.translate(plan);
			}
			else {
				return translator.translate(n);
			}
		}
		catch (final Exception e) {
			// An OperatorException from optimization or translation is rethrown as is. Any other
			// exception, runtime ones included, is wrapped, so callers only ever see
			// OperatorException.
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

	@Override
	public String toString() {
		// Renders the class name, start -> end, an optional " in " plus the graph variable, the
		// single sort key and the minimum length followed by "+". For example, the text ends in "
		// sort=1 2+" for sort key 1 and minimum length 2.
		return String.format("%s(%s -> %s%s sort=%d %d+)",
			getClass().getSimpleName(),
			getPathStart(),
			getPathEnd(),
			getContext() != null ? " in " + getContext() : "",
			getSortType().getSingleSortKey(),
			minLength);
	}
}
