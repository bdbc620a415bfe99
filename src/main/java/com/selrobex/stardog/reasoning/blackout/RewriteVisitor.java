/*
 * Rewrites a query plan by replacing the scans in each scope with the plan returned by the
 * abstract rewriteScans, then adds projections and distincts so that scans return no duplicate
 * answers and carry only needed variables. rewrite drives a full transform with this visitor.
 * transform(ScopeNode) first rewrites the joined children, then groups the scans by graph context,
 * splits each group into connected components of a join graph, and rewrites each component. A
 * "reasoning" hint turns this off for its subtree through the shared mReasoning field. Errors are
 * stored in mException during the visit and rethrown by rewrite afterwards.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.selrobex.common.base.Streams;
import com.selrobex.common.graph.GraphUtils;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.index.statistics.SimpleJoinGraph;
import com.selrobex.stardog.plan.DescribePlanNode;
import com.selrobex.stardog.plan.DistinctPlanNode;
import com.selrobex.stardog.plan.FilterPlanNode;
import com.selrobex.stardog.plan.GroupPlanNode;
import com.selrobex.stardog.plan.HintNode;
import com.selrobex.stardog.plan.PathPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodeType;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.Projection;
import com.selrobex.stardog.plan.ProjectionPlanNode;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ReducedPlanNode;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.SlicePlanNode;
import com.selrobex.stardog.plan.TransformingPlanNodeVisitor;
import com.selrobex.stardog.plan.UnaryPlanNodeBuilder;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.FindResult;
import com.selrobex.stardog.plan.filter.expr.Exists;
import com.selrobex.stardog.plan.filter.expr.Root;
import com.selrobex.stardog.plan.optimizer.OptimizationContext;
import com.selrobex.stardog.plan.optimizer.OptimizingVisitor;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites the query using Blackout. The rewrites are done on the subqueries in the query.
 */
public abstract class RewriteVisitor extends OptimizingVisitor {


    /**
     * Reasoning switch taken from a hint value.
     */
    static enum ReasoningMode {
        ON,
        OFF
        ;

        static ReasoningMode of(String theHint) {
            if (theHint == null) {
                return ON;
            } else {
                // A null hint gives ON; otherwise the match ignores case, so "off" gives OFF, and
                // any other word makes valueOf throw IllegalArgumentException.
                return ReasoningMode.valueOf(theHint.toUpperCase());
            }
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(RewriteVisitor.class);

    /**
     * If the top-level body is a projection over one of these types, insertProjectionAndDistinct
     * adds no distinct above it, because the inner pass has already put a distinct under them.
     */
    private static final EnumSet<PlanNodeType> NODES_WITH_DISTINCT = EnumSet.of(PlanNodeType.Group, PlanNodeType.Path);

    /**
     * Holds the exception caught while rewriting scans, because the transform methods declare no
     * checked exceptions; a later failure overwrites an earlier one.
     */
    private Exception mException;

    /**
     * Mode of the subtree now being visited; ON by default and changed only while a HintNode is
     * being transformed.
     */
    private ReasoningMode mReasoning = ReasoningMode.ON;

    public PlanNode rewrite(final PlanNode theNode, OptimizationContext theContext) throws StardogException {
        PlanNode aNode = transform(theNode, this);

        // A StardogException is rethrown as it is, and any other exception is wrapped in one, so
        // callers see a single checked type.
        if (mException != null) {
            Throwables.throwIfInstanceOf(mException, StardogException.class);
            throw new StardogException(mException);
        }
        // Projections and distincts are added only after the whole rewrite has succeeded.
        return insertProjectionAndDistinct(aNode, theContext.getPlanVarInfo());
    }

    /**
     * Insert the projection and distincts so that we don't retrieve the same answer multiple times from the scans,
     * and don't materialize anything that wasn't necessary.
     */
    private PlanNode insertProjectionAndDistinct(PlanNode aNode, final PlanVarInfo theInfo) {

        // Second pass: every group argument and path subplan that is not yet distinct becomes
        // distinct(projection(...)).
        aNode = TransformingPlanNodeVisitor.transform(aNode, new TransformingPlanNodeVisitor() {
            // Rebuild each scope node from its transformed scans and joined nodes
            protected PlanNode transform(ScopeNode theNode) {
                ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = PlanNodes.scope();

                currentParent(theNode);

                // Scans are joined back before the other joined nodes, and each one goes through
                // this inner visitor.
                for (ScanNode aNode : theNode.getScans()) {
                    aScopeNodeBuilder.join(transform(aNode, this));
                }

                for (PlanNode aNode : theNode.getJoined()) {
                    aScopeNodeBuilder.join(transform(aNode, this));
                }

                return aScopeNodeBuilder.build();
            }

            protected PlanNode transform(GroupPlanNode theNode) {
                UnaryPlanNodeBuilder<?> aBuilder = (UnaryPlanNodeBuilder<?>)theNode.toBuilder();

                unaryVisit(theNode, aBuilder);

                // Skipping arguments that are already distinct keeps a second distinct from
                // stacking on top.
                if (!(aBuilder.getArg() instanceof DistinctPlanNode)) {
                    PlanNode aArg = aBuilder.getArg();

                    aBuilder.arg(PlanNodes.distinct(addProjection(aArg, theInfo)));
                }

                return aBuilder.build();
            }

            protected PlanNode transform(PathPlanNode theNode) {
                PathPlanNode.PathPlanNodeBuilder aBuilder = theNode.toBuilder();

                PlanNode aPath = pathVisit(theNode, aBuilder);

                if (!(aPath instanceof DistinctPlanNode)) {
                    aBuilder = aBuilder.path(PlanNodes.distinct(addProjection(aPath, theInfo)));
                }

                return aBuilder.build();
            }
        });

        // Describe plans are returned without the top-level projection and distinct.
        if (aNode instanceof DescribePlanNode) {
            return aNode;
        }

        SlicePlanNode sliceNode = null;

        // Slice, reduced and distinct wrappers are taken off in that order to reach the body.
        // Reduced is not put back, and a distinct is added again below.
        if (aNode instanceof SlicePlanNode) {
            sliceNode = (SlicePlanNode) aNode;
            aNode = ((SlicePlanNode) aNode).getArg();
        }

        boolean hasReduced = aNode instanceof ReducedPlanNode;

        if (hasReduced) {
            aNode = ((ReducedPlanNode) aNode).getArg();
        }

        if (aNode instanceof DistinctPlanNode) {
            aNode = ((DistinctPlanNode) aNode).getArg();
        }

        // Example: a body Scope becomes projection(Scope), then distinct(projection(Scope)), and
        // the slice is then wrapped around that.
        if (!(aNode instanceof ProjectionPlanNode)) {
            aNode = addProjection(aNode, theInfo);
        }

        // A body left unchanged by addProjection, because it had no variables and no query
        // projection applied, still gets a distinct.
        if (!(aNode instanceof ProjectionPlanNode) || !NODES_WITH_DISTINCT.contains(((ProjectionPlanNode)aNode).getArg().getType())) {
            aNode = PlanNodes.distinct(aNode);
        }

        // The slice keeps its own settings and is rebuilt around the new body, so limit and offset
        // apply after the distinct.
        if (sliceNode != null) {
            aNode = sliceNode.toBuilder().arg(aNode).build();
        }

        return aNode;
    }

    /**
     * Add a projection to the expression to capture only the variables that are used above this point.
     */
    private PlanNode addProjection(PlanNode aNode, final PlanVarInfo theInfo) {
        // Only variables with a count above zero in theInfo are kept; for example, vars {1,2,3}
        // with counts 2, 0, 1 give a projection of {1,3}. A node with no variables gets the
        // query's projection instead, unless it is an empty scope or that projection is empty.
        Set<Integer> aVars = aNode.getAllVars();

        if (!aVars.isEmpty()) {
            // add the projection to this node
            aNode = PlanNodes.projection(Projection.of(Iterables.filter(aVars, theVar -> theInfo.getVarCount(theVar) > 0)), aNode);
        }
        else if (!(aNode instanceof ScopeNode) || !((ScopeNode)aNode).isEmpty()){
            Projection aProjection = theInfo.getProjection();
            if (aProjection.size() > 0) {
                aNode = PlanNodes.projection(aProjection, aNode);
            }
        }

        return aNode;
    }

    /**
     * Also rewrites any subqueries inside exists blocks.
     */
    protected PlanNode transform(FilterPlanNode theNode) {
        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

        // The filter's argument is rewritten before its EXISTS blocks.
        unaryVisit(theNode, aBuilder);

        // Wrapping the constraint in Root gives even a top-level Exists a parent whose argument
        // can be replaced.
        Root aCondition = new Root(theNode.getConstraint());

        Set<Expression> aProcessed = Sets.newHashSet();

        // Exists nodes that are already replacements are skipped; each original is swapped out of
        // the tree, so every pass finds a new one, and the loop ends when none is left.
        Predicate<Expression> aFindCond = ((Predicate<Expression>)Exists.class::isInstance).and(theExpr -> !aProcessed.contains(theExpr));

        for (FindResult<Exists> aExistsOptional = Expressions.find(aCondition, aFindCond); aExistsOptional.isFound(); aExistsOptional = Expressions.find(aCondition, aFindCond)) {
            Exists aExists = aExistsOptional.get();

            PlanNode aNode = aExists.getNode();

            // The EXISTS subplan goes through this same visitor, so its scopes get rewriteScans
            // too.
            PlanNode aNewScopeNode = transform(aNode, this);

            // The Exists is copied and the original is left unchanged; the copy takes its place in
            // the tree.
            Exists aNewExists = aExists.copy();

            aNewExists.setNode(aNewScopeNode);

            aExistsOptional.getParent().replaceArg(aExists, aNewExists);

            aProcessed.add(aNewExists);
        }

        // Root's argument now holds every replacement, including one at the top.
        aBuilder.constraint(aCondition.getArg());

        return aBuilder.build();
    }

    /**
     * Wrap the scan in a scope and transform.
     */
    @Override
    protected PlanNode transform(ScanNode theNode) {
        // A lone scan becomes a one-scan scope, so it goes through the scope rewrite.
        return transform(PlanNodes.scopeOf(theNode));
    }

    /**
     * Rewrite the the query within a scope.
     */
    protected PlanNode transform(ScopeNode theNode) {
        ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = theNode.toBuilder();

        // first, visit all of our children
        List<PlanNode> aJoinedNodes = Lists.newArrayList(aScopeNodeBuilder.getJoined());
        // Joins are cleared and re-added one by one from getNode after each child has been
        // visited.
        aScopeNodeBuilder.clearJoins();

        for (PlanNode aNode : aJoinedNodes) {
            aNode.accept(this);

            aScopeNodeBuilder.join(getNode());
        }

        // With reasoning OFF, the children are still rewritten, but this scope keeps its own
        // scans.
        if (mReasoning == ReasoningMode.OFF) {
            return aScopeNodeBuilder.build();
        }

        // A null context is keyed as Optional.empty, because groupingBy rejects null keys. Scans
        // from different graphs are never rewritten together.
        Map<Optional<QueryTerm>, List<ScanNode>> aGroupedScans = Streams.stream(aScopeNodeBuilder.getScans())
                                                                        .collect(Collectors.groupingBy(theScan -> theScan.getContext() == null ? Optional.<QueryTerm>empty() : Optional.of(theScan.getContext())));

        // The scans are removed because their rewrites are joined back as plan nodes.
        aScopeNodeBuilder.clearScans();

        try {
            for (Map.Entry<Optional<QueryTerm>, List<ScanNode>> aEntry : aGroupedScans.entrySet()) {
                SimpleJoinGraph aJoinGraph = new SimpleJoinGraph(aEntry.getValue());

                // only do the connected components, don't really need circuit stuff here I guess (right?)
                Set<Set<ScanNode>> aConnectedComponents = GraphUtils.getConnectedComponents(aJoinGraph.getGraph());

                // Each component is rewritten on its own, and the results are joined.
                for (Set<ScanNode> aConnectedComponent : aConnectedComponents) {
                    PlanNode aRewrite = rewriteScans(aConnectedComponent);

                    if (aRewrite != null && aRewrite.getType() != PlanNodeType.Empty) {
                        // join the results into the node we are building
                        aScopeNodeBuilder.join(aRewrite);
                    }
                    else {
                        // A null or Empty rewrite of any component makes the whole scope empty,
                        // since a join with no answers has none. Rewrites already joined and the
                        // remaining groups are dropped.
                        return PlanNodes.scopeOf(PlanNodes.empty());
                    }
                }
            }
        }
        catch(UnsupportedQueryException e) {
            // fall back to the original scans of this scope
            LOGGER.warn(e.getMessage());

            // The original scans of this scope are put back, and a warning is logged.
            aScopeNodeBuilder.join(theNode.getScans());
        }
        catch (Exception e) {
            // Any other error is stored, and the scope is still built; rewrite throws it once the
            // transform is done.
            mException = e;
        }

        return aScopeNodeBuilder.build();
    }

    @Override
    protected PlanNode pathVisit(PathPlanNode theOldNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
        // Path subplans are returned unchanged, so scans inside paths are not rewritten by this
        // visitor.
        return theOldNode.getPath();
    }

    @Override
    protected PlanNode transform(HintNode theNode) {
        // The previous mode is saved and restored in finally, so a hint applies only to its
        // subtree and an outer mode comes back after a nested hint.
        ReasoningMode aPrevious = mReasoning;

        // A missing "reasoning" property counts as ON.
        mReasoning = ReasoningMode.of(theNode.hints().getProperty("reasoning", "ON"));

        try {
            return super.transform(theNode);
        }
        finally {
            mReasoning = aPrevious;
        }
    }

    /**
     * Rewrite the scan nodes into a plan node.
     */
    protected abstract PlanNode rewriteScans(Collection<ScanNode> theNodes) throws Exception;
}
