/*
 * Evaluates one quad pattern by scanning an index in a given order and writing each matching quad
 * into one shared Solution. The constructor records which positions are bound constants and which
 * position is the join column. It builds a seek key and a scan variant, chosen by createScan,
 * whose bindQuad writes only the unbound positions; bindConstants writes the constants once, up
 * front. computeNext advances the scan and returns the same soln object every time, so a caller
 * that keeps a row must copy it. skipTo seeks the index directly when a pattern position is the
 * join column, and otherwise defers to the base class.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.MutableQuadImpl;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.spi.annotations.Nullable;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;

final class IndexScan extends AbstractIndexOperator {
    /**
     * Chosen once in the constructor by createScan; every computeNext and skipTo goes through it.
     */
    private AbstractScan scan;
    /**
     * Filled on the first getVars call and returned unchanged afterwards.
     */
    private Collection<Integer> varsCache;

    protected final Variable mFirstVar;

    protected final Variable mSecondVar;

    protected final Variable mThirdVar;

    protected final Variable mContextVar;

    protected final IndexOrder mOrder;

    protected final Solution soln;
	
	private final IndexReader reader;

    /**
     * Seek key for skipTo. The constructor fills the bound positions with their constant index
     * values, and AbstractScan.skipTo overwrites the join positions on each call; any other
     * position stays 0.
     */
    protected final MutableQuadImpl mSkipQuad;

    /**
     * Each flag is set when that position's variable name equals the join column. The flags decide
     * which skip-quad positions skipTo overwrites, and whether skipTo can seek the index at all.
     */
    protected boolean mFirstVarInJoin = false;
    protected boolean mSecondVarInJoin = false;
    protected boolean mThirdVarInJoin = false;

    /**
     * Context ids passed to the index iterator as the graphs to scan; a bound context must be the
     * single entry, as the assert below requires.
     */
    protected long[] mNamedGraphs = null;

    @Inject
    IndexScan(@Assisted IndexReader reader,
              @Assisted Solution soln,
              @Assisted IndexOrder order,
              @Assisted("joinKey") int joinCol,
              @Assisted("subject") Variable first,
              @Assisted("predicate") Variable second,
              @Assisted("object") Variable third,
              @Nullable @Assisted("context") Variable context,
              @Assisted long[] namedGraphs) {
        super(reader, new SortType(PlanUtil.determineSortKey(order, first, second, third), true));
		
		this.reader = reader;

        this.mOrder = order;
        this.mFirstVar = first;
        this.mSecondVar = second;
        this.mThirdVar = third;
        this.mContextVar = context;
        this.mNamedGraphs = namedGraphs;

        // a bound context has to be the only named graph of the scan
        assert mContextVar == null
                || !mContextVar.hasValue()
                || (mNamedGraphs.length == 1 && mNamedGraphs[0] == mContextVar.getIndex());

        // A joinCol of -1 means there is no join column, so no flag is set even when a variable's
        // name is also -1.
        this.mFirstVarInJoin = joinCol != -1 && joinCol == mFirstVar.getName();
        this.mSecondVarInJoin = joinCol != -1 && joinCol == mSecondVar.getName();
        this.mThirdVarInJoin = joinCol != -1 && joinCol == mThirdVar.getName();

        this.soln = soln;

        this.mSkipQuad = new MutableQuadImpl(0, 0, 0);

        // set the skip quad to the values of the variables that are bound
        if (mFirstVar.getValue() != null) {
            mSkipQuad.setX(mFirstVar.getIndex());
        }

        if (mSecondVar.getValue() != null) {
            mSkipQuad.setY(mSecondVar.getIndex());
        }

        if (mThirdVar.getValue() != null) {
            mSkipQuad.setZ(mThirdVar.getIndex());
        }

        if (mContextVar != null && mContextVar.getValue() != null) {
            mSkipQuad.setContext(mContextVar.getIndex());
        }

        // Must follow all the field assignments above, because the scan's constructor calls
        // initIter, which reads the order, the variables, the named graphs and the reader.
        scan = createScan(first, second, third, context);

        // bind all constants into the solution
        bindConstants();
    }

   	/**
   	 * Called from AbstractScan's constructor; each position contributes its index value, and the
   	 * named graphs restrict the contexts.
   	 */
   	protected SkippingIterator<Quad> initIter() {
        return IteratorBuilder.create(reader, mOrder)
                              .first(mFirstVar.getIndex())
                              .second(mSecondVar.getIndex())
                              .third(mThirdVar.getIndex())
                              .contexts(mNamedGraphs)
                              .iterator();
    }


    @Override
    public void accept(OperatorVisitor v) {
        v.visit(this);
    }

    @Override
    public Variable getSubject() {
        return mFirstVar;
    }

    @Override
    public Variable getPredicate() {
        return mSecondVar;
    }

    @Override
    public Variable getObject() {
        return mThirdVar;
    }

    @Override
    public Variable getContext() {
        return mContextVar;
    }

    @Override
    public IndexOrder getIndexOrder() {
        return mOrder;
    }

    @Override
    public String toString() {
        return "IndexScan(order=" + mOrder + ", first=" + mFirstVar + ", second=" + mSecondVar + ", third=" + mThirdVar +
               (mContextVar != null ? ", context=" + mContextVar : "") + ")";
    }

    /**
     * Writes each bound position's constant into soln under its variable name; a name of -1 means
     * there is no column to write. The scan variants never overwrite these columns, since bindQuad
     * writes only unbound positions, so the constants stay in place for every returned row.
     */
    private void bindConstants() {
        int sIdx = getSubject().getName();
        int pIdx = getPredicate().getName();
        int oIdx = getObject().getName();
        int cIdx = getContext() != null ? getContext().getName() : -1;

        if (getSubject().hasValue() && sIdx != -1) {
            soln.set(sIdx, getSubject().getIndex());
        }

        if (getPredicate().hasValue() && pIdx != -1) {
            soln.set(pIdx, getPredicate().getIndex());
        }

        if (getObject().hasValue() && oIdx != -1) {
            soln.set(oIdx, getObject().getIndex());
        }

        if (getContext() != null && getContext().hasValue() && cIdx != -1) {
            soln.set(cIdx, getContext().getIndex());
        }
    }

    /**
     * Only unbound variables are reported, since bound positions are constants. Repeated names
     * collapse in the set, so the pattern ?x p ?x yields a single entry.
     */
    @Override
    public Collection<Integer> getVars() {
        if (varsCache == null) {
            varsCache = Sets.newHashSet();

            if (mFirstVar != null && !mFirstVar.hasValue()) {
                varsCache.add(mFirstVar.getName());
            }

            if (mSecondVar != null && !mSecondVar.hasValue()) {
                varsCache.add(mSecondVar.getName());
            }

            if (mThirdVar != null && !mThirdVar.hasValue()) {
                varsCache.add(mThirdVar.getName());
            }

            if (mContextVar != null && !mContextVar.hasValue()) {
                varsCache.add(mContextVar.getName());
            }
        }

        return varsCache;
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (!scan.hasNext()) {
            return endOfData();
        }

        // The scan fills soln in place, and the same instance is returned for every row, so its
        // contents change on the next call.
        scan.next();

        return soln;
    }

    /**
     * Returns a row that compares at or after target under comparator, or null when the operator
     * is exhausted.
     */
    @Override
    public Solution skipTo(Solution target, SolutionComparator comparator) throws OperatorException {
        if (!hasNext()) {
            return null;
        }

        // the current solution may already be at or past the target
        Solution n = peek();

        // The current row already satisfies the target, so it is returned without seeking.
        // Consuming it with next() keeps the following call from returning it again.
        if (comparator.compare(n, target) >= 0) {
            if (hasNext()) {
               next();
            }

            return n;
        }
        else {
            // none of our variables is involved in the join, so fall back to the generic skip
            if (!mFirstVarInJoin && !mSecondVarInJoin && !mThirdVarInJoin) {
                return super.skipTo(target, comparator);
            }

            // Seeks the index using the join positions taken from target; a null result means the
            // operator is ended instead of returning a row.
            Solution skipped = scan.skipTo(target);
            if (skipped == null) {
                endOfData();
            }
            else {
                next();
            }

            return skipped;
        }
    }

    /**
     * Picks the scan variant by which positions are unbound, because each variant writes only
     * those positions into soln. In the variant names, X, Y and Z stand for the unbound first,
     * second and third positions, and a Context suffix means a context variable is present and
     * unbound. For example, first bound, second unbound, third bound and no context gives YScan.
     * The pattern ?x p ?x shares one name across two unbound positions, so it gets
     * FilteredScan(true, false, true, false).
     */
    private AbstractScan createScan(Variable first, Variable second, Variable third, Variable context) {
        AbstractScan result = null;

        // False when there is no context variable at all, so a pattern without one never picks a
        // Context variant or ContextOnlyScan.
        final boolean contextUnbound = context != null && !context.hasValue();

		// if any unbound variable shares its name with another variable, the quads have to be filtered
        if ((!first.hasValue() && (first.getName() == second.getName()
				|| first.getName() == third.getName() || (context != null && first.getName() == context.getName())))
            ||
            (!second.hasValue() && (second.getName() == first.getName()
				|| second.getName() == third.getName() || (context != null && second.getName() == context.getName())))
            ||
            (!third.hasValue() && (third.getName() == first.getName()
				|| third.getName() == second.getName() || (context != null && third.getName() == context.getName())))
            ||
            (context != null && !context.hasValue()
				&& (context.getName() == first.getName()
					|| context.getName() == second.getName() || context.getName() == third.getName()))) {
            // use a filtered scan for repeated vars
            result = new FilteredScan(!first.hasValue(), !second.hasValue(), !third.hasValue(), contextUnbound);
        }
        else {
            if (first.hasValue()) {
                if (second.hasValue()) {
                    if (third.hasValue()) {
                        // All three positions are bound, so the only value a quad can add is its
                        // context.
                        if (context != null && !context.hasValue()) {
                            result = new ContextOnlyScan();
                        }
                        else {
                            // everything is bound, only the multiplicity is set
                            result = new NoOpScan();
                        }
                    }
                    else {
                        result = contextUnbound ? new ZContextScan() : new ZScan();
                    }
                }
                else {
                    if (third.hasValue()) {
                        result = contextUnbound ? new YContextScan() : new YScan();
                    }
                    else {
                        result = contextUnbound ? new YZContextScan() : new YZScan();
                    }
                }
            }
            else {
                if (second.hasValue()) {
                    if (third.hasValue()) {
                        result = contextUnbound ? new XContextScan() : new XScan();
                    }
                    else {
                        result = contextUnbound ? new XZContextScan() : new XZScan();
                    }
                }
                else {
                    if (third.hasValue()) {
                        result = contextUnbound ? new XYContextScan() : new XYScan();
                    }
                    else {
                        // None of the three positions is bound; AllFieldsScan additionally writes
                        // the context column.
                        result = contextUnbound ? new AllFieldsScan() : new TripleScan();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Filter results from scan to ensure that duplicate vars match.
     */
    private class RepeatedVarFilter implements Predicate<Quad> {
        @Override
        public boolean apply(final Quad node) {
            int x = mFirstVar.getName();
            int y = mSecondVar.getName();
            int z = mThirdVar.getName();
            // The names are read on each call; g is -1 when there is no context variable.
            int g = mContextVar == null ? -1 : mContextVar.getName();

            // Only unbound positions act as the source of a comparison. A bound position that
            // shares a name is still reached from the unbound side's checks.
            if (!mFirstVar.hasValue()) {
                // On booleans, & evaluates both sides but gives the same result as &&: it rejects
                // the quad when the names match and the values differ. For ?x p ?x, x == z, so a
                // quad with X 7 and Z 9 fails at the check below.
                if ((x == y) & node.getX() != node.getY()) {
                    return false;
                }

                if ((x == z) & node.getX() != node.getZ()) {
                    return false;
                }

                if ((x == g) & node.getX() != node.getContext()) {
                    return false;
                }
            }

            if (!mSecondVar.hasValue()) {
                if ((y == x) & node.getY() != node.getX()) {
                    return false;
                }

                if ((y == z) & node.getY() != node.getZ()) {
                    return false;
                }

                if ((y == g) & node.getY() != node.getContext()) {
                    return false;
                }
            }

            if (!mThirdVar.hasValue()) {
                if ((z == x) & node.getZ() != node.getX()) {
                    return false;
                }

                if ((z == y) & node.getZ() != node.getY()) {
                    return false;
                }

                if ((z == g) & node.getZ() != node.getContext()) {
                    return false;
                }
            }

            if (mContextVar != null && !mContextVar.hasValue()) {
                if ((g == x) & node.getContext() != node.getX()) {
                    return false;
                }

                if ((g == y) & node.getContext() != node.getY()) {
                    return false;
                }

                if ((g == z) & node.getContext() != node.getZ()) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Base of every scan variant: it hands the outer index iterator and the shared soln to Scan,
     * and turns each matching quad into soln through set and bindQuad.
     */
    private abstract class AbstractScan extends Scan<Quad> {

        protected AbstractScan() {
            super(initIter(), soln);
        }

        /**
         * Only the join positions are overwritten, each read from target n by its variable name;
         * bound positions keep their constants from the constructor. The key persists between
         * calls, so a join position holds the most recent target's value.
         */
        @Override
        protected Solution skipTo(Solution n) {
            if (mFirstVarInJoin) {
                mSkipQuad.setX(n.get(mFirstVar.getName()));
            }

            if (mSecondVarInJoin) {
                mSkipQuad.setY(n.get(mSecondVar.getName()));
            }

            if (mThirdVarInJoin) {
                mSkipQuad.setZ(n.get(mThirdVar.getName()));
            }

            return setNullableSolution(mIter.skipTo(mSkipQuad));
        }

        @Override
        protected void set(Quad node) {

            // quad matches, set multiplicity
            // then roll values into the solution
            soln.setMultiplicity(1);
            // The reset to 1 just above runs for every quad, so a 0 left by a FilteredScan
            // rejection of the previous quad does not carry over.
            bindQuad(node);
        }

        protected abstract void bindQuad(final Quad node);
    }

    /**
     * Chosen when no position is bound and the context variable is present and unbound; it writes
     * all four columns.
     */
    private final class AllFieldsScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mFirstVar.getName(), node.getX());
            soln.set(mSecondVar.getName(), node.getY());
            soln.set(mThirdVar.getName(), node.getZ());
            soln.set(mContextVar.getName(), node.getContext());
        }
    }

    private final class XContextScan extends AbstractScan {
        protected void bindQuad(final Quad node) {
            soln.set(mFirstVar.getName(), node.getX());
            soln.set(mContextVar.getName(), node.getContext());
        }
    }

    private final class XScan extends AbstractScan {
        protected void bindQuad(final Quad node) {
            soln.set(mFirstVar.getName(), node.getX());
        }
    }

    private final class YContextScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mSecondVar.getName(), node.getY());
            soln.set(mContextVar.getName(), node.getContext());
        }
    }

    private final class YScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mSecondVar.getName(), node.getY());
        }
    }

    private final class ZContextScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mThirdVar.getName(), node.getZ());
            soln.set(mContextVar.getName(), node.getContext());
        }
    }

    private final class ZScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mThirdVar.getName(), node.getZ());
        }
    }

    private final class YZScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mSecondVar.getName(), node.getY());
            soln.set(mThirdVar.getName(), node.getZ());
        }
    }

    private final class YZContextScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mSecondVar.getName(), node.getY());
            soln.set(mThirdVar.getName(), node.getZ());
            soln.set(mContextVar.getName(), node.getContext());
        }
    }

    private final class XYScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mFirstVar.getName(), node.getX());
            soln.set(mSecondVar.getName(), node.getY());
        }
    }

    private final class XYContextScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mFirstVar.getName(), node.getX());
            soln.set(mSecondVar.getName(), node.getY());
            soln.set(mContextVar.getName(), node.getContext());
        }
    }

    private final class XZScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mFirstVar.getName(), node.getX());
            soln.set(mThirdVar.getName(), node.getZ());
        }
    }

    private final class XZContextScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mFirstVar.getName(), node.getX());
            soln.set(mThirdVar.getName(), node.getZ());
            soln.set(mContextVar.getName(), node.getContext());
        }
    }

    private final class TripleScan extends AbstractScan {
        protected final void bindQuad(final Quad node) {
            soln.set(mFirstVar.getName(), node.getX());
            soln.set(mSecondVar.getName(), node.getY());
            soln.set(mThirdVar.getName(), node.getZ());
        }
    }

    private final class ContextOnlyScan extends AbstractScan {
        protected void bindQuad(final Quad node) {
            soln.set(mContextVar.getName(), node.getContext());
        }
    }

    /**
     * The flags mark the unbound positions. bindContext receives the contextUnbound flag, so the
     * context is written only when a context variable is present and unbound.
     */
    private class FilteredScan extends AbstractScan {
        /**
         * One filter per scan; it reads the outer variables on each apply call.
         */
        private Predicate<Quad> filter = new RepeatedVarFilter();
        private final boolean bindFirst;
        private final boolean bindSecond;
        private final boolean bindThird;
        private final boolean bindContext;


        private FilteredScan(final boolean bindFirst, final boolean bindSecond, final boolean bindThird, final boolean bindContext) {
            this.bindFirst = bindFirst;
            this.bindSecond = bindSecond;
            this.bindThird = bindThird;
            this.bindContext = bindContext;
        }

        @Override
        protected void bindQuad(final Quad node) {
            // A rejected quad is marked with multiplicity 0 and binds nothing, so soln keeps the
            // previous quad's values in those columns.
            if (!filter.apply(node)) {
                soln.setMultiplicity(0);
            }
            else {
                if (bindFirst) {
                    soln.set(mFirstVar.getName(), node.getX());
                }

                if (bindSecond) {
                    soln.set(mSecondVar.getName(), node.getY());
                }

                if (bindThird) {
                    soln.set(mThirdVar.getName(), node.getZ());
                }

                if (bindContext) {
                    soln.set(mContextVar.getName(), node.getContext());
                }
            }
        }
    }

    /**
     * Chosen when all three positions are bound and the context is absent or bound. Each quad only
     * sets the multiplicity, because the constants are already in soln from bindConstants.
     */
    private class NoOpScan extends AbstractScan {
        @Override
        protected void bindQuad(final Quad node) {
        }
    }
}
