/*
 * Turns scans whose predicate is the constant owl:sameAs into SameAsPlanNodes. While walking
 * binary joins, scopes and n-ary joins, the visitor keeps a stack of variable sets taken from the
 * siblings of each node on the current path. It pushes before descending into a child and pops
 * afterwards. When a sameAs scan is reached, that stack decides which of its variables, if any,
 * appears nowhere else, and the new node records that variable.
 */
package com.selrobex.stardog.reasoning.equality;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.stardog.plan.BinaryPlanNodeBuilder;
import com.selrobex.stardog.plan.JoinPlanNode;
import com.selrobex.stardog.plan.NaryJoinPlanNode;
import com.selrobex.stardog.plan.NaryPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.cache.ReuseDecisionFunction;
import com.selrobex.stardog.plan.cache.ReuseDecisionFunctions;
import com.selrobex.stardog.plan.optimizer.OptimizationContext;
import com.selrobex.stardog.plan.optimizer.OptimizingVisitor;
import com.selrobex.stardog.plan.optimizer.VisitingPlanNodeOptimizer;
import com.google.common.collect.ImmutableList;
import com.stardog.stark.OWL;

import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Optimizer responsible to convert scans towards sameAs predicates into sameAs node instances.
 */
public class ReplaceSameAsScans extends VisitingPlanNodeOptimizer {

    public String name() {
        return "sameas.scans";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor();
    }

    protected static class Visitor extends OptimizingVisitor {

        /**
         * Stack of variable sets, one entry per pushed sibling or group of siblings on the current
         * path; pushes and pops must stay balanced for each child visited.
         */
        protected BufferList<Set<Integer>> mBoundVars = BufferLists.unlimited(16);

        private void push(final PlanNode theNode) {
            mBoundVars.add(theNode.getAllVars());
        }

        /**
         * Drops the last theCount entries.
         */
        private void pop(final int theCount) {
            mBoundVars.truncate(mBoundVars.size() - theCount);
        }

        protected PlanNode transform(final JoinPlanNode theNode) {
            final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            leftVisit(theNode, aBuilder);
            rightVisit(theNode, aBuilder);

            return aBuilder.build();
        }

        protected void leftVisit(final JoinPlanNode theOldNode, final BinaryPlanNodeBuilder<?> theBuilder) {
            // While the left side is visited the right side's variables count as joined;
            // rightVisit does the reverse.
            push(theOldNode.getRight());

            currentParent(theOldNode);

            theBuilder.getLeft().accept(this);

            theBuilder.left(getNode());

            resetParent();

            pop(1);
        }

        protected void rightVisit(final JoinPlanNode theOldNode, final BinaryPlanNodeBuilder<?> theBuilder) {
            push(theOldNode.getLeft());

            currentParent(theOldNode);
            theBuilder.getRight().accept(this);
            theBuilder.right(getNode());
            resetParent();

            pop(1);
        }

        protected PlanNode transform(final ScopeNode theScope) {
            final ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes();

            final ImmutableList<PlanNode> aAllNodes = ImmutableList.copyOf(theScope.getAllNodes());

            theScope.getAllNodes().stream().map(oldNode -> {
                // Each node in the scope sees one stack entry holding the variables of all the
                // other nodes in the scope; the entry is removed after that node is visited.
                mBoundVars.add(aAllNodes.stream().filter(n -> n != oldNode).flatMap(n -> n.getAllVars().stream()).collect(Collectors.toSet()));

                currentParent(oldNode);
                oldNode.accept(this);
                resetParent();

                pop(1);

                return getNode();
            }).forEach(aBuilder::join);

            return aBuilder.build();
        }

        protected PlanNode transform(final NaryJoinPlanNode theOldNode) {
            final NaryPlanNode.NaryPlanNodeBuilder<?> aBuilder = (NaryPlanNode.NaryPlanNodeBuilder<?>) theOldNode.toBuilder();
            naryVisit(theOldNode, aBuilder);
            return aBuilder.build();
        }

        protected void naryVisit(final NaryJoinPlanNode theOldNode, final NaryPlanNode.NaryPlanNodeBuilder<?> theBuilder) {
            currentParent(theOldNode);
            int i = 0;
            final PlanNode[] aMutatedChildren = new PlanNode[theOldNode.getChildNodes().size()];
            for (final PlanNode aChild : theOldNode.getChildNodes()) {
                pushSiblings(theOldNode, aChild);
                aChild.accept(this);
                aMutatedChildren[i++] = getNode();
                // pushSiblings adds one entry per other child, so the pop count is the child count
                // minus one; with four children, three entries are pushed and popped around each
                // child.
                pop(theOldNode.getChildNodes().size() - 1);
            }
            theBuilder.children(new ArrayIterable<>(aMutatedChildren));
            resetParent();
        }


        @Override
        protected PlanNode transform(final ScanNode theNode) {
            // Only a constant predicate equal to OWL.SAMEAS qualifies; other scans go through the
            // default transform.
            if (theNode.getPredicate().isConstant() && theNode.getPredicate().getValue().value().equals(OWL.SAMEAS)) {
                // the last argument is a variable of the pattern not joined with any other node, or -1
                return SameAsPlanNode.create(theNode.getSubject(), theNode.getObject(), determineNotJoined(theNode.getSubject(), theNode.getObject()));
            }

            return super.transform(theNode);
        }

        /**
         * The subject is checked first, so it wins when both are unjoined; for ?x sameAs ?y where
         * only a sibling uses ?y, ?x's name is returned.
         */
        private int determineNotJoined(final QueryTerm theVar1, final QueryTerm theVar2) {
            return isNotJoined(theVar1)
                   ? theVar1.getName()
                   : isNotJoined(theVar2)
                     ? theVar2.getName()
                     : -1;
        }

        /**
         * A constant never counts as unjoined; a variable counts only if no entry on the stack, at
         * any depth, contains its name.
         */
        private boolean isNotJoined(final QueryTerm theVar) {
            if (theVar.isConstant()) {
                return false;
            }

            for (final Set<Integer> aBoundVars : mBoundVars) {
                if (aBoundVars.contains(theVar.getName())) {
                    return false;
                }
            }

            return true;
        }

        protected ReuseDecisionFunction getReuseDecisionFunction() {
            return ReuseDecisionFunctions.NEVER_REUSE;
        }

        private void pushSiblings(final NaryJoinPlanNode theOldNode, final PlanNode theIgnoreNode) {
            theOldNode.getChildNodes().stream().filter(aChild -> aChild != theIgnoreNode).forEach(this::push);
        }
    }
}
