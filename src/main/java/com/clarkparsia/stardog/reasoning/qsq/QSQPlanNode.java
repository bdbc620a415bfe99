/*
 * A plan node of reasoning operator type QSQ that carries one clause (the query), a rule
 * dependency graph, a mapping from clause terms to plan variables and a context variable. The
 * nested builder gathers these fields and builds the node. It takes the variable sets from the
 * argument node and adds the head's unbound first and second arguments. createBuilder seeds a new
 * builder with the same four fields. createOperator passes the stored state, together with the
 * caller's factories, oracle and vocabulary, to a QSQOperator. Equality and hashing combine the
 * base node's with the clause only.
 */
package com.clarkparsia.stardog.reasoning.qsq;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.AbstractReasoningNodeBuilder;
import com.clarkparsia.stardog.plan.AbstractReasoningPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.ReasoningNodeBuilder;
import com.clarkparsia.stardog.plan.ReasoningOperatorType;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.ReasoningOperator;
import com.clarkparsia.stardog.plan.eval.operator.SolutionFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtableFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionListBuilderFactory;
import com.clarkparsia.stardog.reasoning.blackout.StardogStatisticsOracle;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QSQPlanNode extends AbstractReasoningPlanNode
{

    protected final Clause clause;
    /**
     * Maps each clause term to its plan variable; createNode looks up the head's first two
     * arguments here, so both must be present.
     */
    protected final Map<Term, Variable> termToVarIds;
    private final Variable contextVar;
    private final RuleDependencyGraph ruleGraph;

    /**
     * Private, so nodes come only from QSQNodeBuilder.createNode or copy(); the clause, graph,
     * mapping and context variable are stored as given.
     */
    private QSQPlanNode(final Clause theClause, final RuleDependencyGraph theGraph, final Map<Term, Variable> theMapping, final Variable theContextVar,
                        final PlanNode theArg,
                        final LinkedHashSet<Variable> theInputs,
                        final LinkedHashSet<Variable> theOutputs,
                        final List<Long> theContexts,
                        final ReasoningOperatorType theType,
                        final double theCost,
                        final double theCardinality,
                        final ImmutableSet<Integer> theSubject,
                        final ImmutableSet<Integer> thePredicate,
                        final ImmutableSet<Integer> theObject,
                        final ImmutableSet<Integer> theContext,
                        final ImmutableSet<Integer> theAssured,
                        final ImmutableSet<Integer> theAll)
    {
        super(theArg, theInputs, theOutputs, theContexts, ReasoningOperatorType.QSQ, theCost, theCardinality, theSubject, thePredicate, theObject, theContext, theAssured, theAll);
        clause = theClause;
        termToVarIds = theMapping;
        contextVar = theContextVar;
        ruleGraph = theGraph;
    }

    /**
     * Copies base state through super and shares the clause, context variable and graph with
     * theNode; copy() passes the same mapping, so the copy and the original hold one map between
     * them.
     */
    private QSQPlanNode(final QSQPlanNode theNode, final Map<Term, Variable> theMapping)
    {
        super(theNode);
        clause = theNode.clause;
        termToVarIds = theMapping;
        contextVar = theNode.contextVar;
        ruleGraph = theNode.ruleGraph;
    }


    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "QSQ: " + clause.toString();
    }

    public Clause getClause() {
        return clause;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean canEquals(final Object other) {
        return other instanceof QSQPlanNode;
    }

    /** {@inheritDoc} */
    @Override
    public PlanNode copy() {
        return new QSQPlanNode(this, termToVarIds);
    }


    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Adds the clause hash to the base hash, which matches equals also requiring equal
        // clauses.
        return clause != null ? clause.hashCode() + super.hashCode() : super.hashCode();
    }

    public Map<Term, Variable> getTermToVarIds() {
        return termToVarIds;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object theObject) {
        if (this == theObject) {
            return true;
        }
        if (theObject == null || getClass() != theObject.getClass()) {
            return false;
        }
        if (!super.equals(theObject)) {
            return false;
        }

        final QSQPlanNode node = (QSQPlanNode) theObject;
        // The mapping, context variable and graph are not compared, so nodes that differ only in
        // these are equal.
        return clause != null ? clause.equals(node.clause) : node.clause == null;
    }

    public Variable getContextVar() {
        return contextVar;
    }

    public RuleDependencyGraph getRuleDependencyGraph() {
        return ruleGraph;
    }

    /**
     * The node's own context list and the caller's vocabulary ids are both handed to the operator.
     */
    public ReasoningOperator createOperator(IndexReader theReader, Operator theArg, SolutionFactory theFactory, SolutionHashtableFactory theHashFactory, SolutionListBuilderFactory theListFactory, StardogStatisticsOracle theOracle, Set<Long> theVocabulary) {
        // The outputs passed here include any head variables that createNode added because they
        // had no value.
        return new QSQOperator(getRuleDependencyGraph(),
                               theReader,
                               getClause(),
                               theArg,
                               getTermToVarIds(),
                               getOutputs(),
                               getContextVar(),
                               getContexts(),
                               theFactory,
                               theHashFactory,
                               theListFactory,
                               theOracle,
                               theVocabulary);
    }

    @Override
    protected QSQNodeBuilder createBuilder() {
        // Sets only the four QSQ-specific fields on the new builder.
        return new QSQNodeBuilder()
                .clause(clause)
                .context(contextVar)
                .rules(ruleGraph)
                .varMappings(termToVarIds);
    }

    public static class QSQNodeBuilder extends AbstractReasoningNodeBuilder {

        protected Clause mClause;
        protected RuleDependencyGraph mRDG;
        protected Map<Term, Variable> mTermToVarIds;
        protected Variable mContextVar;

        /**
         * The type is fixed here, and type(...) below only checks it, so a builder can never
         * produce another operator type.
         */
        public QSQNodeBuilder() {
            mType = ReasoningOperatorType.QSQ;
        }

        public QSQNodeBuilder clause(Clause theClause) {
            mClause = theClause;
            return this;
        }

        public QSQNodeBuilder rules(RuleDependencyGraph theRDG) {
            mRDG = theRDG;
            return this;
        }

        public QSQNodeBuilder context(Variable theContext) {
            mContextVar = theContext;
            return this;
        }

        public QSQNodeBuilder varMappings(Map<Term, Variable> theMapping) {
            mTermToVarIds = theMapping;
            return this;
        }

        @Override
        public ReasoningNodeBuilder type(ReasoningOperatorType theType) {
            // Throws IllegalArgumentException for any type but QSQ; nothing is stored because the
            // constructor already set QSQ.
            Preconditions.checkArgument(theType == ReasoningOperatorType.QSQ);
            return this;
        }

        /**
         * Needs mArg, mClause and mTermToVarIds set, and each head argument it reads present in
         * the mapping, or a NullPointerException follows. Each such variable's name must parse as
         * an integer, or Integer.valueOf throws NumberFormatException.
         */
        @Override
        protected QSQPlanNode createNode() {

            final ImmutableSet.Builder<Integer> subjectVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> predicateVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> objectVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> contextVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> allVars = ImmutableSet.builder();

            // Starts from the argument node's variable sets; predicate and context variables come
            // only from mArg.
            subjectVars.addAll(mArg.getSubjectVars());
            predicateVars.addAll(mArg.getPredicateVars());
            objectVars.addAll(mArg.getObjectVars());
            contextVars.addAll(mArg.getContextVars());
            allVars.addAll(mArg.getAllVars());

            final Term head = mClause.getHead();
            final int headArity = head.getArity();
            // A zero-arity head adds nothing, and only arguments 0 and 1 are examined, so any
            // further head arguments add no variables.
            if(headArity > 0) {
                final Variable headSubject = mTermToVarIds.get(head.getArgument(0));
                // A variable that already has a value is treated as fixed, so it is neither an
                // output nor a subject variable; only unbound head variables are added, and
                // mOutput is changed in place.
                if(!headSubject.hasValue()) {
                    mOutput.add(headSubject);
                    subjectVars.add(Integer.valueOf(headSubject.getName()));
                }

                if(headArity > 1) {
                    final Variable headObject = mTermToVarIds.get(head.getArgument(1));
                    if(!headObject.hasValue()) {
                        mOutput.add(headObject);
                        objectVars.add(Integer.valueOf(headObject.getName()));
                    }
                }
            }

            final ImmutableSet<Integer> subject = subjectVars.build();
            final ImmutableSet<Integer> predicate = predicateVars.build();
            final ImmutableSet<Integer> object = objectVars.build();
            // Example: head p(?x, ?y) with ?x mapped to an unbound variable named "3" and ?y to
            // one named "5" that has a value, so "3" joins the outputs and subject set and then
            // allVars, while "5" is added to neither.
            allVars.addAll(subject);
            allVars.addAll(predicate);
            allVars.addAll(object);

            return new QSQPlanNode(mClause, mRDG, mTermToVarIds, mContextVar,
                                   mArg,
                                   mInput,
                                   mOutput,
                                   mContexts,
                                   mType,
                                   mCost,
                                   mCardinality,
                                   subject,
                                   predicate,
                                   object,
                                   contextVars.build(),
                                   mArg.getAssuredVars(),
                                   allVars.build());
        }
    }
}
