package com.selrobex.stardog.reasoning.equality;

import com.selrobex.stardog.plan.BindPlanNode;
import com.selrobex.stardog.plan.BindingPlanNode;
import com.selrobex.stardog.plan.PathPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodeType;
import com.selrobex.stardog.plan.PropertyFunctionPlanNode;
import com.selrobex.stardog.plan.PropertyPathEvaluationInfo;
import com.selrobex.stardog.plan.PropertyPathPlanNode;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ReasoningPlanNode;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ServicePlanNode;
import com.selrobex.stardog.plan.TransformingPlanNodeVisitor;
import com.selrobex.stardog.plan.ValuesPlanNode;
import com.selrobex.stardog.plan.optimizer.OptimizationContext;
import com.selrobex.stardog.plan.optimizer.OptimizingVisitor;
import com.selrobex.stardog.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.stardog.plan.update.ModifyPlanNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Insert canonicalization nodes into the plan as needed based on whether an operator
 * may return results using non-canonical terms.
 *
 */
public class CanonicalizeInserter extends VisitingPlanNodeOptimizer {

    /**
     * Whether virtual graph reasoning is enabled for the reasoner
     */
    private boolean mVirtualGraphReasoning;
    
    /**
     * The flag only decides whether service results are canonicalized; all other node kinds ignore
     * it.
     */
    public CanonicalizeInserter(boolean theVirtualGraphReasoning){
        this.mVirtualGraphReasoning = theVirtualGraphReasoning;
    }

    @Override
    public String name() {
        return "sameas.canonicalize";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor();
    }

    protected class Visitor extends OptimizingVisitor {
        private Set<Integer> mIgnoreVars = Sets.newHashSet();

        /**
         * If a node binds variables, it may need to be canonicalized. In many cases
         * the canonicalization node can be greatly simplified or removed altogether.
         * @param thePlanNode
         */
        private PlanNode canonicalizeIfBindsVars(final BindingPlanNode thePlanNode) {
            // With no bound variables there is nothing to map, so no wrapper node is added and the
            // plan keeps its shape.
            return canonicalizeIfBindsVars(thePlanNode, ImmutableSet.copyOf(mIgnoreVars));
        }

        /**
         * Creates a canonicalized plan node if the given node has variables to be
         * canonicalized.  If no variables are present, the node is returned as-is.
         *
         * @param thePlanNode plan node
         * @param theIgnoreVars variables to ignore
         * @return planNode canonicalized iff vars are present
         */
        private PlanNode canonicalizeIfBindsVars(final BindingPlanNode thePlanNode, Set<Integer> theIgnoreVars) {
            return thePlanNode.getBoundVars().isEmpty()
                   ? thePlanNode
                   : CanonicalizePlanNode.create(thePlanNode, theIgnoreVars);
        }

        @Override
        protected PlanNode transform(ScanNode theNode) {
            return canonicalizeIfBindsVars(theNode);
        }

        @Override
        protected PlanNode transform(BindPlanNode theNode) {
            // The argument is transformed first. Only the variables introduced by the bindings are
            // canonicalized; every other variable of the node goes into the ignore set.
            return canonicalizeIfBindsVars((BindingPlanNode) super.transform(theNode), 
                                           Sets.difference(theNode.getAllVars(),
                                                           theNode.getBindings().keySet()));
        }
        
        protected PlanNode transform(PropertyPathPlanNode theNode) {
            // TODO: is it possible to do better with respect to canonicalization?

            // TODO: insert some canonicalization even if the start is constant?

            Preconditions.checkArgument(theNode.getPathEnd().isVariable(),
                                   "Property path " + theNode + " should have been reversed to start from a constant");

            PlanNode aPath = TransformingPlanNodeVisitor.transform(theNode.getPath(), this);
            PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();

            PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();

            // The start is expanded only when it is a variable, no start nodes were precomputed
            // and zero-length matches are excluded. With min length 0 the start equals the end,
            // and the end is expanded below.
            if (theNode.getPathStart().isVariable() && aEvalInfo.getPathStartNodes() == null
                    && theNode.getMinLength() > 0) {
                aBuilder = aBuilder.evaluationInfo(new PropertyPathEvaluationInfo(new ExpandPlanNode(aPath, theNode.getPathStart().getName()), aEvalInfo.useAllGraphsForZeroLengthPaths()));
            }

            // The end is always a variable (checked above), so it is always expanded.
            aBuilder = aBuilder.path(new ExpandPlanNode(aPath, theNode.getPathEnd().getName()));

            // Unlike the other nodes, a path is wrapped even when it binds no variables.
            return CanonicalizePlanNode.create((BindingPlanNode) aBuilder.build());
        }
        
         /**
          * Returning the node unchanged leaves every node under a property path without
          * canonicalization.
          */
         protected PlanNode pathVisit(PathPlanNode thePlanNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
            //do not canonicalize anything under property path (e.g. the nodes of an inverse path sequence,
            //as these are not at an arbitrary position in the query plan.)
            return thePlanNode;
        }

        @Override
        protected PlanNode transform(ValuesPlanNode theNode) {
            return canonicalizeIfBindsVars(theNode);
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
                // Service results are mapped only when virtual graph reasoning is on; otherwise
                // they pass through as returned.
                return mVirtualGraphReasoning ? canonicalizeIfBindsVars(theNode) : theNode;
        }

        @Override
        protected PlanNode transform(final ReasoningPlanNode theNode) {
            switch (theNode.getReasoningOpType()) {
                case Hybrid_Property:
                    // For hybrid nodes the variable in the second term is pushed into the ignore
                    // set while the argument is transformed.
                    return canonicalizeArg(theNode, theNode.getTerms().get(1).getName(), false);
                case Hybrid_Type_Direct:
                case Hybrid_Type:
                    return canonicalizeArg(theNode, theNode.getTerms().get(1).getName(), false);
                case TOP:
                    // -1 is the value passed when no variable is to be ignored. Only TOP wraps
                    // itself when it has no real argument.
                    return canonicalizeArg(theNode, -1, true);
                default:
                    return canonicalizeArg(theNode, -1, false);
            }
        }

        /**
         * Pushes theIgnoreVar into mIgnoreVars for the duration of this node's subtree, then pops
         * it. The node itself is wrapped only when it has no argument and canonicalizeIfNoArg is
         * set.
         */
        private PlanNode canonicalizeArg(final ReasoningPlanNode theNode, final int theIgnoreVar,
                                         final boolean canonicalizeIfNoArg) {
            // we don't know what arg the target variable is in - we generally only care
            // about one of the variables in some reasoning nodes, but the classes are
            // not set up that way. We end up inserting more canonicalizations than
            // strictly necessary in some cases, but that should be okay.
            mIgnoreVars.add(theIgnoreVar);

            final PlanNode aCanonicalized;
            // A real argument is transformed while the ignore variable is in effect; the reasoning
            // node itself is not wrapped.
            if (theNode.getArg().getType() != PlanNodeType.Singleton) {
                aCanonicalized = theNode.toBuilder().arg(transform(theNode.getArg(), this)).build();
            } else if (canonicalizeIfNoArg) {
                // A copy is taken because mIgnoreVars keeps changing as the visit continues.
                aCanonicalized = canonicalizeIfBindsVars(theNode, ImmutableSet.copyOf(mIgnoreVars));
            } else {
                aCanonicalized = theNode;
            }
            // Removing the variable limits it to this subtree, so sibling nodes do not see it.
            mIgnoreVars.remove(theIgnoreVar);

            return aCanonicalized;
        }

        @Override
        protected PlanNode transform(PropertyFunctionPlanNode theNode) {
            return canonicalizeIfBindsVars(theNode);
        }

        @Override
        protected ModifyPlanNode.ModifyPlanNodeBuilder transformDeleteAndInsert(ModifyPlanNode theNode) {
            // Delete and insert templates are returned untouched, so no canonicalization is
            // inserted inside them.
            return theNode.toBuilder();
        }
    }
}
