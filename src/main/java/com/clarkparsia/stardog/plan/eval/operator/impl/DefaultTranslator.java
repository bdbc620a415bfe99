/*
 * Converts a query plan tree into a tree of executable operators by walking it with a visitor.
 * translate creates a fresh TranslateVisitor for each call, and it visits nodes bottom-up: each
 * visit method first translates its children, reads their result from the shared currentOperator
 * field, then replaces that field with the operator for the node itself. Errors found during the
 * walk are stored in translateError rather than thrown, and are thrown once the walk ends. The
 * visitor also tracks the enclosing join key handed to scans, a parent stack used when choosing a
 * distinct operator, and a cache that lets duplicate materialisations share one operator. FILTER
 * EXISTS expressions become value providers that either probe the index or translate and run a
 * subquery for each solution.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Indexes;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.BinaryPlanNode;
import com.clarkparsia.stardog.plan.BindPlanNode;
import com.clarkparsia.stardog.plan.DistinctPlanNode;
import com.clarkparsia.stardog.plan.EmptyNode;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.GroupPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.JoinType;
import com.clarkparsia.stardog.plan.MaterialisationPlanNode;
import com.clarkparsia.stardog.plan.MinusPlanNode;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.OrderPlanNode;
import com.clarkparsia.stardog.plan.OuterType;
import com.clarkparsia.stardog.plan.ParentAwarePlanNodeVisitor;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodeVisitor;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.ProjectionPlanNode;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyFunctions;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.ReducedPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.ScopeNode;
import com.clarkparsia.stardog.plan.SingletonNode;
import com.clarkparsia.stardog.plan.Slice;
import com.clarkparsia.stardog.plan.SlicePlanNode;
import com.clarkparsia.stardog.plan.SortPlanNode;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.UnaryPlanNode;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.clarkparsia.stardog.plan.ValuesPlanNode;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.Translator;
import com.clarkparsia.stardog.plan.eval.operator.JoinOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.ReasoningOperatorFactory;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtableFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionList;
import com.clarkparsia.stardog.plan.eval.operator.SolutionListBuilderFactory;
import com.clarkparsia.stardog.plan.filter.AbstractValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.filter.expr.Exists;
import com.clarkparsia.stardog.plan.filter.expr.Root;
import com.clarkparsia.stardog.plan.optimizer.FixJoinType;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;
import com.clarkparsia.stardog.plan.optimizer.OptimizerUtil;
import com.clarkparsia.stardog.plan.optimizer.SetOperatorSortType;
import com.clarkparsia.stardog.plan.util.BindVarsToConstants;
import com.clarkparsia.stardog.plan.util.GetAssuredVariables;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Value;

/**
 * The injected factories are the only state here; all per-translation state lives in a new
 * TranslateVisitor, so separate translate calls do not share join keys, parents, errors or cached
 * materialisations.
 */
@Singleton
final class DefaultTranslator implements Translator {

	/**
	 * Every operator that needs its own solution gets one from here, sized to the plan's variable
	 * count.
	 */
	private final SolutionFactory solutionFactory;

	/**
	 * Checked for null in visit(ReasoningPlanNode), which records an error instead of translating
	 * when no factory is present.
	 */
	private final ReasoningOperatorFactory reasoningOperatorFactory;

	private final PropertyFunctions propertyFunctions;

	private final SolutionHashtableFactory solutionHashtableFactory;

	private final SolutionListBuilderFactory solutionListBuilderFactory;

	/**
	 * The optional reasoning factory is unwrapped once here, so later code only has to test the
	 * field for null.
	 */
	@Inject
	DefaultTranslator(final OptionalConstructorParam<ReasoningOperatorFactory> reasoningOperatorFactory, final PropertyFunctions propertyFunctions, final SolutionHashtableFactory solutionHashtableFactory, final SolutionListBuilderFactory solutionListBuilderFactory, final SolutionFactory solutionFactory) {
		this.reasoningOperatorFactory = reasoningOperatorFactory.get();
		this.propertyFunctions = propertyFunctions;
		this.solutionHashtableFactory = solutionHashtableFactory;
		this.solutionListBuilderFactory = solutionListBuilderFactory;
		this.solutionFactory = solutionFactory;
	}

	/**
	 * Each call walks the plan with its own visitor, so any error or cache from an earlier call
	 * cannot affect this one.
	 */
	@Override
	public Operator translate(final IndexReader indexReader, final ReasonerConnection reasonerConnection, final SearchIndexConnection searchIndexConnection, final Plan tree) throws TranslateException {
		return new TranslateVisitor(indexReader, reasonerConnection, searchIndexConnection).translate(tree);
	}

	/**
	 * Visitor to convert a {@link Plan} into the appropriate partial evaluation tree.
	 *
	 */
	public final class TranslateVisitor extends ParentAwarePlanNodeVisitor implements PlanNodeVisitor {

		/**
		 * Visit methods override signatures that declare no checked exceptions, so a
		 * TranslateException is stored here and rethrown by translate(PlanNode) after the walk; a
		 * later error overwrites an earlier one.
		 */
		private Optional<TranslateException> translateError = Optional.absent();

		/**
		 * Set by translate(Plan); its variable info sizes every new solution, so translate(Plan)
		 * must run before any visit that creates a solution.
		 */
		private Plan plan;

	    /** The join key that we're currently under. */
	    private int currentJoinKey = JoinPlanNode.NO_JOIN_KEY;

	    /** The current translation under construction */
	    private Operator currentOperator;

	    private final IndexReader indexReader;

	    private final ReasonerConnection reasonerConnection;

	    private final SearchIndexConnection searchIndexConnection;

	    /**
	     * Keyed by the materialised argument node, so several MaterialisationPlanNodes over an
	     * equal argument reuse one MaterialisationOp instead of evaluating the subplan again.
	     */
	    private final Map<PlanNode, MaterialisationOp> materialisationOps = Maps.newHashMap();

		/**
		 * reasonerConnection is checked for null in visit(ReasoningPlanNode); the other
		 * connections are passed on as given.
		 */
		TranslateVisitor(final IndexReader indexReader, final ReasonerConnection reasonerConnection, final SearchIndexConnection searchIndexConnection) {
			this.indexReader = indexReader;
			this.reasonerConnection = reasonerConnection;
			this.searchIndexConnection = searchIndexConnection;
		}

		/**
		 * The plan is stored before the walk because visits read its variable info.
		 */
		public Operator translate(final Plan tree) throws TranslateException {
			this.plan = tree;

			return translate(tree.getNode());
		}

		/**
		 * Resets the join key and the current operator before the walk; if any visit recorded an
		 * error, that error is thrown and the partly built operator tree is discarded.
		 */
		public Operator translate(final PlanNode node) throws TranslateException {
			currentJoinKey = JoinPlanNode.NO_JOIN_KEY;
			currentOperator = null;

			node.accept(this);

			if (translateError.isPresent()) {
				throw translateError.get();
			}

			return currentOperator;
		}

		/**
		 * After this returns, currentOperator holds only the right child's result, so join and
		 * union visit their children themselves to keep both sides.
		 */
		protected void binaryVisit(BinaryPlanNode node) {
	        currentParent(node); // push
	        node.getLeft().accept(this);
	        node.getRight().accept(this);
	        resetParent(); //pop
	    }

	    /**
	     * After this returns, currentOperator is the translated argument; with a null argument it
	     * keeps whatever value it had before.
	     */
	    protected void unaryVisit(UnaryPlanNode node) {
	        currentParent(node); // push
	        if (node.getArg() != null) {
	            node.getArg().accept(this);
	        }
	        resetParent(); // pop
	    }

	    @Override
	    public void visit(GroupPlanNode node) {
	        unaryVisit(node);
	        // The grouping operator wraps the translated argument and gets a fresh solution sized
	        // for all plan variables.
	        currentOperator = new GroupOp(indexReader, currentOperator, solutionFactory.newSolution(plan.getVarInfo().getNumVariables()), node.getGroupVars(), node.getAggregates());
	    }

	    @Override
	    public void visit(ValuesPlanNode node) {
            // A leaf: no children are visited, and the inline bindings are the only source of
            // rows.
            currentOperator = new ValuesOp(indexReader, solutionFactory.newSolution(plan.getVarInfo().getNumVariables()), node.getAllVars(), node.getBindings());
	    }

		@Override
		public void visit(DistinctPlanNode node) {
		    unaryVisit(node);
		    Operator input = currentOperator;
		    AbstractUnaryOperator operator;

		    // if we have a sort type it means our input is properly sorted for
			// our GroupSorted op so we use it
		    if (node.getSortType().getSingleSortKey() != SortType.UNSORTED.getSingleSortKey()
			        && node.getSortType().duplicatesAdjacent()
			        && plan.getVarInfo().isInProjection(node.getSortType().getSingleSortKey())) {
		        
		    	// Reached only when all three hold: a real sort key, duplicates adjacent in the
		    	// input, and that key in the projection; otherwise the hash-free sorted grouping
		    	// is not used.
		    	GroupSortedOp op = new GroupSortedOp(indexReader, input, node.getAllVars());
			    operator = new DistinctOp(indexReader, op);
		    } else {
		        // unaryVisit has already popped this node, so getParent gives the node whose visit
		        // is still running above this one, such as a SlicePlanNode.
		        PlanNode parent = getParent();
		        // use the combined group&distinct op if the parent has a limit
		        // well below the cardinality of the plan
		        if (node.getSortType().duplicatesAdjacent() && parent instanceof SlicePlanNode
		                && ((SlicePlanNode) parent).hasLimit()
		                && plan.getNode().getCardinality() > 2L * ((SlicePlanNode) parent).getLimit()) {
		            // Example: a limit of 10 and a plan cardinality of 50 gives 50 > 20, so this
		            // operator is chosen; a cardinality of 20 is not greater than 20 and falls
		            // through. The cardinality is that of the plan root, not of this node.
		            operator = new GroupAndDistinct(indexReader, input);
		        }
		        else {
			        // Fallback when neither the sorted path nor the limit-based path applies.
			        Groupify groupify = new Groupify(indexReader, input, node.getAllVars());
			        operator = new DistinctOp(indexReader, groupify);
		        }
		    }

		    currentOperator = operator;
		}

		@Override
		public void visit(ReducedPlanNode node) {
			// TODO: Reduced is not necessarily Distinct, could use different impl
			unaryVisit(node);
		    // Reduced is translated the same way as a plain distinct over the input.
		    currentOperator = new DistinctOp(indexReader, currentOperator);
		}

		@Override
		public void visit(SlicePlanNode node) {
		    unaryVisit(node);
		    // Offset and limit come straight from the node; the operator wraps the translated
		    // argument.
		    currentOperator = new SliceOp(indexReader, currentOperator, node.getOffset(), node.getLimit());
		}

	    @Override
	    public void visit(ProjectionPlanNode node) {
	        unaryVisit(node);

	        // A multiplexed projection gets the general operator; any other projection gets the
	        // single-output variant.
	        currentOperator = node.getProjection().isMultiplexed()
	            ? new ProjectionOp(indexReader, currentOperator, node.getProjection())
	            : new SingleProjectionOp(indexReader, currentOperator, node.getProjection());
	    }

		@Override
		public void visit(ScanNode node) {
	        // Scan operators are leaves; only the triple and binary scans receive currentJoinKey,
	        // the key of the nearest enclosing join.
	        final Variable s = node.getSubject();
	        final Variable p = node.getPredicate();
	        final Variable o = node.getObject();
	        final Variable c = node.getContext();
	        final long[] g = node.getNamedGraphs();
	        final Solution solution = solutionFactory.newSolution(plan.getVarInfo().getNumVariables());
	        final IndexOrder order = node.getOrder();

	        // A node with no chosen index order produces no solutions and records no error.
	        if (order == null) {
	        	currentOperator = new EmptyOp();
	        } else {
		        try {
			        if (node.isTripleScan()) {
			        	currentOperator = new IndexScan(indexReader, solution, order, currentJoinKey, s, p, o, c, g);
			        } else if (node.isBinaryScan()) {
			        	currentOperator = new BinaryIndexScan(indexReader, solution, order, currentJoinKey, s, p, o, c, g);
			        } else if (node.isUnaryScan()) {
			        	currentOperator = new UnaryIndexScan(indexReader, solution, order, s, p, o, c, g);
			        } else if (node.isContextScan()) {
			            currentOperator = new ContextIndexScan(indexReader, solution, order, s, p, o, c, g);
			        } else {
			        	// A scan that is none of the four kinds becomes a single solution.
			        	currentOperator = new SingletonOp(solution);
			        }

		        }
		        catch (OperatorException e) {
	        		// A placeholder keeps the tree complete so the walk can go on; the stored
	        		// error is thrown once the walk ends.
	        		currentOperator = new EmptyOp();
	        		translateError = Optional.of(new TranslateException(e));
		        }
	        }


		}

		@Override
		public void visit(JoinPlanNode node) {
	        // The key is set before the children are visited because scans read currentJoinKey
	        // when they are built, and restored afterwards so siblings of this join see their own
	        // enclosing key. Example: an outer join with key 3 containing an inner join with key
	        // 5: scans under the inner join get 5, other scans under the outer join get 3.
	        final int joinKey = node.getJoinKey();
	        final int oldKey = currentJoinKey;

	        currentJoinKey = joinKey; // must stash it
	        currentParent(node); // push
	        node.getLeft().accept(this);
	        // Captured before the right side is visited, since that visit overwrites
	        // currentOperator.
	        Operator leftOp = currentOperator;
	        node.getRight().accept(this);
	        Operator rightOp = currentOperator;
	        resetParent(); // pop
	        currentJoinKey = oldKey;
	        // The variables common to both sides are passed along; only the hash join variants
	        // receive them.
	        currentOperator = createJoin(indexReader, solutionFactory.newSolution(plan.getVarInfo().getNumVariables()), node.getJoinType(),
                             					leftOp, rightOp, node.getOuterType(), node.getCondition(), joinKey, OptimizerUtil.getCommonVars(node.getLeft(), node.getRight()));
		}

		@Override
		public void visit(UnionPlanNode node) {
	        // Built like a join but without changing the join key, so scans under a union keep the
	        // key of any enclosing join.
	        currentParent(node); // push

	        node.getLeft().accept(this);
	        final Operator leftOp = currentOperator;

	        node.getRight().accept(this);
	        final Operator rightOp = currentOperator;

	        resetParent(); // pop

	        final SortType st = node.getSortType();
	        currentOperator = new UnionOp(indexReader, leftOp, rightOp, st);

		}

		@Override
		public void visit(MinusPlanNode node) {
	        node.getLeft().accept(this);
	        final Operator leftOp = currentOperator;
	        node.getRight().accept(this);
	        final Operator rightOp = currentOperator;

	        // The common set uses every variable of each side, while the assured sets hold only
	        // variables bound on that side.
	        final Set<Integer> leftVars = GetAssuredVariables.getVars((node.getLeft()));
	        final Set<Integer> rightVars = GetAssuredVariables.getVars(node.getRight());
	        final Sets.SetView<Integer> commonVars = Sets.intersection(node.getLeft().getAllVars(), node.getRight().getAllVars());
	        // can use AssuredMinusOp if all common vars are assured to be bound in both lhs/rhs
	        if (leftVars.containsAll(commonVars) && rightVars.containsAll(commonVars)) {
                // Example: left assured {1,2}, right assured {2,3}, all variables common to both
                // {2}: both assured sets contain 2, so the assured operator gets {2}. If the right
                // side could leave 2 unbound, MinusOp is used with {2}.
                final Set<Integer> assuredCommonVars = Sets.intersection(leftVars, rightVars);

                currentOperator = new AssuredMinusOp(indexReader, leftOp, rightOp, assuredCommonVars);
	        }
	        else {
                currentOperator = new MinusOp(indexReader, leftOp, rightOp, commonVars);
	        }
		}

		@Override
		public void visit(BindPlanNode node) {
		    unaryVisit(node);
		    // Bindings from the node are applied on top of the translated argument.
		    currentOperator = new BindOp(indexReader, currentOperator, node.getBindings());
		}

		@Override
		public void visit(PropertyPathPlanNode node) {
			// Example: both ends constant gives an existence check; both ends variables with
			// minimum length 1 gives the all-variables operator; anything else, such as one
			// constant end, or two variables with minimum length 0, uses PropertyPathOp, the only
			// variant given the filtered values. Each variant receives this visitor.
			final Solution solution = solutionFactory.newSolution(plan.getVarInfo().getNumVariables());

	        // path exists check
	        if (node.getPathStart().hasValue() && node.getPathEnd().hasValue()) {
	            currentOperator = new PropertyPathExistsOp(indexReader, solution, node.getPath(), node.getMinLength(), node.getPathStart(), node.getPathEnd(), node.getContext(), node.getActiveGraph(), this);
	        }
	        // if all vars, use a special op with the knowledge that there are no initial value constraints
	        else if (!node.getPathStart().hasValue() && !node.getPathEnd().hasValue() && (node.getMinLength() == 1)) {
	            currentOperator = new PropertyPathAllVarsOp(indexReader, solution, node.getPath(), node.getMinLength(), node.getPathStart(), node.getPathEnd(), node.getContext(), node.getActiveGraph(), node.getSortType(), this);
	        }
	        else {
	            currentOperator = new PropertyPathOp(indexReader, solution, node.getPath(), node.getMinLength(), node.getPathStart(), node.getPathEnd(), node.getContext(), node.getActiveGraph(), node.getFilteredValues(), this);
	        }
		}

		@Override
		public void visit(FilterPlanNode node) {
			unaryVisit(node);

			// Wrapping the condition in a Root lets even a top-level EXISTS be replaced in place;
			// the filter then takes root.getArg(), which reflects any replacement.
			final Root root = new Root(node.getCondition());

			// if we have any 'EXISTS' filters construct a value provider for it
			// that will actually perform a mini-query and evaluate it to a
			// simple boolean for the filter
			Optional<Exists> exists = ValueProviders.find(root, ValueProviders.is(Exists.class));
			// The search restarts from the root after each replacement and stops only when find
			// returns absent.
			while (exists.isPresent()) {
				AbstractValueProvider subq;
				// A single triple pattern is checked directly against the index; any other pattern
				// becomes a translated subquery.
				if (exists.get().getNode().getType() == OperatorType.Scan) {
					subq = new ExistsScanProvider((ScanNode)exists.get().getNode());
				}
				else {
					subq = new ExistsSubqueryProvider(exists.get().getNode());
				}

				exists.get().replaceWith(subq);

				exists = ValueProviders.find(root, ValueProviders.is(Exists.class));
            }


		    currentOperator = new FilterOp(indexReader, currentOperator, root.getArg());
		}

		@Override
		public void visit(SingletonNode node) {
			// A single empty solution, sized for all plan variables, as a leaf.
			currentOperator = new SingletonOp(solutionFactory.newSolution(plan.getVarInfo().getNumVariables()));
		}


		@Override
		public void visit(EmptyNode node) {
			// A leaf that yields no solutions.
			currentOperator = new EmptyOp();
		}

		@Override
		public void visit(OrderPlanNode node) {
			unaryVisit(node);

			// An order node that is also a Slice folds its offset and limit into the ordering
			// operator.
			if (node instanceof Slice) {
				final Slice s = (Slice) node;
				currentOperator = new OrderLimitOffset(indexReader, currentOperator, node.getOrder(), s.getOffset(), s.getLimit());
			}
			else {
				currentOperator = new OrderOp(indexReader, currentOperator, node.getOrder());
			}
		}

        @Override
        public void visit(ReasoningPlanNode node) {
            // Both checks come before unaryVisit, so on error the argument is not translated and
            // currentOperator keeps its earlier value; the stored error is thrown at the end in
            // any case.
            if (reasonerConnection == null) {
            	translateError = Optional.of(new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled."));
            } else if (reasoningOperatorFactory == null) {
            	translateError = Optional.of(new TranslateException("Reasoning module was not correctly initialized, missing execution factory."));
            } else {
                unaryVisit(node);
                try {
					currentOperator = reasoningOperatorFactory.createReasoningOperator(indexReader, reasonerConnection, node, currentOperator);
				}
				catch (TranslateException e) {
					translateError = Optional.of(e);
				}
            }
        }

        @Override
        public void visit(SortPlanNode node) {
            unaryVisit(node);
            // The node's sort type is handed to the sort operator, which wraps the translated
            // argument.
            currentOperator = new SortOp(indexReader, currentOperator, node.getSortType());
        }
        @Override

        public void visit(ScopeNode node) {
        	// No operator is built for a scope node; reaching one records an error and leaves
        	// currentOperator unchanged.
        	translateError = Optional.of(new TranslateException("Cannot translate a scope node"));
        }

        @Override
        public void visit(PropertyFunctionPlanNode node) {
    		try {
				// Property functions build their own operator, given both connections and a fresh
				// solution; a failure is stored like any other error.
				currentOperator = propertyFunctions.translate(indexReader, reasonerConnection, searchIndexConnection, node, solutionFactory.newSolution(plan.getVarInfo().getNumVariables()));
			}
			catch (TranslateException e) {
				translateError = Optional.of(e);
			}
        }

	    /**
	     * Picks the join implementation from the join type and outer type; any join type other
	     * than Merge or Hash falls to the loop join. The fifth constructor argument is true for
	     * either outer type and false otherwise, and only Hash has a distinct right-outer class.
	     * ds is passed through rather than the visitor's reader.
	     */
	    public JoinOperator createJoin(final IndexReader ds, final Solution solution, final JoinType joinType, final Operator lhs, final Operator rhs, final OuterType optional, final ValueProvider filter, final int joinKey, final Collection<Integer> varSet) {
	        JoinOperator op = null;

	        final SolutionListBuilderFactory agf = solutionListBuilderFactory;
	        final SolutionHashtableFactory hashtableFactory = solutionHashtableFactory;

	        switch (joinType) {
	            case Merge:
	                if (optional == OuterType.LeftOuter) {
	                    op = new MergeJoinOp(ds, solution, lhs, rhs, true, filter, joinKey, agf);
	                }
	                else if (optional == OuterType.RightOuter) {
	                    op = new MergeJoinOp(ds, solution, lhs, rhs, true, filter, joinKey, agf);
	                }
	                else {
	                    op = new MergeJoinOp(ds, solution, lhs, rhs, false, filter, joinKey, agf);
	                }

	                break;
	            case Hash:
	                if (optional == OuterType.LeftOuter) {
	                    // The common-variable collection is unboxed into an int array for the hash
	                    // join; a null element makes Guava's Ints.toArray throw.
	                    op = new HashJoinOp(ds, solution, lhs, rhs, true, filter, joinKey, hashtableFactory, Ints.toArray(varSet));
	                }
	                else if (optional == OuterType.RightOuter) {
	                    op = new RightHashedOuterJoinOp(ds, solution, lhs, rhs, true, filter, joinKey, hashtableFactory, Ints.toArray(varSet));
	                }
	                else {
	                    op = new HashJoinOp(ds, solution, lhs, rhs, false, filter, joinKey, hashtableFactory, Ints.toArray(varSet));
	                }

	                break;
	            default: // bluntly, everything is NL
	                if (optional == OuterType.LeftOuter) {
	                    op = new LoopJoin(ds, solution, lhs, rhs, true, filter, agf);
	                }
	                else if (optional == OuterType.RightOuter) {
	                    op = new LoopJoin(ds, solution, lhs, rhs, true, filter, agf);
	                }
	                else {
	                    op = new LoopJoin(ds, solution, lhs, rhs, false, filter, agf);
	                }

	                break;
	        }

	        return op;
	    }

    	@Override
    	public void visit(MaterialisationPlanNode node) {
		    /*
		     * If this is a duplicate materialisation, we need to map the result
		     * of the source materialisation instead of evaluating it again
		     */
		    if (node.getSource() == null) {
		        // A node without a source owns its materialisation: the first one for a given
		        // argument translates it and caches the operator, and later ones with an equal
		        // argument reuse it.
		        MaterialisationOp dedup = materialisationOps.get(node.getArg());
		        if (dedup == null) {
		            SolutionList.SortableBuilder builder;

		            // A positive cardinality estimate presizes the builder; zero or a negative
		            // estimate uses the default size.
		            if (node.getArg().getCardinality() > 0) {
		                builder = SortableSolutionLists.create((int)node.getArg().getCardinality());
		            }
		            else {
		                builder = SortableSolutionLists.create();
		            }

		            // The argument is translated here, and its operator feeds the new
		            // materialisation stored in the cache.
		            node.getArg().accept(this);
		            dedup = new MaterialisationOp(indexReader, currentOperator, builder);
		            materialisationOps.put(node.getArg(), dedup);
		        }

		        currentOperator = dedup;
		    }
		    else {
                // A node with a source looks up the source's operator by the source's argument; if
                // the source has not been visited yet it is translated now, which also caches it.
                MaterialisationOp srcop = materialisationOps.get(node.getSource().getArg());
		    	if (srcop == null) {
		    		node.getSource().accept(this);
		    		// The cast holds because every branch of this method leaves a
		    		// MaterialisationOp in currentOperator.
		    		srcop = (MaterialisationOp) currentOperator;
		    	}

		    	// map the output of the source materialisation node into a new variable mapping
		    	currentOperator = new MaterialisationOp(indexReader, srcop, node.getVarMapping());
		    }
		}


    	/**
    	 * Evaluates a general EXISTS pattern for each solution by binding the solution's values
    	 * into the pattern, translating it with the enclosing visitor and checking whether it
    	 * yields any row.
    	 */
    	private final class ExistsSubqueryProvider extends AbstractValueProvider {

    		private final PlanNode node;
    		private final PlanVarInfo varInfo;

    		private ExistsSubqueryProvider(final PlanNode node) {
    			// force limit 1 to make it as quick as possible
    			PlanNode n = PlanNodes.slice().offset(0).limit(1).arg(node).build();

    			// optimize the subquery without the constant optimization; failures leave it unoptimized
    			try {
    				// Runs the default pipeline with the ConstantOptimize pre-optimization
    				// removed; constants are bound later, per solution, in get.
    				OptimizationPipeline.OptimizationPipelineBuilder builder = OptimizationPipeline._default();

    				builder.builderForStage(OptimizationPipeline.Stage.PreOptimization).remove("ConstantOptimize");

					n = builder.build().execute(indexReader, n, PlanVarInfo.create(n)).getNode();
				}
				catch (final StardogException e) {
				}

				this.node = n;


    			// Variable info is taken from the optimized node and reused by both per-call
    			// optimizers in get.
    			this.varInfo = PlanVarInfo.create(this.node);
    		}

    		@Override
    		public String toString() {
    			// A multi-line plan puts the closing brace on its own line; a one-line plan keeps
    			// it on the same line.
    			String plan = PlanUtil.toString(node).trim();
    			return "Exists { " + plan + (plan.contains("\n") ? "\n" : " ") + "}";
    		}

			/**
			 * Builds a map from variable position to a constant Variable for each slot of the
			 * current solution whose index is non-zero; slots with index 0 are skipped and stay
			 * variables in the pattern.
			 */
			@Override
			public Value get() throws ValueProviderException {
    			// bind all vars that are already in our solution...
    			BindVarsToConstants bind = new BindVarsToConstants();
    			Map<Integer, Variable> map = Maps.newHashMap();
    			for (int i = 0; i < getSolution().size(); i++) {
    				final long idx = getSolution().getIndex(i);
    				if (idx != 0) {
    					map.put(i, new Variable(i, getSolution().get(i), idx));
    				}
    			}
    			bind.setValueMap(map);
    			final PlanNode node = TransformingPlanNodeVisitor.transform(this.node, bind);

				try {
		    		// Only these two optimizers run per call; the full pipeline ran once in the
		    		// constructor.
		    		PlanNode n = new SetOperatorSortType().optimize(node, varInfo, indexReader);
		    		n = new FixJoinType().optimize(n, varInfo, indexReader);

		    		// Translation reuses the enclosing visitor through accept, so it replaces
		    		// currentOperator and reads currentJoinKey without the reset done in
		    		// translate(PlanNode); the result is true only if the first row exists.
		    		n.accept(TranslateVisitor.this);

					return currentOperator.hasNext() ? Values.TRUE : Values.FALSE;
				}
				catch (OperatorException e) {
					throw new ValueProviderException("There was an exception executing the exists subquery");
				}
			}

			@Override
            public ValueProvider copy() {
                // The copy re-runs the constructor on the already optimized node, so it wraps it
                // in another limit-1 slice and optimizes it again.
                return new ExistsSubqueryProvider(node);
            }

			/**
			 * The visitor is never called, and replaceChildNode changes nothing, so nothing inside
			 * this provider is visited or replaced.
			 */
			@Override
			public void accept(ValueProviderVisitor visitor) {
			}

			@Override
			public void replaceChildNode(ValueProvider search, ValueProvider replace) {
			}
    	}

    	/**
    	 * Answers EXISTS for a single triple pattern by probing the index directly with the
    	 * pattern's constants and the current solution's values, without building an operator.
    	 */
    	private final class ExistsScanProvider extends AbstractValueProvider {

    		private final ScanNode scan;

    		private ExistsScanProvider(final ScanNode scanNode) {
    			this.scan = scanNode;
    		}

    		@Override
    		public String toString() {
    			String scanStr = PlanUtil.toString(scan).trim();
    			return "Exists { " + scanStr + (scanStr.contains("\n") ? "\n" : " ") + "}";
    		}

			@Override
			public Value get() throws ValueProviderException {
				// Each position uses the pattern's constant index when it has one, otherwise the
				// current solution's index for that variable name.
				final long s = scan.getSubject().hasValue()
								   ? scan.getSubject().getIndex()
								   : getSolution().getIndex(scan.getSubject().getName());
				final long p = scan.getPredicate().hasValue()
								   ? scan.getPredicate().getIndex()
								   : getSolution().getIndex(scan.getPredicate().getName());
				final long o = scan.getObject().hasValue()
									? scan.getObject().getIndex()
									: getSolution().getIndex(scan.getObject().getName());
				// With no context in the pattern, the configuration flag picks -2 or -1; otherwise
				// the value comes from the context constant or from the solution.
				final long c = scan.getContext() == null
									? StardogConfiguration.get().QUERY_ALL_CONTEXTS ? -2 : -1
									: scan.getContext().hasValue()
										? scan.getContext().getIndex()
										 : getSolution().getIndex(scan.getContext().getName());

				final IndexOrder order = Indexes.order(s, p, o);
				// Only the value -2 switches to the order with its context placement flipped.
				final IndexOrder cOrder = c == -2 ? order.flipContext() : order;

				// Only the first match matters: the answer is TRUE when the iterator yields at
				// least one entry.
				return IteratorBuilder.create(indexReader, cOrder).first(s).second(p).third(o).context(c).iterator().hasNext() ? Values.TRUE : Values.FALSE;
			}

			@Override
            public ValueProvider copy() {
                // The copy shares the same scan node, which get only reads.
                return new ExistsScanProvider(scan);
            }

			@Override
			public void accept(ValueProviderVisitor visitor) {
			}

			/**
			 * Does nothing, so the scan pattern cannot be replaced through this provider.
			 */
			@Override
			public void replaceChildNode(ValueProvider search, ValueProvider replace) {
			}
    	}
	}
}
