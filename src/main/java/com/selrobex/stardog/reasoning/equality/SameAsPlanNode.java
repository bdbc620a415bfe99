/*
 * Plan node for a sameAs pattern between two terms, which translate turns into a SameAsOperator
 * backed by the Blackout reasoner's equality index. The nested builder derives the node's variable
 * sets from its argument and terms and validates the not-joined variable. create builds a
 * standalone node over a singleton argument. copy and createBuilder both carry the not-joined
 * variable, so rebuilt nodes keep the same expansion choice.
 */
package com.selrobex.stardog.reasoning.equality;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.stardog.index.statistics.Cardinality;
import com.selrobex.stardog.plan.AbstractReasoningNodeBuilder;
import com.selrobex.stardog.plan.AbstractReasoningPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ReasoningNodeBuilder;
import com.selrobex.stardog.plan.ReasoningOperatorType;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.TranslateException;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.ReasoningOperator;
import com.selrobex.stardog.reasoning.ReasonerConnection;
import com.selrobex.stardog.reasoning.ReasoningException;
import com.selrobex.stardog.reasoning.blackout.BlackoutConnection;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public class SameAsPlanNode extends AbstractReasoningPlanNode {

    /**
     * The variable the operator expands to every equivalent ID, or -1 when none is chosen (the
     * builder's default).
     */
    private final int mNotJoinedVar;

    SameAsPlanNode(PlanNode theNode, int theNotJoinedVar, double theCost, Cardinality theCardinality,
                      ImmutableList<QueryTerm> theTerms, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
        super(theNode,
              theNode.hasDuplicates(),
              theTerms, // todo: maybe being the original VarOrValue not the var used for the join
              ReasoningOperatorType.SameAs,
              theCost,
              theCardinality,
              theNode.getSubjectVars(),
              theNode.getPredicateVars(),
              theNode.getObjectVars(),
              theNode.getContextVars(),
              theAssuredVars,
              theAllVars);
        mNotJoinedVar = theNotJoinedVar;
    }

    /**
     * A BlackoutConnection is required because it supplies both the non-individual set and the
     * equality index connection. Terms 0 and 1 become the operator's subject and object. The
     * operator closes the opened equality index connection in its close. A ReasoningException from
     * either call is rethrown as TranslateException.
     */
    public ReasoningOperator translate(ExecutionContext theExecutionContext, Operator theNode) throws TranslateException {
        ReasonerConnection aRConn = theExecutionContext.getConnection().as(ReasonerConnection.class).orElse(null);

        if(aRConn == null) {
            throw new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled.");
        }

        if(!(aRConn instanceof BlackoutConnection)) {
            throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");
        }

        BlackoutConnection aConn = (BlackoutConnection) aRConn;
        try {
            LongSet aNonIndividuals = aConn.getNonIndividuals();
            EqualityIndexConnection aEqIndexConn = aConn.openEqualityIndexConnection();
            return new SameAsOperator(theExecutionContext, theNode, getTerms().get(0), getTerms().get(1), getAllVars(), mNotJoinedVar, aEqIndexConn, aNonIndividuals);
        } catch (ReasoningException e) {
            throw new TranslateException(e);
        }
    }

    @Override
    public PlanNode copy() {
        // Passes the same argument node and the not-joined variable, so the copy translates to an
        // identical operator.
        return new SameAsPlanNode(getArg(), mNotJoinedVar, getCost(), getCardinality(), getTerms(), getAssuredVars(), getAllVars());
    }

    @Override
    protected ReasoningNodeBuilder createBuilder() {
        // Seeds the builder with the not-joined variable so nodes rebuilt through it keep that
        // variable.
        return new SameAsPlanNodeNodeBuilder().notJoined(mNotJoinedVar);
    }

    protected boolean canEquals(Object theObj) {
        return theObj instanceof SameAsPlanNode;
    }

    @Override
    public String toString() {
        return "SameAs(" + getTerms().get(0) + " => " + getTerms().get(1) + ")";
    }

    static class SameAsPlanNodeNodeBuilder extends AbstractReasoningNodeBuilder {

        /**
         * -1 means no not-joined variable, which createNode accepts without further checks.
         */
        private int mNotJoinedVar = -1;

        public SameAsPlanNodeNodeBuilder notJoined(int theVar) {
            mNotJoinedVar = theVar;
            return this;
        }

        @Override
        protected SameAsPlanNode createNode() {
            // Both sets start from the argument's assured variables and gain every non-constant
            // term. For an argument assuring {1} and terms ?2 and a constant, both sets are {1,
            // 2}.
            ImmutableSet.Builder<Integer> aAllVars   = ImmutableSet.builder();
            aAllVars.addAll(mArg.getAssuredVars());

            ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
            aAssured.addAll(mArg.getAssuredVars());

            for(QueryTerm aVar : mTerms) {
                if(!aVar.isConstant()) {
                    aAssured.add(aVar.getName());
                    aAllVars.add(aVar.getName());
                }
            }

            ImmutableSet<Integer> aVars = aAllVars.build();

            // Rejects with IllegalArgumentException a not-joined variable that is neither -1 nor
            // among the node's variables.
            Preconditions.checkArgument(mNotJoinedVar == -1 || aVars.contains(mNotJoinedVar), "Invalid variable");

            return new SameAsPlanNode(mArg, mNotJoinedVar, mCost, mCardinality,
                                      ImmutableList.copyOf(mTerms),
                                      aAssured.build(),
                                      aVars);
        }
    }

    /**
     * Builds a node over the singleton plan with theVar1 as subject and theVar2 as object;
     * theNotJoined must pass the builder's variable check.
     */
    public static SameAsPlanNode create(QueryTerm theVar1, QueryTerm theVar2, int theNotJoined) {
        return (SameAsPlanNode) new SameAsPlanNodeNodeBuilder().notJoined(theNotJoined).type(ReasoningOperatorType.SameAs).arg(PlanNodes.singleton()).terms(ImmutableList.of(theVar1, theVar2)).build();
    }
}
