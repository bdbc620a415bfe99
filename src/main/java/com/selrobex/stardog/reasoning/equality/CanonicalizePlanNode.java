/*
 * Wraps a variable-binding plan node so that, once translated, its results pass through a
 * CanonicalizeOperator built over the translated argument. The operator receives the set of
 * variable indices to leave unmapped. Nodes are made through the static create methods, which fill
 * a Builder whose createNode calls the private constructor. createBuilder seeds a new Builder with
 * this node's ignore set, so rebuilt nodes keep it. The node reports its argument's variable roles
 * and sort type, and lists as terms only the variables not ignored.
 */
package com.selrobex.stardog.reasoning.equality;

import com.selrobex.stardog.index.statistics.Cardinality;
import com.selrobex.stardog.plan.AbstractReasoningNodeBuilder;
import com.selrobex.stardog.plan.AbstractReasoningPlanNode;
import com.selrobex.stardog.plan.BindingPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ReasoningNodeBuilder;
import com.selrobex.stardog.plan.ReasoningOperatorType;
import com.selrobex.stardog.plan.SortType;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.TranslateException;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.ReasoningOperator;
import com.selrobex.stardog.plan.filter.Expressions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Plan node which wraps another node and canonicalizes the result to map them to their canonical values.
 * 
 *
 */
class CanonicalizePlanNode extends AbstractReasoningPlanNode {

    /**
     * Marks results of this node as possibly containing duplicate solutions.
     */
    private static final boolean HAS_DUPLICATES = true;

    /**
     * Ignored Variables names
     */
    private final ImmutableSet<Integer> mIgnoreVars;

    private CanonicalizePlanNode(PlanNode theArg, ImmutableSet<Integer> theIgnoreVars, double theCost, Cardinality theCardinality) {
        super(theArg,
              HAS_DUPLICATES,
              getTerms(theArg.getAllVars(), theIgnoreVars),
              ReasoningOperatorType.Canonicalize,
              theCost,
              theCardinality,
              theArg.getSubjectVars(),
              theArg.getPredicateVars(),
              theArg.getObjectVars(),
              theArg.getContextVars(),
              theArg.getAssuredVars(),
              theArg.getAllVars());
        // The check runs after super has already read the argument's variables, so a non-binding
        // argument is rejected here with an IllegalArgumentException.
        Preconditions.checkArgument(theArg instanceof BindingPlanNode, "Invalid plan node argument: %s", theArg);
        mIgnoreVars = theIgnoreVars;
    }

    /**
     * Builds one variable term per index not ignored, in the set's iteration order: all vars
     * {1,2,3} with ignore {2} gives terms for 1 and 3, and an empty list if every var is ignored.
     */
    private static ImmutableList<QueryTerm> getTerms(final ImmutableSet<Integer> theAllVars,
                                                     final ImmutableSet<Integer> theIgnoreVars) {

        final ImmutableList.Builder<QueryTerm> aTerms = ImmutableList.builder();
        for (final Integer aVar : theAllVars) {
            if (!theIgnoreVars.contains(aVar)) {
                aTerms.add(Expressions.variable(aVar));
            }
        }
        return aTerms.build();
    }

    @Override
    public ReasoningOperator translate(ExecutionContext theExecutionContext, Operator theNode) throws TranslateException {
        // The operator clears its canonicalize flag for each ignored index, so those values pass
        // through unchanged.
        return new CanonicalizeOperator(theExecutionContext, theNode, mIgnoreVars);
    }

    @Override
    public PlanNode copy() {
        return new CanonicalizePlanNode(getArg(), mIgnoreVars, getCost(), getCardinality());
    }

    @Override
    protected ReasoningNodeBuilder createBuilder() {
        return new Builder().ignore(mIgnoreVars);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof CanonicalizePlanNode;
    }

    @Override
    public SortType getSortType() {
        // The operator preserves the argument's order by buffering reordered solutions, so the
        // plan reports the argument's sort type.
        return getArg().getSortType();
    }

    @Override
    public String toString() {
        return "Canonicalize(" + getAssuredVars() + ")";
    }

    static class Builder extends AbstractReasoningNodeBuilder {
        private ImmutableSet<Integer> mIgnoreVars;

        @Override
        protected CanonicalizePlanNode createNode() {
            return new CanonicalizePlanNode(mArg, mIgnoreVars, mCost, mCardinality);
        }

        public Builder ignore(ImmutableSet<Integer> theVars) {
            // Copying into an ImmutableSet keeps later changes to the caller's set from reaching
            // the node.
            mIgnoreVars = ImmutableSet.copyOf(theVars);
            return this;
        }
    }

    /**
     * With an empty ignore set, every bound variable is canonicalized.
     */
    public static CanonicalizePlanNode create(final BindingPlanNode theArg) {
        return create(theArg, ImmutableSet.<Integer>of());
    }

    public static CanonicalizePlanNode create(final BindingPlanNode theArg, final Set<Integer> theIgnoreVars) {
        return (CanonicalizePlanNode) new Builder().ignore(ImmutableSet.copyOf(theIgnoreVars))
                                                   .type(ReasoningOperatorType.Canonicalize)
                                                   .arg(theArg)
                                                   .build();
    }
}
