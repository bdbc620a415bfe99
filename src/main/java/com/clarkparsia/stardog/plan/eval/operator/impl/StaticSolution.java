/*
 * Holds a fixed-width row of up to twenty long keys in separate fields, where a key of 0 means
 * unbound, and merges rows position by position. get and set map an index to a field through a
 * switch. The one-argument join, canJoin, toString and hashCode reach the fields only through get,
 * over the first width positions. The two-argument join and setJoin read both sides' fields
 * directly and write all twenty slots, so both arguments must be StaticSolution instances. Each
 * join also combines the emptiness flag and multiplies the multiplicities kept in
 * AbstractSolution.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.base.HashCodeUtil;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionFactory;
import com.google.common.base.Preconditions;

/**
 * <p>
 * An implementation of a solution using static storage for up to 20 key values
 * </p>
 *
 */
@Deprecated
final class StaticSolution extends AbstractSolution {

	/**
	 * The length of this solution
	 */
	private final int width;

	/**
	 * Storage for each key
	 */
	private long value0;
	private long value1;
	private long value2;
	private long value3;
	private long value4;
	private long value5;
	private long value6;
	private long value7;
	private long value8;
	private long value9;
	private long value10;
	private long value11;
	private long value12;
	private long value13;
	private long value14;
	private long value15;
	private long value16;
	private long value17;
	private long value18;
	private long value19;

	/**
	 * Create a new solution with a width of {@code length}. 
	 * @param length the length of the solution
	 */
	StaticSolution(final int length) {
		// Only the upper bound is checked here. The fields start at 0, so a new solution of any
		// width has every position unbound.
		Preconditions.checkArgument(length <= 20, "Solution too large: " + length);

		this.width = length;
	}

	/**
	 * Create a new solution with the given keys
	 * @param keys the contents of the solution
	 */
	StaticSolution(long[] keys) {
		// Twenty is the number of value fields. A 21-key array fails here with
		// IllegalArgumentException before any key is stored.
		Preconditions.checkArgument(keys.length <= 20, "Solution too large: " + keys.length);
		
		width = keys.length;

		// Keys go through set, so index i lands in field value i, and any nonzero key lowers the
		// emptiness flag.
		for (int i = 0; i < keys.length; i++)
			set(i, keys[i]);
	}

	/**
	 * Copy constructor
	 */
	protected StaticSolution(final StaticSolution other) {
		super(other);

		// The width and all twenty slots are copied, including slots beyond the width, so equals
		// holds between a solution and its copy.
		width = other.width;

        value0 = other.value0;
        value1 = other.value1;
        value2 = other.value2;
        value3 = other.value3;
        value4 = other.value4;
        value5 = other.value5;
        value6 = other.value6;
        value7 = other.value7;
        value8 = other.value8;
        value9 = other.value9;
        value10 = other.value10;
        value11 = other.value11;
        value12 = other.value12;
        value13 = other.value13;
        value14 = other.value14;
        value15 = other.value15;
        value16 = other.value16;
        value17 = other.value17;
        value18 = other.value18;
        value19 = other.value19;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public Solution copy() {
        // The copy has its own primitive fields, so later set or join calls on either object leave
        // the other's keys unchanged.
        return new StaticSolution(this);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Only another StaticSolution can compare equal. Any other Solution type gives false, even
		// with the same keys.
		if (obj instanceof StaticSolution) {
			final StaticSolution other = (StaticSolution) obj;

			// The width and all twenty slots take part, but the multiplicity and emptiness flag do
			// not. Two rows with the same keys and different multiplicities are therefore equal.
			return width == other.width &&
			        value0 == other.value0 &&
			        value1 == other.value1 &&
			        value2 == other.value2 &&
			        value3 == other.value3 &&
			        value4 == other.value4 &&
			        value5 == other.value5 &&
			        value6 == other.value6 &&
			        value7 == other.value7 &&
			        value8 == other.value8 &&
			        value9 == other.value9 &&
			        value10 == other.value10 &&
			        value11 == other.value11 &&
			        value12 == other.value12 &&
			        value13 == other.value13 &&
			        value14 == other.value14 &&
			        value15 == other.value15 &&
			        value16 == other.value16 &&
			        value17 == other.value17 &&
			        value18 == other.value18 &&
			        value19 == other.value19;
		}
		else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		StringBuilder str = new StringBuilder();

		str.append("[");
		// Only the first width positions are printed; for example, width 3 with keys 5, 0 and 7
		// gives "[5, 0, 7]".
		for (int i = 0; i < width; i++) {
			str.append(get(i));

			if (i < width - 1) {
				str.append(", ");
			}
		}
		str.append("]");

		return str.toString();
	}

	@Override
	public final int hashCode() {
		// FIXME: hash the multiplicity parameter
		if (width == 0) {
			return 0;
		}
		else {
			// The seed 11 is mixed with the first key, then each further key within the width is
			// folded in order. The hash therefore covers the same positions that toString shows.
			int result = HashCodeUtil.hash(11, value0);

			for (int i = 1; i < width; i++) {
			    result = HashCodeUtil.hash(result, get(i));
			}

			return result;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void clear() {
		// The superclass clear runs first, then every slot is zeroed, so the solution is again
		// fully unbound.
		super.clear();

		value19 = 0;
        value18 = 0;
        value17 = 0;
        value16 = 0;
        value15 = 0;
        value14 = 0;
        value13 = 0;
        value12 = 0;
        value11 = 0;
        value10 = 0;
        value9 = 0;
        value8 = 0;
        value7 = 0;
        value6 = 0;
        value5 = 0;
        value4 = 0;
        value3 = 0;
        value2 = 0;
        value1 = 0;
        value0 = 0;
	}

	/**
	 * @param index the position to retrieve
	 * @return the value at {@code index}
	 */
	@Override
	public final long get(final int index) {
		// Indexes 0 to 19 map to the matching field whatever the width. Any other index, including
		// a negative one, falls to the default and yields -1.
		switch (index) {
			case 0:
				return value0;
			case 1:
				return value1;
			case 2:
				return value2;
			case 3:
				return value3;
			case 4:
				return value4;
			case 5:
				return value5;
			case 6:
				return value6;
			case 7:
				return value7;
			case 8:
				return value8;
			case 9:
				return value9;
			case 10:
				return value10;
			case 11:
				return value11;
			case 12:
				return value12;
			case 13:
				return value13;
			case 14:
				return value14;
			case 15:
				return value15;
			case 16:
				return value16;
			case 17:
				return value17;
			case 18:
				return value18;
			case 19:
				return value19;
			default:
				return -1;
		}
	}

	@Override
	public final int size() {
		return width;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public final boolean join(final Solution sol) {
		// local copies for speed
		final int width = this.width;
		// is the join valid
		boolean valid = true;

		// Each position up to the width is merged in place. An unbound right key keeps the left
		// one, an unbound left key takes the right one, equal keys agree, and two different bound
		// keys end the loop. For example, [4, 0] joined with [4, 9] becomes [4, 9], while joining
		// it with [5, 0] stops at position 0.
		for (int i = 0; i < width; i++) {
			// get the value at that position...
			long lval = get(i);
			// ...and in the other Solution
			long rval = sol.get(i);

			// if "that" is unbound, march forward
			// or if "this" is unbound, take "that" value
			if ((lval == 0 & rval == 0) | (lval != 0 & rval == 0)) {
			    valid = true;
			}
			else if (lval == 0) {
			    // Writing through set also clears the emptiness flag when the taken key is
			    // nonzero.
			    valid = true;
			    set(i, rval);
			}
			else if (lval == rval) {
                valid = true;
			}
			else {
			    // Positions merged before the conflict keep the keys already written, so a failed
			    // join can leave this solution partly changed.
			    valid = false;
			}

			// if there is a conflict, then there is no valid join
			if (!valid) {
				break;
			}
		}

		// the result is empty iff both "this" and "sol" are empty
		if (valid) {
			// Only a valid merge updates these; for example, multiplicities 2 and 3 give 6.
			mEmpty = mEmpty && sol.isEmpty();
			multiplicity *= sol.getMultiplicity();
		}

		// A join with matching keys still returns false when the product is 0, for example when
		// the other side has multiplicity 0.
		return valid & multiplicity > 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public final boolean join(final Solution left, final Solution right) {
		// The casts throw ClassCastException for any other Solution type, because the merge below
		// reads the value fields directly.
		final StaticSolution lsol = (StaticSolution) left;
		final StaticSolution rsol = (StaticSolution) right;

		// a bound key on the right wins over an unbound one, otherwise the left key is taken;
		// two different bound keys result in an invalid join

        value0 = rsol.value0 == 0 ? lsol.value0 : ((lsol.value0 != 0) & (rsol.value0 != lsol.value0)) ? -1 : rsol.value0;

        // A value of -1 marks a conflict at slot 0. Left 3 with right 0 gives 3, left 0 with right
        // 8 gives 8, and left 3 with right 8 gives -1, so the join stops with false. Each later
        // slot repeats the same test in turn, and slots written before a conflict keep their
        // merged keys.
        if (value0 == -1) {
            return false;
        }

        value1 = rsol.value1 == 0 ? lsol.value1 : ((lsol.value1 != 0) & (rsol.value1 != lsol.value1)) ? -1 : rsol.value1;

        if (value1 == -1) {
            return false;
        }

        value2 = rsol.value2 == 0 ? lsol.value2 : ((lsol.value2 != 0) & (rsol.value2 != lsol.value2)) ? -1 : rsol.value2;

        if (value2 == -1) {
            return false;
        }

        value3 = rsol.value3 == 0 ? lsol.value3 : ((lsol.value3 != 0) & (rsol.value3 != lsol.value3)) ? -1 : rsol.value3;

        if (value3 == -1) {
            return false;
        }

        value4 = rsol.value4 == 0 ? lsol.value4 : ((lsol.value4 != 0) & (rsol.value4 != lsol.value4)) ? -1 : rsol.value4;

        if (value4 == -1) {
            return false;
        }

        value5 = rsol.value5 == 0 ? lsol.value5 : ((lsol.value5 != 0) & (rsol.value5 != lsol.value5)) ? -1 : rsol.value5;

        if (value5 == -1) {
            return false;
        }

        value6 = rsol.value6 == 0 ? lsol.value6 : ((lsol.value6 != 0) & (rsol.value6 != lsol.value6)) ? -1 : rsol.value6;

        if (value6 == -1) {
            return false;
        }

        value7 = rsol.value7 == 0 ? lsol.value7 : ((lsol.value7 != 0) & (rsol.value7 != lsol.value7)) ? -1 : rsol.value7;

        if (value7 == -1) {
            return false;
        }

        value8 = rsol.value8 == 0 ? lsol.value8 : ((lsol.value8 != 0) & (rsol.value8 != lsol.value8)) ? -1 : rsol.value8;

        if (value8 == -1) {
            return false;
        }

        value9 = rsol.value9 == 0 ? lsol.value9 : ((lsol.value9 != 0) & (rsol.value9 != lsol.value9)) ? -1 : rsol.value9;

        if (value9 == -1) {
            return false;
        }

        value10 = rsol.value10 == 0 ? lsol.value10 : ((lsol.value10 != 0) & (rsol.value10 != lsol.value10)) ? -1 : rsol.value10;

        if (value10 == -1) {
            return false;
        }

        value11 = rsol.value11 == 0 ? lsol.value11 : ((lsol.value11 != 0) & (rsol.value11 != lsol.value11)) ? -1 : rsol.value11;

        if (value11 == -1) {
            return false;
        }

        value12 = rsol.value12 == 0 ? lsol.value12 : ((lsol.value12 != 0) & (rsol.value12 != lsol.value12)) ? -1 : rsol.value12;

        if (value12 == -1) {
            return false;
        }

        value13 = rsol.value13 == 0 ? lsol.value13 : ((lsol.value13 != 0) & (rsol.value13 != lsol.value13)) ? -1 : rsol.value13;

        if (value13 == -1) {
            return false;
        }

        value14 = rsol.value14 == 0 ? lsol.value14 : ((lsol.value14 != 0) & (rsol.value14 != lsol.value14)) ? -1 : rsol.value14;

        if (value14 == -1) {
            return false;
        }

        value15 = rsol.value15 == 0 ? lsol.value15 : ((lsol.value15 != 0) & (rsol.value15 != lsol.value15)) ? -1 : rsol.value15;

        if (value15 == -1) {
            return false;
        }

        value16 = rsol.value16 == 0 ? lsol.value16 : ((lsol.value16 != 0) & (rsol.value16 != lsol.value16)) ? -1 : rsol.value16;

        if (value16 == -1) {
            return false;
        }

        value17 = rsol.value17 == 0 ? lsol.value17 : ((lsol.value17 != 0) & (rsol.value17 != lsol.value17)) ? -1 : rsol.value17;

        if (value17 == -1) {
            return false;
        }

        value18 = rsol.value18 == 0 ? lsol.value18 : ((lsol.value18 != 0) & (rsol.value18 != lsol.value18)) ? -1 : rsol.value18;

        if (value18 == -1) {
            return false;
        }

        value19 = rsol.value19 == 0 ? lsol.value19 : ((lsol.value19 != 0) & (rsol.value19 != lsol.value19)) ? -1 : rsol.value19;

        if (value19 == -1) {
            return false;
        }

		// the join is empty only if both sides are empty; multiplicities multiply
		mEmpty = left.isEmpty() & right.isEmpty();
		// This runs only after all twenty slots merge without conflict. For example,
		// multiplicities 2 and 3 give 6 and true, while a 0 on either side gives false.
		multiplicity = left.getMultiplicity() * right.getMultiplicity();

		return multiplicity > 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public final void setJoin(final Solution left, final Solution right) {
		// This works like the two-argument join, but with no conflict test: a bound right key
		// always overwrites. Left 3 and right 8 give 8; left 3 and right 0 give 3.
		final StaticSolution lsol = (StaticSolution) left;
		final StaticSolution rsol = (StaticSolution) right;

		value0 = rsol.value0 == 0 ? lsol.value0 : rsol.value0;
        value1 = rsol.value1 == 0 ? lsol.value1 : rsol.value1;
        value2 = rsol.value2 == 0 ? lsol.value2 : rsol.value2;
        value3 = rsol.value3 == 0 ? lsol.value3 : rsol.value3;
        value4 = rsol.value4 == 0 ? lsol.value4 : rsol.value4;
        value5 = rsol.value5 == 0 ? lsol.value5 : rsol.value5;
        value6 = rsol.value6 == 0 ? lsol.value6 : rsol.value6;
        value7 = rsol.value7 == 0 ? lsol.value7 : rsol.value7;
        value8 = rsol.value8 == 0 ? lsol.value8 : rsol.value8;
        value9 = rsol.value9 == 0 ? lsol.value9 : rsol.value9;
        value10 = rsol.value10 == 0 ? lsol.value10 : rsol.value10;
        value11 = rsol.value11 == 0 ? lsol.value11 : rsol.value11;
        value12 = rsol.value12 == 0 ? lsol.value12 : rsol.value12;
        value13 = rsol.value13 == 0 ? lsol.value13 : rsol.value13;
        value14 = rsol.value14 == 0 ? lsol.value14 : rsol.value14;
        value15 = rsol.value15 == 0 ? lsol.value15 : rsol.value15;
        value16 = rsol.value16 == 0 ? lsol.value16 : rsol.value16;
        value17 = rsol.value17 == 0 ? lsol.value17 : rsol.value17;
        value18 = rsol.value18 == 0 ? lsol.value18 : rsol.value18;
        value19 = rsol.value19 == 0 ? lsol.value19 : rsol.value19;

		// the join is empty only if both sides are empty; multiplicities multiply
		mEmpty = left.isEmpty() && right.isEmpty();
		// Nothing is returned, so a zero product is stored here without any signal.
		multiplicity = left.getMultiplicity() * right.getMultiplicity();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void set(final int index, final long id) {
		// An index of -1 returns at once. Other indexes outside 0 to 19 write nothing through the
		// default case, but they still update the flag below.
		if (index == -1)
			return;

		switch (index) {
			case 0:
				value0 = id;
				break;
			case 1:
				value1 = id;
				break;
			case 2:
				value2 = id;
				break;
			case 3:
				value3 = id;
				break;
			case 4:
				value4 = id;
				break;
			case 5:
				value5 = id;
				break;
			case 6:
				value6 = id;
				break;
			case 7:
				value7 = id;
				break;
			case 8:
				value8 = id;
				break;
			case 9:
				value9 = id;
				break;
			case 10:
				value10 = id;
				break;
			case 11:
				value11 = id;
				break;
			case 12:
				value12 = id;
				break;
			case 13:
				value13 = id;
				break;
			case 14:
				value14 = id;
				break;
			case 15:
				value15 = id;
				break;
			case 16:
				value16 = id;
				break;
			case 17:
				value17 = id;
				break;
			case 18:
				value18 = id;
				break;
			case 19:
				value19 = id;
				break;
			default:
				break;
		}

		// The flag can only go from true to false here. It stays true only while every id passed
		// in so far is 0.
		mEmpty = mEmpty && id == 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void set(final Solution sol) {
		// The flag is taken from sol first, and each set below can only lower it. Positions at or
		// beyond sol.size() keep their previous keys.
		mEmpty = sol.isEmpty();

		// Positions are copied from the last index down to 0.
		int i = sol.size();
		while (--i >= 0) {
			set(i, sol.get(i));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public final boolean canJoin(final Solution that) {
		// local copies for speed
		final int width = this.width;

		// The test reduces to "both keys bound and different", the same rule join uses, but
		// nothing is written. For example, [4, 0] against [4, 9] gives true, and against [5, 0]
		// gives false. Multiplicity is not checked, so join can still return false where this
		// returns true.
		for (int i = 0; i < width; i++) {
			// get the value at that position...
			long lval = get(i);
			// ...and in the other Solution
			long rval = that.get(i);

			// if two values conflict then there is no valid join
			if (!(lval == 0 & rval == 0) && !(lval != 0 & rval == 0) && lval != 0 && lval != rval) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Each call builds a new StaticSolution, so the factory holds no state, and the 20-key limit
	 * applies to each created solution.
	 */
	public static final class StaticSolutionFactory implements SolutionFactory {

		/**
		 * {@inheritDoc}
		 */
		@Override
        public Solution newSolution(final int length) {
			return new StaticSolution(length);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
        public Solution newSolution(long[] keys) {
			return new StaticSolution(keys);
		}
	}
}
