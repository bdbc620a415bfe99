package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.AbstractBinaryValueProvider;
import com.clarkparsia.stardog.plan.filter.LiteralComparator;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

/**
 * <p>Base class of the SPARQL comparison operators (=, !=, &gt;, &gt;=, &lt;, &lt;=) over two arguments. Subclasses
 * decide how the two values are compared.</p>
 *
 * @see DefaultCompare
 * @see FastCompare
 */
public abstract class Compare extends AbstractBinaryValueProvider {

	/**
	 * The comparison operators
	 */
	public enum Op {
		EQ, NE, GT, GTE, LT, LTE
	}

	/**
	 * The operator of this comparison
	 */
	protected final Op mOp;

	/**
	 * Compares two literals under the operator, with the SPARQL datatype rules
	 */
	protected final LiteralComparator mLiteralComparator = new LiteralComparator();

	protected Compare(final Op theOp, final ValueProvider theFirstArg, final ValueProvider theSecondArg) {
		super(theFirstArg, theSecondArg);

		mOp = theOp;
	}

	protected Compare(final Compare theCompare) {
		super(theCompare);

		mOp = theCompare.mOp;
	}

	public Op getOp() {
		return mOp;
	}

	/**
	 * Returns the SPARQL symbol of the operator, e.g. "&gt;=" for GTE.
	 */
	public static String toOpString(final Op theOp) {
		switch (theOp) {
			case EQ:
				return "=";
			case NE:
				return "!=";
			case GT:
				return ">";
			case GTE:
				return ">=";
			case LT:
				return "<";
			case LTE:
				return "<=";
			default:
				throw new IllegalArgumentException("Unknown operator: " + theOp);
		}
	}

	@Override
	public void accept(final ValueProviderVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return getFirstArg() + " " + toOpString(mOp) + " " + getSecondArg();
	}

	@Override
	public boolean canEquals(final Object theObj) {
		return theObj instanceof Compare;
	}

	/**
	 * Two comparisons are equal when they have the same operator and equal arguments.
	 */
	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Compare && ((Compare) theObj).mOp == mOp && super.equals(theObj);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + mOp.hashCode();
	}
}
