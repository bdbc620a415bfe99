/*
 * Wraps an aggregate expression and its DISTINCT flag in immutable factory objects, one private
 * subclass per SPARQL aggregate, each reached through a static method. A factory holds no running
 * state: each call to get() builds a fresh AggregateFunction over the same expression, so one
 * factory can serve many groups. copy() gives an independent factory by copying the expression
 * (and, for GROUP_CONCAT, the separator). The two toExplainString methods render an aggregate for
 * plan explanations, using the stored name when the factory is one of these subclasses.
 */
package com.clarkparsia.stardog.plan.aggregates;

import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderExplainRenderer;
import com.google.common.base.Objects;

/**
 * <p>
 *     Factories for creating a variety of {@link Aggregate}s
 * </p>
 *
 */
public final class Aggregates {

	private Aggregates() { }

	/**
	 * The factories only record the expression and the flag; nothing is evaluated until get()
	 * creates a function.
	 */
	public static Aggregate count(ValueProvider theExpr, boolean isDistinct) {
		return new CountAggregate(theExpr, isDistinct);
	}

	public static Aggregate min(ValueProvider theExpr, boolean isDistinct) {
		return new MinAggregate(theExpr, isDistinct);
	}

	public static Aggregate max(ValueProvider theExpr, boolean isDistinct) {
		return new MaxAggregate(theExpr, isDistinct);
	}

	public static Aggregate sum(ValueProvider theExpr, boolean isDistinct) {
		return new SumAggregate(theExpr, isDistinct);
	}

	public static Aggregate avg(ValueProvider theExpr, boolean isDistinct) {
		return new AvgAggregate(theExpr, isDistinct);
	}

	public static Aggregate sample(ValueProvider theExpr, boolean isDistinct) {
		return new SampleAggregate(theExpr, isDistinct);
	}

	/**
	 * The separator is a ValueProvider of its own, kept apart from the aggregated expression and
	 * passed to the function ahead of it.
	 */
	public static Aggregate groupConcat(ValueProvider theSeparator, ValueProvider theExpr, boolean isDistinct) {
		return new GroupConcatAggregate(theSeparator, theExpr, isDistinct);
	}

	/**
	 * A factory built here renders from its stored name, while any other Aggregate is rendered by
	 * building one function through get() and describing that function.
	 */
	public static String toExplainString(final PlanVarInfo theInfo, final Aggregate theAggregate) {
		if (theAggregate instanceof AbstractAggregate) {
			return ((AbstractAggregate)theAggregate).toExplainString(theInfo);
		}
		else {
			return toExplainString(theInfo, theAggregate.get());
		}
	}

	public static String toExplainString(final PlanVarInfo theInfo, final AggregateFunction theFunction) {
		// The name is the function's simple class name in upper case, so a function class named
		// CountFunction over a distinct expression renders as COUNTFUNCTION(DISTINCT ...), not
		// COUNT.
		final String aName = theFunction.getClass().getSimpleName().toUpperCase();

		return aName + "(" + (theFunction.isDistinct() ? "DISTINCT " : "") + ValueProviderExplainRenderer.toExplainString(theInfo, theFunction.getExpression()) + ")";
	}

	/**
	 * Holds the state that every aggregate shares: the name used in rendering and equality, the
	 * input expression and the DISTINCT flag.
	 */
	private abstract static class AbstractAggregate<T extends AggregateFunction> implements Aggregate<T> {
		private final ValueProvider expression;

		private final boolean distinct;

		protected final String mName;

		protected AbstractAggregate(final String theName, final ValueProvider theExpr, final boolean isDistinct) {
			this.mName = theName;
			this.expression = theExpr;
			this.distinct = isDistinct;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(mName, distinct, expression);
		}

		@Override
		public boolean equals(final Object theO) {
			if (theO == null) {
				return false;
			}

			if (theO == this) {
				return true;
			}

			// Requiring the same runtime class means factories of different kinds are never equal,
			// even with equal expressions and flags.
			if (theO instanceof AbstractAggregate && getClass() == theO.getClass()) {
				final AbstractAggregate that = (AbstractAggregate) theO;

				return mName.equals(that.mName) &&
				       distinct == that.distinct &&
				       Objects.equal(expression, that.expression);
			}
			else {
				return false;
			}
		}

		/**
		 * Return true if this aggregate will be applied to distinct values only.
		 *
		 * @return true if this aggregate is applied only to distinct values, false otherwise
		 */
		@Override
		public boolean isDistinct() {
			return distinct;
		}

		@Override
		public ValueProvider getExpression() {
			return expression;
		}

		/**
		 * Unlike toString, the expression goes through ValueProviderExplainRenderer with the
		 * plan's variable info instead of using the expression's own toString.
		 */
		public String toExplainString(final PlanVarInfo theInfo) {
			return mName + "(" + (distinct ? "DISTINCT " : "") + ValueProviderExplainRenderer.toExplainString(theInfo, expression) + ")";
		}

		@Override
		public String toString() {
			return mName + "(" + (distinct ? "DISTINCT " : "") + expression + ")";
		}
	}

	private static class CountAggregate extends AbstractAggregate {
		private CountAggregate(final ValueProvider expression, final boolean distinct) {
			super("COUNT", expression, distinct);
		}

		@Override
		public CountFunction get() {
			// The function receives the factory's own expression instance; only copy() duplicates
			// it.
			return new CountFunction(isDistinct(), getExpression());
		}

		@Override
		public CountAggregate copy() {
			// The copy gets its own copied expression, so changes to one factory's expression do
			// not reach the other.
			return new CountAggregate(getExpression().copy(), isDistinct());
		}
	}

	private static class MinAggregate extends AbstractAggregate {
		private MinAggregate(final ValueProvider expression, final boolean distinct) {
			super("MIN", expression, distinct);
		}

		@Override
		public MinFunction get() {
			return new MinFunction(isDistinct(), getExpression());
		}

		@Override
		public MinAggregate copy() {
			return new MinAggregate(getExpression().copy(), isDistinct());
		}
	}

	private static class MaxAggregate extends AbstractAggregate {
		private MaxAggregate(final ValueProvider expression, final boolean distinct) {
			super("MAX", expression, distinct);
		}

		@Override
		public MaxFunction get() {
			return new MaxFunction(isDistinct(), getExpression());
		}

		@Override
		public MaxAggregate copy() {
			return new MaxAggregate(getExpression().copy(), isDistinct());
		}
	}

	private static class SumAggregate extends AbstractAggregate {
		private SumAggregate(final ValueProvider expression, final boolean distinct) {
			super("SUM", expression, distinct);
		}

		@Override
		public SumFunction get() {
			return new SumFunction(isDistinct(), getExpression());
		}

		@Override
		public SumAggregate copy() {
			return new SumAggregate(getExpression().copy(), isDistinct());
		}
	}

	private static class AvgAggregate extends AbstractAggregate {
		private AvgAggregate(final ValueProvider expression, final boolean distinct) {
			super("AVG", expression, distinct);
		}

		@Override
		public AvgFunction get() {
			return new AvgFunction(isDistinct(), getExpression());
		}

		@Override
		public AvgAggregate copy() {
			return new AvgAggregate(getExpression().copy(), isDistinct());
		}
	}

	private static class SampleAggregate extends AbstractAggregate {
		public SampleAggregate(final ValueProvider expression, final boolean distinct) {
			super("SAMPLE", expression, distinct);
		}

		@Override
		public SampleFunction get() {
			return new SampleFunction(isDistinct(), getExpression());
		}

		@Override
		public SampleAggregate copy() {
			return new SampleAggregate(getExpression().copy(), isDistinct());
		}
	}

	private static class GroupConcatAggregate extends AbstractAggregate {
		/**
		 * The GROUP_CONCAT separator, which the base class does not track, so equality and copying
		 * are overridden to include it.
		 */
		private final ValueProvider separator;

		private GroupConcatAggregate(final ValueProvider theSeparator, ValueProvider theExpression, final boolean distinct) {
			super("GROUP_CONCAT", theExpression, distinct);

			this.separator = theSeparator;
		}

		@Override
        public int hashCode() {
            // The separator is left out of the hash; this still agrees with equals, since
            // aggregates that differ only in separator just share a hash.
            return Objects.hashCode(mName, isDistinct(), getExpression());
        }

		@Override
        public boolean equals(final Object theO) {
            if (theO == null) {
				return false;
			}

			if (theO == this) {
				return true;
			}

			// Matches by instanceof rather than by exact class, and also compares separators,
			// which the base equals ignores.
			if (theO instanceof GroupConcatAggregate) {
                GroupConcatAggregate that = (GroupConcatAggregate) theO;

                return mName.equals(that.mName) &&
					isDistinct() == that.isDistinct() &&
                    Objects.equal(separator, that.separator) &&
                    Objects.equal(getExpression(), that.getExpression());
            }
            else {
                return false;
            }
        }

		public GroupConcatFunction get() {
			return new GroupConcatFunction(separator, isDistinct(), getExpression());
		}

		@Override
		public GroupConcatAggregate copy() {
			// Both the separator and the expression are copied, so the new factory shares neither
			// with this one.
			return new GroupConcatAggregate(separator.copy(), getExpression().copy(), isDistinct());
		}
	}
}
