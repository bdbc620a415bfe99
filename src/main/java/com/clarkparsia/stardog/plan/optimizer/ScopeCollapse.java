/*
 * Rebuilds a plan bottom-up, wrapping parts of it in scope nodes built by PlanNodes.scopeOf.
 * Filters, unions, outer joins, order nodes and property paths are scoped as a whole, and filters,
 * unions and outer joins also scope each argument. Empty, singleton, property function, scan and
 * values leaves are each scoped on their own. Bind, reasoning, sort, distinct, reduced,
 * projection, slice, group and minus nodes get no scope and only have their arguments transformed.
 * Inner joins are not rebuilt, existing scopes are returned untouched, and a materialisation node
 * is rejected.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.plan.BindPlanNode;
import com.clarkparsia.stardog.plan.DistinctPlanNode;
import com.clarkparsia.stardog.plan.EmptyNode;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.GroupPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.MaterialisationPlanNode;
import com.clarkparsia.stardog.plan.MinusPlanNode;
import com.clarkparsia.stardog.plan.OrderPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.ProjectionPlanNode;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.ReducedPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.ScopeNode;
import com.clarkparsia.stardog.plan.SingletonNode;
import com.clarkparsia.stardog.plan.SlicePlanNode;
import com.clarkparsia.stardog.plan.SortPlanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.clarkparsia.stardog.plan.ValuesPlanNode;

/**
 * Collapse scopes in the plan where possible.
 */
public final class ScopeCollapse {
    /**
     * Entry point; it returns the plan rebuilt by one ScopeCollapser pass over thePlan.
     */
    public static PlanNode collapse(final PlanNode thePlan) {
        return TransformingPlanNodeVisitor.transform(thePlan, new ScopeCollapser());
    }

    /**
     * Transforms the plan recursively
     */
    private static final class ScopeCollapser extends TransformingPlanNodeVisitor {
        /**
         * Wraps the filter and its transformed argument in scopes.
         * <br/>
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(final FilterPlanNode the) {
            // The transformed argument is scoped before it goes back under the filter, and the
            // rebuilt filter gets a scope of its own, so the filter sits between two scopes.
            return PlanNodes.scopeOf(the.toBuilder()
                                        .arg(PlanNodes.scopeOf(transform(the.getArg(), this)))
                                        .build());
        }

        @Override
        protected PlanNode transform(final UnionPlanNode the) {
            // Each branch is scoped separately and the union itself is scoped too.
            return PlanNodes.scopeOf(the.toBuilder()
                                        .left(PlanNodes.scopeOf(transform(the.getLeft(), this)))
                                        .right(PlanNodes.scopeOf(transform(the.getRight(), this)))
                                        .build());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(final BindPlanNode the) {
            // No scope here; the bind node stays inside whatever scope its parent builds.
            PlanNode arg = transform(the.getArg(), this);
            return the.toBuilder()
                      .arg(arg)
                      .build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(JoinPlanNode the) {
            // Outer joins get a scope around each argument
            if (the.isOuter()) {
                return PlanNodes.scopeOf(the.toBuilder()
                                            .left(PlanNodes.scopeOf(transform(the.getLeft(), this)))
                                            .right(PlanNodes.scopeOf(transform(the.getRight(), this)))
                                            .build());
            }
            else
                return PlanNodes.scopeOf(transform(the.getLeft(), this), transform(the.getRight(), this));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(final MinusPlanNode the) {
            // No scope is introduced around a minus node
            return the.toBuilder()
                      .left(transform(the.getLeft(), this))
                      .right(transform(the.getRight(), this))
                      .build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(final OrderPlanNode the) {
            // Only the order node as a whole is scoped; its argument is transformed without a
            // scope of its own.
            return PlanNodes.scopeOf(the.toBuilder().arg(transform(the.getArg(), this)).build());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(final ReasoningPlanNode the) {
            return the.toBuilder()
                      .arg(transform(the.getArg(), this))
                      .build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(final SortPlanNode the) {
            return the.toBuilder()
                      .arg(transform(the.getArg(), this))
                      .build();
        }

        @Override
        protected PlanNode transform(final ScopeNode the) {
            // An existing scope is returned as is, and its subtree is not visited.
            return the;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(final EmptyNode the) {
            // Leaf node: it is only wrapped in a scope.
            return PlanNodes.scopeOf(the);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(final SingletonNode the) {
            return PlanNodes.scopeOf(the);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PlanNode transform(final PropertyFunctionPlanNode the) {
            return PlanNodes.scopeOf(the);
        }

        @Override
        protected PlanNode transform(final ScanNode the) {
            // The empty array sends the scan through the ScanNode varargs form of scopeOf, with no
            // further scans.
            return PlanNodes.scopeOf(the, new ScanNode[0]);
        }

        @Override
        protected PlanNode transform(DistinctPlanNode the) {
            return the.toBuilder()
                    .arg(transform(the.getArg(), this))
                    .build();
        }

        @Override
        protected PlanNode transform(final PropertyPathPlanNode the) {
            // The nested path plan is transformed with this visitor before the node is scoped.
            return PlanNodes.scopeOf(the.toBuilder()
                                        .path(transform(the.getPath(), this))
                                        .build());
        }

        @Override
        protected PlanNode transform(final ReducedPlanNode the) {
            return the.toBuilder()
                      .arg(transform(the.getArg(), this))
                      .build();
        }

        @Override
        protected PlanNode transform(final ProjectionPlanNode the) {
            return the.toBuilder()
                      .arg(transform(the.getArg(), this))
                      .build();
        }

        @Override
        protected PlanNode transform(final SlicePlanNode the) {
            return the.toBuilder()
                      .arg(transform(the.getArg(), this))
                      .build();
        }

        @Override
        protected PlanNode transform(final GroupPlanNode the) {
            return the.toBuilder()
                      .arg(transform(the.getArg(), this))
                      .build();
        }

        @Override
        protected PlanNode transform(final ValuesPlanNode the) {
            return PlanNodes.scopeOf(the);
        }

        @Override
        protected PlanNode transform(final MaterialisationPlanNode the) {
            // This pass must run before any materialisation node is added; meeting one throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("All materialisation nodes should be introduced after the last scope expansion");
        }
    }
}
