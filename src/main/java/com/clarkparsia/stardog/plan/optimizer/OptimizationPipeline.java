package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.Costs;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.JoinType;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanRenderer;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.filter.expr.Exists;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingCollectorVisitor;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an instance of a query optimization pipeline. 
 * The pipeline is composed of three stages, executed in succession: pre-optimization, 
 * decomposed, and post-optimization.
 * The decomposed stage runs on a scope-collapsed plan, whose scope structure is 
 * expanded again afterwards.
 */
public final class OptimizationPipeline {

	private static final Logger logger = LoggerFactory.getLogger(OptimizationPipeline.class);

	private final Iterable<PlanNodeOptimizer> preOptimizers;
	private final Iterable<PlanNodeOptimizer> decomposedOptimizers;
	private final Iterable<PlanNodeOptimizer> postOptimizers;

	/**
	 * Create a new OptimizationPipeline from the optimizers of each stage.
	 */
	OptimizationPipeline(final Iterable<PlanNodeOptimizer> preOptimizers,
	                     final Iterable<PlanNodeOptimizer> decomposedOptimizers,
	                     final Iterable<PlanNodeOptimizer> postOptimizers) {
		// The iterables are stored as given. From build() they are lazy transformed views over
		// snapshots taken at build time, and each execute() iterates them again.
		this.preOptimizers = preOptimizers;
		this.decomposedOptimizers = decomposedOptimizers;
		this.postOptimizers = postOptimizers;
	}

	/**
	 * Optimize the specified query plan using the current optimizer pipeline, using 
	 * the specified index reader.
	 * @param reader the index reader obtained from the current graph
	 * @param root the query plan to optimize
	 * @param info the plan variable information
	 * @return an optimization result containing information about the optimized 
	 * 		   query plan.
	 * @throws StardogException if there is a non-recoverable error during optimization.
	 */
	public OptimizationResult execute(final IndexReader reader, PlanNode root, PlanVarInfo info) throws StardogException {
		// One Costs instance serves both costing passes below, so cached join cardinalities carry
		// over to the recost.
		final Costs costs = Costs.newBuilder(reader.getStatistics()).avoidDuplicateScanCosts()
															   .cacheRecentJoinCardinalities()
															   .assignChildCosts().build();

		// pre-optimization phase
		for (PlanNodeOptimizer optimizer : preOptimizers) {
			// Pre-optimizers see the plan before any costs are assigned.
			root = optimizer.optimize(root, info, reader);
		}

		root = costs.costOf(root);
		
		// With an empty decomposed stage, collapse, expand, info recomputation and the recost are
		// all skipped.
		if (!Iterables.isEmpty(decomposedOptimizers)) {
			// scope-less plan structure is created, decomposed phase can run
			root = ScopeCollapse.collapse(root);
			
			// decomposed optimization stage
			for (PlanNodeOptimizer optimizer : decomposedOptimizers) {
				// Decomposed optimizers get the scope-collapsed plan but the info computed before
				// the collapse.
				root = optimizer.optimize(root, info, reader); 
			}
			
			// re-create scope structure
			root = ScopeExpand.expand(root);

			// the plan was collapsed, optimized and expanded, so the PlanVarInfo is recomputed
			info = PlanVarInfo.create(info.getVarIndexLookup(), root);

			// recost the expanded plan
			root = costs.costOf(root);
		}

		// post-optimization phase
		for (PlanNodeOptimizer optimizer : postOptimizers) {
			// Post-optimizers see the costed plan, with the recomputed info whenever the
			// decomposed stage ran.
			root = optimizer.optimize(root, info, reader);
		}
		
		// Rendering the whole plan is only done when debug logging is on.
		if (logger.isDebugEnabled()) {
			logger.debug(new PlanRenderer().render(root));
		}

		return new OptimizationResult(root, info);
	}

	/**
	 * Returns a builder for constructing an OptimizationPipeline
	 * @return builder for a pipeline
	 */
	public static OptimizationPipelineBuilder builder() {
		return new OptimizationPipelineBuilder();
	}

	/**
	 * Returns the builder, not a pipeline, so callers can still add, remove or replace passes by
	 * the names below before build(). Within a stage the addLast order is the run order.
	 */
	public static OptimizationPipelineBuilder _default() {
		final OptimizationPipelineBuilder builder = builder();

		//Pre phase
		builder.builderForStage(Stage.PreOptimization)
				.addLast("EmptyNodeOptimize", new EmptyNodeOptimizer())
				.addLast("CompareOptimize", new PlanNodeOptimizer() {

					@Override
					public PlanNode optimize(final PlanNode node, final PlanVarInfo info, final IndexReader reader) {
						return TransformingPlanNodeVisitor.transform(node, new CompareOptimizeVisitor(info));
					}
				})
				.addLast("ConstantOptimize", new PlanNodeOptimizer() {

					@Override
					public PlanNode optimize(final PlanNode node, final PlanVarInfo info, final IndexReader reader) {
						return TransformingPlanNodeVisitor.transform(node, new ConstantOptimizeVisitor());
					}
				 })
				.addLast("ImplicitJoinDetection", new PlanNodeOptimizer() {

					@Override
					public PlanNode optimize(final PlanNode node, final PlanVarInfo info, final IndexReader reader) {
						return ImplicitJoinDetector.detect(node, info);
					}
				})
				.addLast("EqVarsInFilterOptimizer", new PlanNodeOptimizer() {

					@Override
					public PlanNode optimize(final PlanNode node, final PlanVarInfo info, final IndexReader reader) throws StardogException {
						return EqVarsFilterOptimizer.optimize(node, reader, info);
					}
				});


		//Re-ordering phase
		builder.builderForStage(Stage.DecomposedOptimization)
				.addFirst("AlgebraicOptimization", new PlanNodeOptimizer() {

					// Added with addFirst while JoinOrderOptimization is added last, so scope
					// optimization runs before join ordering.
					@Override
					public PlanNode optimize(final PlanNode node, final PlanVarInfo info, final IndexReader reader) {
						return ScopeOptimizer.optimize(node, reader.getStatistics());
					}
				})
				.addLast("JoinOrderOptimization", new JoinOrderOptimizer2());

		
		//Post phase
		builder.builderForStage(Stage.PostOptimization).addLast("SetScanAndSortType", new SetOperatorSortType())
				.addLast("PushExistsIntoNonOptionalLoopJoin", new PushExistsIntoLoopJoinOptimizer())
				.addLast("LoopJoinOptimize", new LoopJoinOptimizer()) // Loop before hash
				.addLast("TransformHashJoinsToMergeJoins", new MergeJoinTransformer())
				.addLast("HashJoinOptimize", new HashJoinOptimizer())
				.addLast("MergeJoinOptimize", new MergeJoinOptimizer())
				.addLast("OptimizeSortedUnions", new SortedUnionOptimizer())
				.addLast("FixJoinTypes", new FixJoinType())
				.addLast("PushFilters", new PushFilters());

		// Runs after all named passes above exist. Any addBefore, addAfter or replace that names
		// them needs them present, and addBefore/addAfter throw on an unknown name.
		OrderByOptimizers.addOptimizers(builder);

		return builder;
	}

	/**
	 * Optimize the specified query plan using the default optimization pipeline
	 * @param reader the IndexReader from the graph
	 * @param plan the query plan to optimize
	 * @return the optimized query plan
	 * @throws StardogException if there is a non-recoverable error during optimization
	 */
	public static Plan optimize(final IndexReader reader, final Plan plan) throws StardogException {
		// A fresh default pipeline is built on every call.
		final OptimizationResult result = _default().build().execute(reader, plan.getNode(), plan.getVarInfo());
		// The dictionary and selected variables carry over unchanged; only the root and the var
		// info come from the optimization.
		return Plan.builder()
				   .dictionary(plan.getQueryMappingDictionary())
				   .setSelectedVars(plan.getSelectedVars())
				   .root(result.getNode())
				   .info(result.getInfo())
				   .build();
	}

	/**
	 * Optimization pass for moving Exists filter operations into a non-optional loopjoin as one of the two expressions.
	 */
	private static class PushExistsIntoLoopJoinOptimizer extends AbstractPlanNodeOptimizer {

		@Override
		protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader reader, final PlanVarInfo info) {
			return new ExistsFilterVisitor();
		}

		private final class ExistsFilterVisitor extends TransformingPlanNodeVisitor {

			@Override
			protected PlanNode transform(final FilterPlanNode node) {
				// Only a filter sitting directly on an inner (non-outer) loop join qualifies, and
				// only when its condition contains an Exists anywhere inside it.
				if (node.getArg() instanceof JoinPlanNode && ((JoinPlanNode)node.getArg()).getJoinType() == JoinType.Loop && ! ((JoinPlanNode) node.getArg()).isOuter()) {
					if (ValueProviders.find(node.getCondition(), ValueProviders.is(Exists.class)).isPresent()) {
						final FilterPlanNode.FilterPlanNodeBuilder filter = node.toBuilder();
						final JoinPlanNode join = (JoinPlanNode) node.getArg();
						final JoinPlanNode.JoinNodeBuilder newJoin = join.toBuilder();
						final Set<Integer> conditionVars = VarBindingCollectorVisitor.vars(node.getCondition());
						// The filter is copied onto both inputs only if every condition variable
						// is present on each side, and the filter above the join is then dropped.
						// E.g. condition vars {x} with left {x,y} and right {x,z} qualify; a right
						// side with only {z} does not.
						if (join.getLeft().getAllVars().containsAll(conditionVars) && join.getRight().getAllVars().containsAll(conditionVars)) {
							// The same filter builder is reused; arg is set again before each
							// build.
							newJoin.left(filter.arg(join.getLeft()).build());
							newJoin.right(filter.arg(join.getRight()).build());
							// The rewritten join is returned without this visitor descending into
							// its new children.
							return newJoin.build();
						}
						else {
							return super.transform(node);
						}
					}
					else {
						return super.transform(node);
					}
				}
				else {
					return super.transform(node);
				}
			}
		}
	}

	/**
	 * The stages in this pipeline
	 */
	public enum Stage {
		/**
		 * Pre Optimization Stage
		 */
		PreOptimization,

		/**
		 * Decomposed Optimization Stage
		 */
		DecomposedOptimization,

		/**
		 * Post Optimization Stage
		 */
		PostOptimization;
	}	

	/**
	 * Result of an optimization pass
	 */
	public static final class OptimizationResult {
		private final PlanNode node;
		private final PlanVarInfo info;

		OptimizationResult(final PlanNode node, final PlanVarInfo info) {
			this.node = node;
			this.info = info;
		}

		public PlanNode getNode() {
			return node;
		}

		public PlanVarInfo getInfo() {
			return info;
		}
	}

	/**
	 * Builder for a pipeline stage
	 */
	public static final class PipelineStageBuilder {
		public Map<String, PlanNodeOptimizer> mNameToOptimizer = Maps.newHashMap(); 
		public LinkedList<String> mOptimizerOrder = Lists.newLinkedList();

		/**
		 * Returns an immutable snapshot in run order; later changes to this builder do not affect
		 * it.
		 */
		public Iterable<Pair<String, PlanNodeOptimizer>> getPipeline() {
			ImmutableList.Builder<Pair<String, PlanNodeOptimizer>> builder = ImmutableList.builder();
			for (String name : mOptimizerOrder) {
				builder.add(Pair.create(name, mNameToOptimizer.get(name)));
			}
			return builder.build();
		}

		/**
		 * Add an optimizer to the beginning of this pipeline stage
		 * @param name name of the pass
		 * @param optimizer implementation of the pass
		 */
		public PipelineStageBuilder addFirst(final String name, final PlanNodeOptimizer optimizer) {
			// Names are unique within a stage. A duplicate is rejected with
			// IllegalArgumentException whichever add method is used.
			Preconditions.checkArgument(!hasOptimizer(name), "Optimizer with the specified name already exists and cannot be added.");
			mOptimizerOrder.addFirst(name);
			mNameToOptimizer.put(name, optimizer);
			return this;
		}

		 /**
		  * Add an optimizer to the end of this pipeline stage
		  * @param name name of the pass
		  * @param optimizer implementation of the pass
		  */
		public PipelineStageBuilder addLast(final String name, final PlanNodeOptimizer optimizer) {
			Preconditions.checkArgument(!hasOptimizer(name), "Optimizer with the specified name already exists and cannot be added.");
			mOptimizerOrder.addLast(name);
			mNameToOptimizer.put(name, optimizer);
			return this;
		}

		 /**
		  * Add an optimizer before an existing (specified) one
		  * @param existing name of the pass to insert before
		  * @param name name of the pass
		  * @param optimizer implementation of the pass
		  */
		public PipelineStageBuilder addBefore(final String existing, final String name, final PlanNodeOptimizer optimizer) {
			Preconditions.checkArgument(!hasOptimizer(name), "Optimizer with the specified name already exists and cannot be added.");
			// The new pass takes existing's index, which shifts existing and everything after it
			// one place later.
			int index = mOptimizerOrder.indexOf(existing);
			if (index == -1)
				throw new IllegalArgumentException(existing + " does not exist, cannot insert an optimizer before it");
			mOptimizerOrder.add(index, name);
			mNameToOptimizer.put(name, optimizer);
			return this;
		}

		/**
		 * Add an optimizer after an existing (specified) one
		 * @param existing the name of the pass to insert after
		 * @param name the name of the pass
		 * @param optimizer implementation of the pass
		 */
		public PipelineStageBuilder addAfter(final String existing, final String name, final PlanNodeOptimizer optimizer) {
			Preconditions.checkArgument(!hasOptimizer(name), "Optimizer with the specified name already exists and cannot be added.");
			int index = mOptimizerOrder.indexOf(existing);
			if (index == -1)
				throw new IllegalArgumentException(existing + " does not exist, cannot insert an optimizer before it");
			// index + 1 puts the new pass directly after existing.
			mOptimizerOrder.add(index + 1, name);
			mNameToOptimizer.put(name, optimizer);
			return this;
		}

		private boolean hasOptimizer(final String name) {
			return mNameToOptimizer.containsKey(name);
		}

		 /**
		  * Remove an optimizer from this pipeline stage
		  * @param name name of the pass to remove
		  */
		public PipelineStageBuilder remove(final String name) {
			// An empty stage fails with IllegalStateException before the name is even checked.
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");
			Preconditions.checkArgument(hasOptimizer(name), "Cannot remove %s from the pipeline, it does not exist", name);
			mNameToOptimizer.remove(name);
			mOptimizerOrder.remove(name);
			return this;
		}

		 /**
		  * Remove the first optimizer in this pipeline stage
		  */
		public PipelineStageBuilder removeFirst() {
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");
			final String name = mOptimizerOrder.removeFirst();
			if (name != null)
				mNameToOptimizer.remove(name);
			return this;
		}

		 /**
		  * Remove the last optimizer in this pipeline stage
		  */
		public PipelineStageBuilder removeLast() {
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");
			final String name = mOptimizerOrder.removeLast();
			if (name != null)
				mNameToOptimizer.remove(name);
			return this;
		}

		 /**
		  * Replace an optimizer in this pipeline stage
		  * @param existing name of the pass to replace
		  * @param name name of the new pass
		  * @param optimizer implementation of the new pass
		  */
		public PipelineStageBuilder replace(final String existing, final String name, final PlanNodeOptimizer optimizer) {
			// An unknown existing name is ignored silently. Otherwise the new pass takes
			// existing's position in the run order.
			int index = mOptimizerOrder.indexOf(existing);

			if (index != -1) {
				mOptimizerOrder.set(index, name);
				mNameToOptimizer.remove(existing);
				mNameToOptimizer.put(name, optimizer);
			}
			
			return this;
		}
	}

	/**
	 * Builder to compose the pipeline
	 */
	public static final class OptimizationPipelineBuilder {
		private final EnumMap<Stage, PipelineStageBuilder> stageBuilders;

		OptimizationPipelineBuilder() {
			// Every Stage gets a builder up front, so builderForStage returns a builder for any
			// Stage value.
			stageBuilders = Maps.newEnumMap(Stage.class);

			for (Stage stage : Stage.values()) {
				stageBuilders.put(stage, new PipelineStageBuilder());
			}
		}

		/**
		 * Returns the builder for a Pipeline Stage
		 * 
		 * @param stage the stage to get a builder for
		 * @return builder for the provided stage
		 */
		public PipelineStageBuilder builderForStage(final Stage stage) {
			return stageBuilders.get(stage);
		}

		  /**
		   * Build the configured optimization pipeline
		   * @return the optimization pipeline
		   */
		public OptimizationPipeline build() {
			// Each stage's list is snapshotted here. The transforms are lazy and strip the names
			// only when iterated.
			return new OptimizationPipeline(Iterables.transform(stageBuilders.get(Stage.PreOptimization).getPipeline(),
										 													 		new PairToOptimizerFunction()),
																		Iterables.transform(stageBuilders.get(Stage.DecomposedOptimization).getPipeline(),
																					   							new PairToOptimizerFunction()),
																		Iterables.transform(stageBuilders.get(Stage.PostOptimization).getPipeline(),
																												new PairToOptimizerFunction()));
		}
	}

	private static class PairToOptimizerFunction implements Function<Pair<String, PlanNodeOptimizer>, PlanNodeOptimizer> {

		@Override
		public PlanNodeOptimizer apply(final Pair<String, PlanNodeOptimizer> pair) {
			// The pass name is dropped; only the optimizer is run.
			return pair.second;	
		}	
	}	
}
