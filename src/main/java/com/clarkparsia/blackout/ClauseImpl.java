/*
 * Holds an immutable clause made of one head term and a sorted body. The constructor normalizes
 * the body, then computes the hash code, tautology flag, variable list and depths once, so the
 * accessors only return stored values. Equality accepts any Clause and compares head and body,
 * using the cached hash as a quick reject.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;

public class ClauseImpl implements Clause {

    /**
     * Matches by name against Classes.THING, so such atoms are dropped from the body and never
     * affect its hash, depth or equality.
     */
    private static final Predicate<Term> PRUNE_OWL_THING = new Predicate<Term>() {
        @Override
        public boolean apply(Term t) {
            return !t.getName().equals(Classes.THING.getName());
        }
    };

    protected final ImmutableList<Term> mBody;

    protected final Term mHead;

    private final ImmutableList<Variable> mVariables;

    private final int mDepth;

    private final int mBodyDepth;

    private final boolean mTautology;

    private final int mHashCode;


    ClauseImpl(final Iterable<Term> theBody,
                        final Term theHead) {
        Preconditions.checkNotNull(theHead);
        // Sorting puts the body in one canonical order. Two clauses listing the same atoms in
        // different orders therefore get equal bodies and equal hashes.
        mBody = Ordering.natural().immutableSortedCopy(Iterables.filter(theBody, PRUNE_OWL_THING));
        mHead = theHead;
        mHashCode = Objects.hashCode(mBody, mHead);
        // Runs before mVariables and the depth fields are assigned, so those fields still hold
        // their default values when isTautology sees this object.
        mTautology = ClauseUtilities.isTautology(this);
        // Collects variables in first-seen order without duplicates: head variables first, then
        // those of each body atom in sorted body order.
        LinkedHashSet<Variable> result = Sets.newLinkedHashSet();
        result.addAll(getHead().getVariables());
        for (Term bodyTerm : mBody) {
            result.addAll(bodyTerm.getVariables());
        }
        mVariables = ImmutableList.copyOf(result);
        // find the maximum depth of body terms, it is equal to the max depth of any atom
        // in the body
        int aMax = Integer.MIN_VALUE;
        for (int i = 0; i < mBody.size(); ++i) {
            int aDepth = mBody.get(i).getDepth();
            if (aDepth > aMax) {
                aMax = aDepth;
            }
        }
        mBodyDepth = aMax;
        mDepth = (mBodyDepth >= getHead().getDepth()) ? mBodyDepth : getHead().getDepth();
    }

    /**
     * Copies every stored field without recomputing the sort, hash, tautology check or depths.
     */
    ClauseImpl(final ClauseImpl theClause) {
        mBody = theClause.mBody;
        mHead = theClause.mHead;
        mVariables = theClause.mVariables;
        mDepth = theClause.mDepth;
        mBodyDepth = theClause.mBodyDepth;
        mHashCode = theClause.mHashCode;
        mTautology = theClause.mTautology;
    }

    @Override
    public Term[] getBody() {
        // Returns a fresh array on each call, so changing it does not alter mBody.
        return mBody.toArray(new Term[mBody.size()]);
    }

    @Override
    public Term getHead() {
        return mHead;
    }

    @Override
    public ImmutableList<Variable> getVariables() {
        return mVariables;
    }

    @Override
    public int bodyDepth() {
        return mBodyDepth;
    }

    @Override
    public int depth() {
        return mDepth;
    }

    @Override
    public Clause copy() {
        // Returns the same instance; every field is final and the body is an ImmutableList.
        return this;
    }

    /**
     * <p>
     * Cached on initialization.
     * </p>
     *
     * @return the hash code for the rule
     */
    public final int hashCode() {
        return mHashCode;
    }

    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof Clause)) return false;
        Clause other = (Clause) obj;
        // The cached hash is compared first as a cheap reject. The other clause's body array is
        // then copied into a list for comparison, so the result depends on that clause returning
        // its atoms in the same sorted order.
        return mHashCode == other.hashCode() &&
                Objects.equal(mHead, other.getHead()) &&
                Objects.equal(mBody, ImmutableList.copyOf(other.getBody()));
    }

    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(getHead());
        // A clause with an empty body prints as just its head; otherwise it prints as "head <- a ^
        // b".
        if (mBody.size() > 0) {
            buffer.append(" <- ");
            Joiner.on(" ^ ").appendTo(buffer, mBody);
        }
        return buffer.toString();
    }

    @Override
    public boolean isTautology() {
        return mTautology;
    }

}
