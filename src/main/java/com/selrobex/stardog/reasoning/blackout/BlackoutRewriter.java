/*
 * Replaces groups of triple-pattern scans in a query plan with a union of plan nodes built from a
 * Blackout rewriting of those scans against the knowledge base. optimize sets up a
 * RewritingToPlanNodeContext and runs a fresh anonymous RewriteVisitor over the node. That
 * visitor's rewriteScans clausifies the scans, asks Blackout for a union of conjunctive queries
 * (optionally through an empty-predicate view of the active graphs), and turns each clause back
 * into plan nodes. The visitor also descends into service bodies and graph update nodes. The
 * result carries the variable info gathered during rewriting and a reuse function keyed on the
 * reasoner state ID.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.db.ConnectableConnection;
import com.selrobex.stardog.plan.BindPlanNode;
import com.selrobex.stardog.plan.Plan;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodeType;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.QueryDataset;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopedDataset;
import com.selrobex.stardog.plan.ServiceJoinPlanNode;
import com.selrobex.stardog.plan.ServicePlanNode;
import com.selrobex.stardog.plan.cache.ReuseDecision;
import com.selrobex.stardog.plan.cache.ReuseDecisionFunction;
import com.selrobex.stardog.plan.cache.ReuseDecisionFunctions;
import com.selrobex.stardog.plan.eval.service.LogicalServiceQuery;
import com.selrobex.stardog.plan.eval.service.ServiceQuery;
import com.selrobex.stardog.plan.optimizer.OptimizationContext;
import com.selrobex.stardog.plan.optimizer.OptimizationResult;
import com.selrobex.stardog.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.stardog.plan.optimizer.ScopeCollapse;
import com.selrobex.stardog.plan.update.AddPlanNode;
import com.selrobex.stardog.plan.update.CopyPlanNode;
import com.selrobex.stardog.plan.update.GraphUpdatePlanNode;
import com.selrobex.stardog.plan.update.MovePlanNode;
import com.selrobex.stardog.plan.update.UpdatePlanNodes;
import com.selrobex.stardog.plan.util.ExplainRenderer;
import com.selrobex.stardog.plan.util.QueryTermRenderer;
import com.selrobex.stardog.reasoning.ConnectableReasonerConnection;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites queries using Blackout.
 */
final class BlackoutRewriter implements PlanNodeOptimizer {
	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutRewriter.class);

	private final Blackout mRewriter;

	/**
	 * Compared by ReuseFunction against the reasoner state ID of the current connection, so cached
	 * plans are dropped once that state changes.
	 */
	private final UUID mReasonerStateID;

	private final KnowledgeBase mKB;
	/**
	 * May be null, in which case the visitor never rewrites against an empty-predicate view.
	 */
	private final StardogEmptyPredicateChecker mEmptyChecker;
	private final LongSet mFilteredValues;
	/**
	 * When false, service nodes are returned as they are and their bodies are not rewritten.
	 */
	private final boolean mVirtualGraphReasoning;

	BlackoutRewriter(final Blackout theRewriter, final StardogEmptyPredicateChecker theEmptyChecker,
	                 final KnowledgeBase theKB, final LongSet theFilteredValues,
	                 final boolean theVirtualGraphReasoning, final UUID theReasonerStateID) {
		mRewriter = theRewriter;
		mEmptyChecker = theEmptyChecker;
		mKB = theKB;
		mFilteredValues = theFilteredValues;
		mVirtualGraphReasoning = theVirtualGraphReasoning;
		mReasonerStateID = theReasonerStateID;
	}

	@Override
	public String name() {
		return "blackout";
	}

	@Override
	public OptimizationResult optimize(final PlanNode theNode, final OptimizationContext theContext) throws StardogException {
		// Runs on the context's reader before the visitor is created, so it comes before any
		// clausification or rewriting in this call.
		BlackoutReasonerUtils.addBuiltinKeywords(theContext.getReader());

		// The variable-info builder held by this context collects variables created while clauses
		// become plan nodes. It is only built after rewrite returns; building it earlier would
		// miss those variables.
		final RewritingToPlanNodeContext aRewritingContext = new RewritingToPlanNodeContext(theContext.getPlanVarInfo(),
		                                                                                    theContext.getReader(),
		                                                                                    mFilteredValues);
		final RewriteVisitor aVisitor = createRewriteVisitor(theContext, aRewritingContext);
		final PlanNode aOptimizedNode = aVisitor.rewrite(theNode, theContext);
		final PlanVarInfo aVarInfo = aRewritingContext.getPlanVarInfoBuilder().build();
		return new OptimizationResult(aOptimizedNode,
		                              aVarInfo,
		                              theContext.getCachedActiveGraph(),
		                              new ReuseFunction(mReasonerStateID));
	}

	/**
	 * Always reports false; nothing in this optimizer reads cost estimates.
	 */
	@Override
	public boolean needsUpToDateCosts() {
		return false;
	}

	/**
	 * A new visitor is made on every optimize call, so its mutable mCheckEmpty flag is never
	 * shared between optimizations.
	 */
	protected RewriteVisitor createRewriteVisitor(final OptimizationContext theContext,
	                                              final RewritingToPlanNodeContext theRewritingToPlanNodeContext) {
		return new RewriteVisitor() {
			// Starts true only when a checker exists. It is switched off temporarily while a
			// service body is rewritten.
			private boolean mCheckEmpty = mEmptyChecker != null;

			@Override
			protected ReuseDecisionFunction getReuseDecisionFunction() {
				return ReuseDecisionFunctions.NEVER_REUSE;
			}

			@Override
			protected PlanNode rewriteScans(final Collection<ScanNode> theScans) throws Exception {
				// The stopwatch is never reset, so each debug message shows the cumulative time
				// since the clausifier was created.
				final Stopwatch stopwatch = Stopwatch.createStarted();
				final ScansClausifier aClausifier = new ScansClausifier(mKB,
				                                                        theContext.getReader(),
				                                                        theContext.getPlanVarInfo());
				LOGGER.debug("Scans clausifier in {}", stopwatch);
				final QueryClausificationResult queryClausification = aClausifier.clausify(theScans);
				LOGGER.debug("Query clausifier in {}", stopwatch);
				if (queryClausification == null) {
					// there is nothing to clausify
					return null;
				}

				// The scope and graph context of the first scan stand for the whole group. The
				// scans passed in are therefore expected to share them, and they also select the
				// active graphs for the empty check.
				final ScanNode aFirst = Iterables.getFirst(theScans, null);
				final QueryDataset.Scope aScansScope = aFirst.getScope();
				final QueryTerm aCxtVar = aFirst.getContext();
				final RewritingResult aRewritingResult;

				// when enabled, rewrite against the empty predicate checker's view of the active graphs
				if (!mCheckEmpty) {
					aRewritingResult = mRewriter.rewrite(queryClausification.getQuery());
				}
				else {
					aRewritingResult = mRewriter.rewrite(queryClausification.getQuery(),
					                                     mEmptyChecker.getView(theContext.getActiveGraphIDs(aScansScope,
					                                                                                        aCxtVar)));
				}
				LOGGER.debug("Rewrite query wrt ontology in {}", stopwatch);

				// nothing to do if no rewriting was produced
				if (aRewritingResult == null || aRewritingResult.getUCQ().size() == 0) {
					return null;
				}

				// Only logs when the rewriting needs extra datalog clauses. Scans are joined with
				// ", " and the trailing two characters are cut, so "a, b, " is logged as "a, b".
				if (!aRewritingResult.getAdditionalClauses().isEmpty() && LOGGER.isDebugEnabled()) {
					final StringBuilder aRenderedScans = new StringBuilder();
					final QueryTermRenderer aRenderer = new QueryTermRenderer(theContext.getPlanVarInfo());
					for (final ScanNode theScan : theScans) {
						aRenderedScans.append(aRenderer.render(theScan.getSubject(),
						                                       theScan.getPredicate(),
						                                       theScan.getObject()))
						              .append(", ");
					}
					LOGGER.debug("Query contains a datalog rewriting for scans [{}].",
					             aRenderedScans.toString().substring(0, aRenderedScans.length() - 2));
				}

				// The empty checker is passed on only while mCheckEmpty is set, so clauses inside
				// service bodies are built without empty-predicate assumptions.
				final QueryToPlanNode aQueryToPlanNode =
					new QueryToPlanNode(theRewritingToPlanNodeContext,
					                    queryClausification.variables(),
					                    new ScopedDataset(theContext.getCachedActiveGraph().getQueryDataset(), aScansScope),
					                    aCxtVar,
					                    aRewritingResult,
					                    mCheckEmpty ? mEmptyChecker : null);
				return rewritingToPlanNode(aQueryToPlanNode);
			}

			// Sorts the clauses by similarity, converts each one, drops clauses that become Empty
			// nodes, and merges the rest with createNonRedundantUnion.
			private PlanNode rewritingToPlanNode(final QueryToPlanNode theQueryToPlanNode) throws StardogException {
				// order the clauses of the rewriting by similarity
				final Iterable<Clause> aClauses = ClauseSorter.sortBySimilarity(theQueryToPlanNode.mRewritingResult.getUCQ());

				// transform each clause, skip the empty ones and union the rest
				final List<PlanNode> aPlanNodes = Lists.newArrayList();
				for (final Clause clause : aClauses) {
					final PlanNode aNode = theQueryToPlanNode.transform(clause);
					if (aNode.getType() != PlanNodeType.Empty) {
						aPlanNodes.add(aNode);
					}
				}

				return PlanNodes.createNonRedundantUnion(aPlanNodes);
			}

			// Rewrites both sides of a service join: the service node through the ServicePlanNode
			// overload below and the argument through the generic visitor transform.
			@Override
			protected PlanNode transform(final ServiceJoinPlanNode theNode) {
				// rewrite both the service node and the argument of the join
				return theNode.toBuilder()
				              .serviceNode(transform(theNode.getServiceNode()))
				              .arg(transform(theNode.getArg(), this))
				              .build();
			}

			@Override
			protected ServicePlanNode transform(final ServicePlanNode theNode) {
				if (!mVirtualGraphReasoning) {
					return theNode;
				}
				final ServiceQuery serviceQuery = theNode.getQuery();
				// Only logical service queries whose body is SPARQL are rewritten; every other
				// service query is kept as is.
				if (serviceQuery instanceof LogicalServiceQuery && serviceQuery.isBodySparqlQuery()) {
					// logical service query with a SPARQL body
					final ServicePlanNode.ServicePlanNodeBuilder aBuilder = theNode.toBuilder();
					// The flag is saved and restored in finally, so a failure, including the
					// exception thrown below, never leaves empty checking switched off for later
					// scans.
					final boolean aCheckEmpty = mCheckEmpty;
					try {
						// we are going to rewrite the scans in the service clause. We don't want
						// to make any assumptions about scanned values.
						mCheckEmpty = false;
						final LogicalServiceQuery query = (LogicalServiceQuery) serviceQuery;
						PlanNode aServiceBody = query.body();
						// rewrites all BGPs in the content of service clause
						aServiceBody = transform(aServiceBody, this);
						// make sure that there is no more reasoning nodes in the original service body that
						// come from service clause. That means that at least one BGP was not transformed
						final Optional<PlanNode> aNestedReasoningNode = PlanNodes.find(aServiceBody, n -> n.getType() == PlanNodeType.Reasoning);
						if (aNestedReasoningNode.isPresent()) {
							final String aNodeStr = new ExplainRenderer().render(aNestedReasoningNode.get(), theContext.getPlanVarInfo());
							throw new IllegalArgumentException("Service clause contains a pattern not supported by reasoning: " + aNodeStr);
						}
						aBuilder.query(query.replaceBody(aServiceBody));
					} finally {
						mCheckEmpty = aCheckEmpty;
					}
					return (ServicePlanNode) aBuilder.build();
				}
				return theNode;
			}

            @Override
			protected PlanNode transform(final AddPlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			@Override
			protected PlanNode transform(final CopyPlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			@Override
			protected PlanNode transform(final MovePlanNode theNode) {
				return transformGraphUpdatePlanNode(theNode);
			}

			// Shared by ADD, COPY and MOVE. The update is expanded into plan nodes using the same
			// variable-info builder, scopes are collapsed, and the result is visited with this
			// visitor. The node that visit leaves behind is returned by getNode.
			private PlanNode transformGraphUpdatePlanNode(final GraphUpdatePlanNode theNode) {
				final PlanNode aNode = UpdatePlanNodes.transform(theNode, theRewritingToPlanNodeContext.getPlanVarInfoBuilder());
				ScopeCollapse.collapse(aNode).accept(this);
				return getNode();
			}
		};
	}

	/**
	 * Allows a cached optimized plan to be reused only while the reasoner state is unchanged and
	 * no BIND in it fixes a predicate or object variable of the unoptimized plan.
	 */
	private static class ReuseFunction implements ReuseDecisionFunction {

		private final UUID mReasonerStateID;

		private ReuseFunction(final UUID theReasonerStateID) {
			mReasonerStateID = theReasonerStateID;
		}

		@Override
		public ReuseDecision decide(final Plan theUnoptimizedPlan, final Plan theOptimizedPlan, final OptimizationContext theContext) {
			// A stored ID compared with a null current ID, for example when the connection cannot
			// be unwrapped, counts as a change and forces replacement.
			if (!Objects.equals(getReasonerStateID(theContext), mReasonerStateID)) {
				return ReuseDecision.ReplaceNotReused;
			}
			// we can't reuse plans that bind predicate or object variables of the
			// original plan with a BIND node
			final Set<Integer> aVars = Sets.union(theUnoptimizedPlan.getNode().getPredicateVars(),
			                                      theUnoptimizedPlan.getNode().getObjectVars());

			// Example: if variable 3 is the predicate of a scan in the unoptimized plan and the
			// optimized plan has a BIND whose bindings include key 3, the plan is replaced rather
			// than reused.
			final boolean isVarInlined = PlanNodes.any(theOptimizedPlan.getNode(), n ->
				n instanceof BindPlanNode && !Sets.intersection(((BindPlanNode) n).getBindings().keySet(), aVars).isEmpty()
			);
			return isVarInlined ? ReuseDecision.ReplaceNotReused : ReuseDecision.Reused;
		}

		private UUID getReasonerStateID(final OptimizationContext theContext) {
			try {
				// Unwraps the connection down to the Blackout reasoner state. Any exception along
				// this chain, such as an absent Optional or a failed cast, yields null.
				return ((BlackoutConnection) ((ConnectableReasonerConnection) ((ConnectableConnection) theContext.getConnection()
				                                                                        .get()).as(ConnectableReasonerConnection.class)
				                                                               .get()).getReasonerConnection()).getReasonerState()
				                                                                                               .getID();
			}
			catch (final Exception e) {
				return null;
			}
		}
	}
}
