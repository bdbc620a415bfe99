/*
 * Moves each filter as far down the plan as its variables and the sizes of the subtrees allow.
 * FilterPusher keeps a stack whose top is the filter being pushed, and a set of filters already
 * placed. Meeting an unplaced filter puts it on the stack and tries to send it into its argument.
 * Union, join and unary nodes then pass the active filter on to their children through
 * pushFilterInto. Wherever the filter cannot go further, defaultTransform wraps the node in a copy
 * of the filter and records that copy as placed, so it is not pushed again.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.UnaryPlanNode;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.Stack;

/**
 * If possible, push filters down the tree.
 */
public final class PushFilters extends AbstractPlanNodeOptimizer {
    /**
     * {@inheritDoc}
     */
    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader reader, final PlanVarInfo varInfo) {
        return new FilterPusher();
    }

    private static class FilterPusher extends TransformingPlanNodeVisitor {
        /**
         * The top is the active filter; an outer filter stays below while a nested one is being
         * pushed.
         */
        private Stack<FilterPlanNode> filterStack = new Stack<FilterPlanNode>();
        private Set<FilterPlanNode> visitedFilters = Sets.newHashSet();

        /**
         * Runs this visitor on a node and returns the node it produced.
         */
        private PlanNode visitNode(final PlanNode toVisit) {
            toVisit.accept(this);
            return getNode();
        }

        @Override
        protected PlanNode transform(final FilterPlanNode the) {
            if (!visitedFilters.contains(the)) {
                filterStack.push(the);
                final PlanNode pushed = pushFilterInto(the.getArg(), the);
                filterStack.pop();
                // Null means the argument refused the filter, so the filter is rebuilt in place
                // around its transformed argument.
                if (pushed == null)
                    return applyFilter(the);
                else
                    return filterStack.isEmpty() ? pushed : visitNode(pushed);
            }
            else return applyFilter(the);
        }

        private PlanNode applyFilter(final FilterPlanNode on) {
            PlanNode result = unaryTransform(on);
            // A result that is still a filter is marked as placed, so a later visit only
            // transforms its argument.
            if (result.getType() == OperatorType.Filter)
                visitedFilters.add((FilterPlanNode)result);
            return result;
        }

        private PlanNode pushFilterInto(final PlanNode on, final FilterPlanNode filter) {
            // Do we have enough information?
            if (!on.getAssuredVars().containsAll(filter.vars()))
                return null;
            // Don't push into a node much larger than the filter's input
            if (on.getCardinality() > 1.2 * filter.getArg().getCardinality()) {
                // For example, with a filter input of 1000 rows, a child estimated at 1300 exceeds
                // 1200 and refuses, while a child of 1150 would be visited.
                return null;
            }
            else {
                return visitNode(on);
            }
        }

        @Override
        protected PlanNode unaryTransform(final UnaryPlanNode the) {
            if (!filterStack.isEmpty()) {
                final FilterPlanNode activeFilter = filterStack.peek();
                // The filter goes past this node into its argument if it can; otherwise the node
                // itself is wrapped.
                final PlanNode pushed = pushFilterInto(the.getArg(), activeFilter);
                if (pushed != null)
                    return the.toBuilder().arg(pushed).build();
                else
                    return defaultTransform(the);
            }
            else return super.unaryTransform(the);
        }

        @Override
        protected PlanNode transform(final UnionPlanNode the) {
            if (!filterStack.isEmpty()) {
                final FilterPlanNode activeFilter = filterStack.peek();
                final PlanNode pushedLeft = pushFilterInto(the.getLeft(), activeFilter);
                // Each branch is tried on its own, and a branch that refuses gets its own copy of
                // the filter through defaultTransform.
                final PlanNode pushedRight = pushFilterInto(the.getRight(), activeFilter);
                if (pushedLeft == null && pushedRight == null)
                    return defaultTransform(the);
                else
                    return the.toBuilder().left(pushedLeft != null ? pushedLeft : defaultTransform(the.getLeft())).right(pushedRight != null ? pushedRight : defaultTransform(the.getRight())).build();
            }
            else return super.binaryTransform(the);
        }

        @Override
        protected PlanNode transform(final JoinPlanNode the) {
            if (!filterStack.isEmpty()) {
                final FilterPlanNode activeFilter = filterStack.peek();
                final PlanNode pushedLeft, pushedRight;
                if (the.isOuter()) {
                    // Outer joins only take the filter on the left side
                    pushedLeft = pushFilterInto(the.getLeft(), activeFilter);
                    pushedRight = null;
                }
                else {
                    pushedLeft = pushFilterInto(the.getLeft(), activeFilter);
                    pushedRight = pushFilterInto(the.getRight(), activeFilter);
                }
                // When both sides refuse, the whole join is wrapped. Otherwise a refusing side is
                // kept unchanged, unlike a refusing union branch, which is wrapped.
                if (pushedLeft == null && pushedRight == null)
                    return defaultTransform(the);
                else
                    return the.toBuilder().left(pushedLeft != null ? pushedLeft : the.getLeft()).right(pushedRight != null ? pushedRight : the.getRight()).build();
            }
            else return super.binaryTransform(the);
        }

        @Override
        protected PlanNode transform(final PropertyPathPlanNode the) {
            // Currently we don't push into PropertyPathNodes
            return defaultTransform(the);
        }

        @Override
        protected PlanNode defaultTransform(final PlanNode the) {
            if (!filterStack.isEmpty()) {
                // The copy takes this node as its argument and is recorded as placed, so a later
                // visit does not push it again.
                final FilterPlanNode filter = filterStack.peek().toBuilder().arg(the).build();
                visitedFilters.add(filter);
                return filter;
            }
            else return super.defaultTransform(the);
        }
    }
}
