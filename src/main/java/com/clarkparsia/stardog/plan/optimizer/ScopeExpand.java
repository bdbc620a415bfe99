/*
 * Rewrites a plan tree so that no ScopeNode remains. expand runs a fresh visitor that rebuilds
 * each node with its children expanded recursively and copies leaf nodes. Each scope becomes a
 * left-deep chain of joins over its scans and then its expanded joined subplans, wrapped by the
 * scope's order nodes. A MaterialisationPlanNode anywhere in the input aborts the rewrite with
 * IllegalArgumentException.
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
import com.clarkparsia.stardog.plan.PlanNodeVisitor;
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
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.clarkparsia.stardog.plan.ValuesPlanNode;

/**
 * <p>
 * A transformation of the algebra tree to eliminate {@link ScopeNode}s by expanding them into
 * regular joins.
 * </p>
 */
public final class ScopeExpand {
    
    /**
     * Each call builds its own visitor, so the recursive calls made from inside visit methods
     * never overwrite the result field of an outer visitor.
     */
    public static PlanNode expand(PlanNode node) {
        ExpandVisitor vis = new ExpandVisitor();
        node.accept(vis);
        return vis.result;
    }
    
    /**
     * An empty scope collapses to the empty node. Otherwise scans come first in getScans order,
     * then joined nodes. For example, scans s1 and s2 with joined j give join(join(s1, s2),
     * expand(j)).
     */
    private static PlanNode expandScope(ScopeNode node) {
        if (node.isEmpty()) {
            return PlanNodes.empty();
        }
        else {
            PlanNode expanded = null;
            for (ScanNode scan : node.getScans()) {
                // The first element seeds the chain while expanded is still null, so a single scan
                // is returned without any join around it.
                expanded = expanded == null ? scan : PlanNodes.join(expanded, scan);
            }
            for (PlanNode joined : node.getJoined()) {
                // Joined subplans may hold nested scopes, so they are expanded recursively. Scans
                // are leaves and are used as they are.
                expanded = expanded == null ? expand(joined) : PlanNodes.join(expanded, expand(joined));    
            }
            // A scope with neither scans nor joined nodes still needs an argument for its order
            // nodes, so the singleton node stands in as the join identity.
            if (expanded == null) {
                expanded = PlanNodes.singleton();
            }
            // Each order wraps the previous result, so the last order returned by getOrders ends
            // up outermost.
            for (OrderPlanNode order : node.getOrders()) {
                expanded = order.toBuilder().arg(expanded).build();    
            }
            return expanded;
        }
    }
    
    private static class ExpandVisitor implements PlanNodeVisitor {
        
        /**
         * Holds the rebuilt node written by whichever visit method ran. It stays null until accept
         * dispatches.
         */
        PlanNode result;
        
        public void visit(ScanNode node) {
            // Leaves have no children to expand, so a copy is enough.
            result = node.copy();
        }

        public void visit(JoinPlanNode node) {
            result = node.toBuilder()
                        .left(expand(node.getLeft()))
                        .right(expand(node.getRight()))
                        .build();
        }

        public void visit(GroupPlanNode node) {
            result = node.toBuilder()
                    .arg(expand(node.getArg()))
                    .build();
        }

        public void visit(UnionPlanNode node) {
            result = node.toBuilder()
                    .left(expand(node.getLeft()))
                    .right(expand(node.getRight()))
                    .build();
        }

        public void visit(MinusPlanNode node) {
            result = node.toBuilder()
                    .left(expand(node.getLeft()))
                    .right(expand(node.getRight()))
                    .build();
        }

        public void visit(FilterPlanNode node) {
            result = node.toBuilder()
                    .arg(expand(node.getArg()))
                    .build();
        }

        public void visit(PropertyPathPlanNode node) {
            // The path operand is a subplan and can contain scopes, so it is expanded like any
            // other child.
            result = node.toBuilder().path(expand(node.getPath())).build();
        }

        public void visit(SingletonNode node) {
            result = node.copy();
        }

        public void visit(EmptyNode node) {
            result = node.copy();
        }

        public void visit(ValuesPlanNode node) {
            result = node.copy();
        }

        public void visit(OrderPlanNode node) {
            result = node.toBuilder().arg(expand(node.getArg())).build();
        }

        public void visit(SortPlanNode node) {
            result = node.toBuilder().arg(expand(node.getArg())).build();
        }

        public void visit(ScopeNode node) {
            result = expandScope(node);
        }

        public void visit(PropertyFunctionPlanNode node) {
            result = node.copy();
        }

        public void visit(ReasoningPlanNode node) {
            result = node.toBuilder().arg(expand(node.getArg())).build();           
        }

        @Override
        public void visit(MaterialisationPlanNode node) {
            // Expansion must run before any materialisation node enters the plan, so finding one
            // means the input is out of order.
            throw new IllegalArgumentException("All materialisation nodes should be introduced after the last scope expansion");
        }
        
        @Override
        public void visit(DistinctPlanNode node) {
            result = node.toBuilder().arg(expand(node.getArg())).build();
        }
        
        @Override
        public void visit(ReducedPlanNode node) {
            result = node.toBuilder().arg(expand(node.getArg())).build();
        }
        
        @Override
        public void visit(SlicePlanNode node) {
            result = node.toBuilder().arg(expand(node.getArg())).build();
        }
        
        @Override
        public void visit(ProjectionPlanNode node) {
            result = node.toBuilder().arg(expand(node.getArg())).build();
        }
        
        @Override
        public void visit(BindPlanNode node) {
            result = node.toBuilder().arg(expand(node.getArg())).build();
        }
    }

}
