/*
 * Plans a single reasoning step over one to three query terms that the Blackout reasoner
 * evaluates, and later turns it into a runtime operator. The static factories fix the operator
 * sub-type and the term order, then build the node through HybridReasoningNodeBuilder. The
 * builder's createNode derives the subject, predicate, object, context, assured and all-variable
 * sets from the argument node plus each term's position. At evaluation time translate requires a
 * BlackoutConnection and, from the sub-type, builds TopOp, TBoxOp, PropertyOp or TypeOp. Each
 * operator receives the knowledge base, the reasoner state and whichever of the node's context
 * term, dataset and atom type it takes.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.TermType;
import com.selrobex.stardog.index.statistics.Cardinality;
import com.selrobex.stardog.plan.AbstractReasoningNodeBuilder;
import com.selrobex.stardog.plan.AbstractReasoningPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ReasoningOperatorType;
import com.selrobex.stardog.plan.ScopedDataset;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.TranslateException;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.ReasoningOperator;
import com.selrobex.stardog.reasoning.ReasonerConnection;
import com.selrobex.stardog.reasoning.ReasoningException;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * Reasoning plan node evaluated by the Blackout reasoner.
 *
 * We have these types of node:
 *      - tbox for subproperty/domain/inverse/subclass/etc reasoning
 *      - hybrid_type for rdf:type reasoning
 *      - hybrid_property for property assertion reasoning
 *
 */
final class HybridReasoningPlanNode extends AbstractReasoningPlanNode {

    /**
     * Dataset scope handed to the TOP, property and type operators; TBox translation does not use
     * it, and equals and hashCode ignore it.
     */
    protected final ScopedDataset mScopedDataset;

    /**
     * Kind of atom the terms form, passed to the TBox, property and type operators; it is the only
     * field this class adds to equals and hashCode, and top() always sets it to TYPE_ASSERTION.
     */
    protected final TermType mAtomType;

    /**
     * Context term of the pattern; it is null for nodes made by tbox(), and TBox translation never
     * reads it. It counts toward the all-variables set only when it is a variable.
     */
    protected final QueryTerm mContextVar;

    HybridReasoningPlanNode(final PlanNode theArg,
                            final ImmutableList<QueryTerm> theTerms,
                            final QueryTerm theContextVar,
                            final ScopedDataset theActiveGraph,
                            final TermType theAtomType,
                            final ReasoningOperatorType theType,
                            final double theCost,
                            final Cardinality theCardinality,
                            final ImmutableSet<Integer> theSubjVars,
                            final ImmutableSet<Integer> thePredVars,
                            final ImmutableSet<Integer> theObjVars,
                            final ImmutableSet<Integer> theContextVars,
                            final ImmutableSet<Integer> theAssuredVars,
                            final ImmutableSet<Integer> theAllVars) {
        // The variable sets are stored as given; createNode in the builder is where they are
        // derived from the terms.
        super(theArg, theTerms, theType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mContextVar = theContextVar;
        mAtomType = theAtomType;
        mScopedDataset=theActiveGraph;
    }

    /**
     * Create a new {@link HybridReasoningPlanNode}.
     *
     * @param theNode the node to copy
     */
    protected HybridReasoningPlanNode(final HybridReasoningPlanNode theNode) {
        // Shares the atom type, context term and dataset references with the source node instead
        // of building new ones.
        super(theNode);
        mAtomType = theNode.mAtomType;
        mContextVar = theNode.mContextVar;
        mScopedDataset=theNode.mScopedDataset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReasoningOperator translate(final ExecutionContext theConn, final Operator theNode) throws TranslateException {
        // orElse(null) turns a connection without a reasoner view into null, so the first check
        // below can report reasoning as disabled.
        ReasonerConnection aRConn = theConn.getConnection().as(ReasonerConnection.class).orElse(null);

        if (aRConn == null) {
            throw new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled.");
        }
        // Only a BlackoutConnection supplies the KB and BlackoutReasonerState that the operators
        // are built from, so any other reasoner is rejected before the cast.
        if (!(aRConn instanceof BlackoutConnection)) {
            throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");
        }
        BlackoutConnection aConn = (BlackoutConnection)aRConn;
        BlackoutReasonerState aState = aConn.getReasonerState();

        java.util.List<QueryTerm> aTerms = getTerms();

        // TOP reads only the first term and takes its non-individuals from the reasoner state. The
        // two type cases differ only in the leading flag, true for direct types, and they fetch
        // non-individuals from the connection, which can fail with a ReasoningException.
        switch (getReasoningOpType()) {
            case TOP:
                return new TopOp(aState.getNonIndividuals(), theConn, aTerms.get(0), mContextVar, mScopedDataset, theNode);
            case TBox:
                return new TBoxOp(aConn.getKB(), aState, theConn, aTerms, theNode, mAtomType);
            case Hybrid_Property:
                return new PropertyOp(aConn.getKB(), aState, theConn, aTerms, mContextVar, mScopedDataset, theNode, mAtomType);
            case Hybrid_Type:
                return new TypeOp(false, aConn.getKB(), aState, theConn, aTerms, mContextVar, mScopedDataset, theNode, mAtomType, getNonIndividuals(aConn));
            case Hybrid_Type_Direct:
                return new TypeOp(true, aConn.getKB(), aState, theConn, aTerms, mContextVar, mScopedDataset, theNode, mAtomType, getNonIndividuals(aConn));
        }
        // Reached for any sub-type that has no case in the switch.
        throw new TranslateException("Unsupported reasoning operator sub-type: " + getReasoningOpType());
    }

    /**
     * Get the non-individuals from the system for use in evaluating a node.  This will be needed to filter some of
     * the results of type assertion queries.
     *
     * @param theConn the {@link BlackoutConnection} to get the non-individual info from
     *
     * @return all non-individual atoms in the system
     *
     * @throws TranslateException if there is a problem retrieving the info
     */
    private LongSet getNonIndividuals(final BlackoutConnection theConn) throws TranslateException {
        // Rewraps a reasoner failure as TranslateException, so translate surfaces a single checked
        // exception type.
        try {
            return theConn.getNonIndividuals();
        } catch (ReasoningException theE) {
            throw new TranslateException(theE);
        }
    }

    /**
     * Create a reasoning plan node for {@code rdf:type} triple.
     *
     */
    public static HybridReasoningPlanNode type(final QueryTerm theSubject, final QueryTerm theObject, final QueryTerm theContextVar, final ScopedDataset theScopedDataset, final TermType theAtomType) {
        // Terms are ordered subject, then class; createNode relies on index 0 being the subject
        // and index 1 the object.
        return create(ReasoningOperatorType.Hybrid_Type, ImmutableList.of(theSubject, theObject), theContextVar,theScopedDataset, theAtomType);
    }

    /**
     * Create a reasoning plan node for direct {@code rdf:type} triple.
     *
     */
    public static HybridReasoningPlanNode directType(final QueryTerm theSubject, final QueryTerm theObject, final QueryTerm theContextVar, final ScopedDataset theScopedDataset, final TermType theAtomType) {
        // Uses the same term layout as type(); only the sub-type differs, which makes translate
        // pass true as TypeOp's first argument.
        return create(ReasoningOperatorType.Hybrid_Type_Direct, ImmutableList.of(theSubject, theObject), theContextVar,theScopedDataset,theAtomType);
    }

    /**
     * Create a reasoning plan node for property assertion triple.
     *
     */
    public static HybridReasoningPlanNode property(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject, final QueryTerm theContextVar, final ScopedDataset theScopedDataset, final TermType theAtomType) {
        // Three terms in subject, predicate, object order, matching the positions createNode files
        // into each variable set.
        return create(ReasoningOperatorType.Hybrid_Property, ImmutableList.of(theSubject, thePredicate, theObject),theContextVar,theScopedDataset,theAtomType);
    }

    /**
     * Create a reasoning plan node for TBox
     *
     */
    public static HybridReasoningPlanNode tbox(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject, final ScopedDataset theScopedDataset, final TermType theAtomType) {
        // TBox nodes keep no context term, so mContextVar is null for them.
        return create(ReasoningOperatorType.TBox, ImmutableList.of(theSubject, thePredicate, theObject), null, theScopedDataset, theAtomType);
    }

    /**
     * Builds a TOP node over one subject term with a fixed TYPE_ASSERTION atom type; translate
     * turns it into a TopOp.
     */
    public static HybridReasoningPlanNode top(final QueryTerm theSubject, final QueryTerm theContext, final ScopedDataset theScopedDataset) {
        return create(ReasoningOperatorType.TOP, ImmutableList.of(theSubject), theContext, theScopedDataset, TermType.TYPE_ASSERTION);
    }

    private static HybridReasoningPlanNode create(final ReasoningOperatorType theOpType, final java.util.List<QueryTerm> theTerms, final QueryTerm theContextVar, final ScopedDataset theScopedDataset,final TermType theAtomType) {
        // Every factory node gets PlanNodes.singleton() as its argument, so the variable sets that
        // createNode inherits from mArg are that node's.
        return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder().activeGraph(theScopedDataset).context(theContextVar).term(theAtomType).arg(PlanNodes.singleton()).terms(theTerms).type(theOpType).build();
    }

    /**
     * Holds the fields the base builder lacks so createNode can hand them to the constructor; each
     * setter returns this for chaining.
     */
    static class HybridReasoningNodeBuilder extends AbstractReasoningNodeBuilder {
        protected TermType mAtomType;
        protected ScopedDataset mActiveGraph;
        protected QueryTerm mContextVar;

        public HybridReasoningNodeBuilder term(TermType theAtomType) {
            mAtomType=theAtomType;
            return this;
        }

        /**
         * Adds the name of the term at position i unless that term is a constant. For type(?x,
         * :C), position 0 adds ?x to the subject set and position 1 adds nothing.
         */
        private void addVar(final int i, final ImmutableSet.Builder<Integer> theVars) {
            QueryTerm aTerm = mTerms.get(i);
            if (!aTerm.isConstant()) {
                theVars.add(aTerm.getName());
            }
        }

        public HybridReasoningNodeBuilder activeGraph(ScopedDataset theActiveGraph){
          mActiveGraph = theActiveGraph;
          return this;
        }

        public HybridReasoningNodeBuilder context(final QueryTerm theContextVar){
            mContextVar= theContextVar;
            return this;
        }

        /**
         * Starts from the argument node's sets and then adds the term variables by position, so
         * the node reports its argument's variables as well as its own.
         */
        @Override
        protected HybridReasoningPlanNode createNode() {
            ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

            // pass down whatever subj/pred etc vars are already defined
            aSubjVars.addAll(mArg.getSubjectVars());
            aPredVars.addAll(mArg.getPredicateVars());
            aObjVars.addAll(mArg.getObjectVars());
            aCtxVars.addAll(mArg.getContextVars());
            aAllVars.addAll(mArg.getAllVars());

            // Positions follow the factory layouts: type terms are [subject, object], property and
            // TBox terms are [subject, predicate, object], and TOP terms are [subject]. Any other
            // sub-type adds no term variables here.
            if (mType == ReasoningOperatorType.Hybrid_Type || mType == ReasoningOperatorType.Hybrid_Type_Direct) {
                addVar(0, aSubjVars);
                addVar(1, aObjVars);
            }
            else if (mType == ReasoningOperatorType.Hybrid_Property) {
                addVar(0, aSubjVars);
                addVar(1, aPredVars);
                addVar(2, aObjVars);
            }
            else if (mType == ReasoningOperatorType.TBox) {
                addVar(0, aSubjVars);
                addVar(1, aPredVars);
                addVar(2, aObjVars);
            }
            else if (mType == ReasoningOperatorType.TOP) {
                addVar(0, aSubjVars);
            }

            ImmutableSet<Integer> aSubjs = aSubjVars.build();
            ImmutableSet<Integer> aPreds = aPredVars.build();
            ImmutableSet<Integer> aObjs = aObjVars.build();

            // The all-variables set is the argument's all-variables plus the subject, predicate
            // and object sets just built.
            aAllVars.addAll(aSubjs);
            aAllVars.addAll(aPreds);
            aAllVars.addAll(aObjs);

            // The context variable joins only the all-variables set; aCtxVars holds just what the
            // argument node had.
            if (mContextVar != null && mContextVar.isVariable()) {
                aAllVars.add(mContextVar.getName());
            }

            // Assured variables are the argument's plus every non-constant term, whatever the
            // sub-type; the context term is not added.
            ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();

            aAssured.addAll(mArg.getAssuredVars());
            for (QueryTerm aVar : mTerms) {
                if (!aVar.isConstant()) {
                    aAssured.add(aVar.getName());
                }
            }

            return new HybridReasoningPlanNode(mArg,
                    ImmutableList.copyOf(mTerms),
                    mContextVar,mActiveGraph, mAtomType, mType, mCost, mCardinality, aSubjs, aPreds, aObjs, aCtxVars.build(), aAssured.build(), aAllVars.build());
        }
    }

    @Override
    protected HybridReasoningNodeBuilder createBuilder() {
        // Preloads the dataset, context term and atom type, so a builder made from this node keeps
        // them.
        return new HybridReasoningNodeBuilder().activeGraph(mScopedDataset).context(mContextVar).term(mAtomType);
    }

    @Override
    public String toString() {
        // Renders the sub-type followed by the terms, joined with ", " inside parentheses.
        return getReasoningOpType() + "(" + Joiner.on(", ").join(getTerms()) + ")";
    }

    public TermType getAtom() {
        return mAtomType;
    }

    /**
     * Accepts any instance of this class as an equality candidate.
     */
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof HybridReasoningPlanNode;
    }

    @Override
    public PlanNode copy() {
        return new HybridReasoningPlanNode(this);
    }

    @Override
    public int hashCode() {
        // Adds the atom type's hash to the base hash, or uses the base hash alone when the atom
        // type is null, which matches the comparison in equals.
        return mAtomType != null ? mAtomType.hashCode() + super.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Because getClass is compared, only objects of exactly this class can be equal.
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        final HybridReasoningPlanNode that = (HybridReasoningPlanNode) o;

        // Two null atom types count as equal; the context term and dataset are not compared.
        return mAtomType != null ? mAtomType.equals(that.mAtomType) : that.mAtomType == null;
    }

}
