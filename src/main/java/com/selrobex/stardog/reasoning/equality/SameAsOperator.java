/*
 * Evaluates a sameAs pattern between a subject and an object term for each solution of a child
 * operator, using an equality index that maps each ID to a canonical ID. computeNext pulls one
 * child solution at a time, extends it with this operator's variables, and asks getSolutions for
 * an iterator of results. Every such iterator writes into the single shared mSolution, so each
 * returned Solution is the same object, overwritten by the next call. The iterator chosen depends
 * on which terms are bound (nonzero). Both bound compares canonicals. One bound either expands the
 * unbound term to all equivalents or binds it to the canonical ID. Neither bound merge-joins all
 * individual nodes with the equality tuples.
 */
package com.selrobex.stardog.reasoning.equality;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.stardog.index.ID;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.IndexUtils;
import com.selrobex.stardog.index.UnaryCount;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.OperatorException;
import com.selrobex.stardog.plan.eval.operator.OperatorVisitor;
import com.selrobex.stardog.plan.eval.operator.ReasoningOperator;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionExtender;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;
import com.stardog.stark.IRI;

import java.util.Set;
import java.util.function.Predicate;

/**
 * <p>Operator which takes in input all the possible two pairs of sameAs expansions:
 * <pre>
 * ?x sameAs V . ?x rdf:type T | ?x P ?o | ?s P ?x
 * =>
 * V ?x T | V ?x ?p ?o | ?s ?p V
 * </pre>
 * <p/>
 * </p>
 */
final class SameAsOperator extends AbstractUnaryOperator implements ReasoningOperator {

    private final QueryTerm mSubject;

    private final QueryTerm mObject;

    /**
     * The variable that receives every equivalent ID instead of only the canonical ID; the other
     * term receives the canonical.
     */
    private final int mNotJoinedVar;

    private final Set<Integer> mVars;

    private final EqualityIndexConnection mEqIndexConn;

    /**
     * IDs left out of the full scan by FilterNonIndividuals, even when they name an IRI.
     */
    private final LongSet mNonIndividuals;

    /**
     * Working solution: the extended child solution, which every iterator below mutates in place
     * and returns.
     */
    private Solution mSolution;

    private final SolutionExtender mSolutionExtender;

    /**
     * Pending results for the current child solution; it starts empty so the first computeNext
     * call pulls a child solution.
     */
    private CloseableIterator<Solution> mSolutionsIterator;

    SameAsOperator(ExecutionContext theContext, Operator theArg, QueryTerm theSubject, QueryTerm theObject, Set<Integer> theVars,
                   int theNotJoinedVar, EqualityIndexConnection theEqIndexConn, LongSet theNonIndividuals) {
        super(theContext, theArg, theArg.getSortType());
        mSubject = theSubject;
        mObject = theObject;
        mNotJoinedVar = theNotJoinedVar;
        mVars = theVars;
        mEqIndexConn = theEqIndexConn;
        mNonIndividuals = theNonIndividuals;
        mSolutionsIterator = SolutionIterator.empty();
        // The extender covers the union of the child's variables and this operator's, so extended
        // solutions carry slots for both sets.
        mSolutionExtender = theContext.getSolutionFactory().createSolutionExtender(Sets.union(theArg.getVars(), theVars));
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();
        Operator aChildOp = getArg();

        while (!mSolutionsIterator.hasNext()) {

            // The exhausted iterator is closed before being replaced, so the index cursors held by
            // EqIterator or the merge iterator are released once per child solution.
            mSolutionsIterator.close(); // release the iterator
            mSolutionsIterator = SolutionIterator.empty();

            // Bindings written into the subject and object by the previous iterator are reset to
            // 0, the value getValue treats as unbound.
            if (mSolution != null) {
                if (!mSubject.isConstant()) {
                    mSolution.set(mSubject.getName(), 0L);
                }

                if (!mObject.isConstant()) {
                    mSolution.set(mObject.getName(), 0L);
                }
            }

            if (!aChildOp.hasNext()) {
                return endOfData();
            }

            Solution aChildSolution = aChildOp.next();

            mSolution = mSolutionExtender.extend(aChildSolution);

            mSolutionsIterator = getSolutions();
        }

        return mSolutionsIterator.next();
    }

    /**
     * Returns a constant's dictionary index, or the variable's current binding, where 0 means
     * unbound.
     */
    private long getValue(QueryTerm theVar) {
        return theVar.isConstant()
            ? theVar.getIndex()
            : mSolution.get(theVar.getName());
    }

    /**
     * Dispatches on which terms are bound. For example, with the subject bound to 7 and the object
     * unbound, it runs sameAsIterator(object, 7). Any exception, including index failures, is
     * wrapped in OperatorException.
     */
    private CloseableIterator<Solution> getSolutions() throws OperatorException {

        try {
            long aValue1 = getValue(mSubject);
            long aValue2 = getValue(mObject);

            if (aValue1 == 0) {
                if (aValue2 == 0) {
                    return sameAsIterator();
                }

                return sameAsIterator(mSubject.getName(), aValue2);
            }
            else if(aValue2 == 0) {
                return sameAsIterator(mObject.getName(), aValue1);
            }
            else {
                // both values bound
                long aCanonical1 = mEqIndexConn.getCanonical(aValue1);
                long aCanonical2 = mEqIndexConn.getCanonical(aValue2);

                if (aCanonical1 == aCanonical2) {
                    if (aCanonical1 != aValue1 && mSubject.isVariable()) {
                        mSolution.set(mSubject.getName(), aCanonical1);
                    }

                    if (aCanonical2 != aValue2 && mObject.isVariable()) {
                        mSolution.set(mObject.getName(), aCanonical2);
                    }

                    return SolutionIterator.of(mSolution);
                }
                else {
                    return SolutionIterator.empty();
                }
            }
        }
        catch (final Exception e) {
            throw new OperatorException(e);
        }
    }

    /**
     * One term unbound: if it is the not-joined variable, all equivalents of the bound value are
     * streamed; otherwise it is bound to that value's single canonical ID.
     */
    private CloseableIterator<Solution> sameAsIterator(final int theVar, final long theValue) throws IndexException {
        if (theVar == mNotJoinedVar) {
            return new EqIterator(theVar, theValue);
        }

        mSolution.set(theVar, mEqIndexConn.getCanonical(theValue));

        return SolutionIterator.of(mSolution);
    }

    private CloseableIterator<Solution> sameAsIterator() throws IndexException {

        // The not-joined variable gets each individual's own ID and the other term gets its
        // canonical; if the subject is not the not-joined variable, the object plays the
        // non-canonical role.
        final QueryTerm theCanonicalVar = mNotJoinedVar == mSubject.getName() ? mObject : mSubject;
        final QueryTerm theNonCanonicalVar = mNotJoinedVar == mSubject.getName() ? mSubject : mObject;

        IndexReader aReader = getExecutionContext().getReader();
        // Only IRI nodes from all graphs that are outside mNonIndividuals take part; they are
        // merged with the equality tuples by ID.
        final SkippingIterator<UnaryCount> aUnaryIt = SkippingIterators.filter(IndexUtils.nodes(aReader, ID.ALL_GRAPHS), new FilterNonIndividuals());
        final SkippingIterator<EqualityTuple> aEqIt = mEqIndexConn.iterator();

        return Disposables.markCreated(new CloseableIterator.AbstractCloseableIterator<Solution>() {
            private UnaryCount mUnary = null;
            private EqualityTuple mEqTuple = null;

            @Override
            public void close() {
                Disposables.markReleased(this);
                aUnaryIt.close();
                aEqIt.close();
            }

            @Override
            protected Solution computeNext() {
                try {

                    // Each step refills only the side consumed by the previous step; a side still
                    // null afterwards is exhausted.
                    if (mUnary == null && aUnaryIt.hasNext()) {
                        mUnary = aUnaryIt.next();
                    }

                    if (mEqTuple == null && aEqIt.hasNext()) {
                        mEqTuple = aEqIt.next();
                    }

                    if (mUnary == null && mEqTuple == null) {
                        return endOfData();
                    }

                    // Long.MAX_VALUE marks an exhausted side, so the other side always wins the
                    // comparison; the merge expects both streams to ascend by ID. Trace: nodes 3,
                    // 5, 7 and tuples (5→2), (6→2) yield (3,3), then (5,2) consuming both 5s, then
                    // (6,2), then (7,7).
                    long aUnaryID = mUnary == null
                                ? Long.MAX_VALUE
                                : mUnary.getX();

                    long aEqID = mEqTuple == null
                                 ? Long.MAX_VALUE
                                 : mEqTuple.getID();

                    // A node with no equality tuple is equal only to itself, so both variables get
                    // its own ID.
                    if (aUnaryID < aEqID) {
                        mSolution.set(theNonCanonicalVar.getName(), aUnaryID);
                        mSolution.set(theCanonicalVar.getName(), aUnaryID);

                        mUnary = null;
                    }
                    else {
                        mSolution.set(theNonCanonicalVar.getName(), aEqID);
                        mSolution.set(theCanonicalVar.getName(), mEqTuple.getCanonical());

                        mEqTuple = null;

                        // On equal IDs the tuple has already produced this node's row, so the node
                        // is dropped to avoid emitting it twice.
                        if (aUnaryID == aEqID) {
                            mUnary = null;
                        }
                    }

                    return mSolution;
                }
                catch (final Exception e) {
                    throw new OperatorException(e);
                }
            }
        });
    }

    /**
     * Releases the pending iterator, closes the child through super, then closes the equality
     * index connection opened in SameAsPlanNode.translate.
     */
    @Override
    public void close() throws OperatorException {
        mSolutionsIterator.close();
        mSolutionsIterator = SolutionIterator.empty();
        super.close();
        mEqIndexConn.close();
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    public Set<Integer> getBoundVars() {
        return getVars();
    }

    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * Pending results are discarded after the base reset, so the next computeNext starts from a
     * fresh child solution.
     */
    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        mSolutionsIterator.close();
        mSolutionsIterator = SolutionIterator.empty();
    }

    @Override
    public String toString() {
        return "SameAs" + getVars();
    }

    /**
     * Streams the equivalents the equality index returns for one value, writing each into mVar of
     * the shared solution. It is registered with Disposables on creation and released on close.
     */
    private final class EqIterator extends UnmodifiableIterator<Solution> implements CloseableIterator<Solution> {
        private final CloseableLongIterator i;
        private final int mVar;

        private EqIterator(int theVar, long theValue) throws IndexException {
            mVar = theVar;
            i = mEqIndexConn.getEquivalents(theValue);

            Disposables.markCreated(this);
        }

        @Override
        public boolean hasNext() {
            return i.hasNext();
        }

        @Override
        public Solution next() {
            mSolution.set(mVar, i.next());
            return mSolution;
        }

        @Override
        public void close() {
            Disposables.markReleased(this);
            i.close();
        }
    }

    /**
     * To remove unary facts like X rdf:type c for anonymous constants or when the constant represents a URI literal
     */
    private class FilterNonIndividuals implements Predicate<UnaryCount> {

        /**
         * The index mapping dictionary used to convert a long to the string representation
         */
        private final MappingDictionary mDict = getMappings();

        /**
         * Any ID whose dictionary value is not an IRI, such as a literal, fails the check, as does
         * any ID in mNonIndividuals.
         */
        @Override
        public boolean test(UnaryCount triple) {
            long aIndex = triple.getX();
            return mDict.getValue(aIndex) instanceof IRI && !mNonIndividuals.contains(aIndex);
        }
    }
}
