package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.PeekingSkippingIterator;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SortOperator;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.UnmodifiableIterator;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Implements the (on demand) sorting of the underlying operator's output.
 */
final class SortOp implements SortOperator {

	/**
	 * Stays null until the first nextSolution, which materializes and sorts all of the input.
	 */
	private ArraySkippingIterator<Solution> sorted = null;
	/**
	 * A one-solution lookahead. hasNext fills it, and next and skipTo consume it. Null means
	 * nothing is buffered.
	 */
	private Solution peeked;
	private final Operator arg;
	private final SortType sortType;

	@Inject
	SortOp(@Assisted IndexReader index, @Assisted Operator arg, @Assisted SortType sortType) {
		this.arg = arg;
		this.sortType = sortType;
	}

	@Override
	public Operator getArg() {
		return arg;
	}

	@Override
	public SortType getSortType() {
		return sortType;
	}

	public Solution peek() throws OperatorException {
	    if (hasNext() == false) {
	        throw new NoSuchElementException();
	    }
	    return peeked;
	}

	@Override
	public Solution next() throws OperatorException {
	    if (hasNext() == false) {
	        throw new NoSuchElementException();
	    }
	    Solution result = peeked;
	    peeked = null;
	    return result;
	}

    @Override
    public boolean hasNext() throws OperatorException {
        if (peeked == null) {
            // nextSolution returns null at the end, so null here means the input is exhausted.
            peeked = nextSolution();
        }
        
        return peeked != null;
    }

	@Override
	public void close() throws OperatorException {
		arg.close();
	}

	public Solution nextSolution() throws OperatorException {
		if (sorted == null) {
			// On first call, we materialize the args solution stream,
			// so that we can sort it and return the sorted iteration
			materialize();
		}
		return sorted.hasNext() ? sorted.next() : null;
	}

	/**
	 * Exhausts and materializes our argument's solution iteration.
	 *
	 * @throws com.clarkparsia.stardog.plan.eval.operator.OperatorException if an error occurs
	 */
	private void materialize() throws OperatorException {
		List<Solution> solutions = Lists.newLinkedList();
		Operator arg = getArg();

		while (arg.hasNext()) {
			// Copied because an input operator can return the same object on every call, as
			// SingleProjectionOp does.
			solutions.add(arg.next().copy());
		}

		Solution[] materialized = solutions.toArray(new Solution[solutions.size()]);

		// Sorts by the single sort key, so solutions with the key unbound (0) come last.
		final SolutionComparator comparator = new SolutionComparator(getSortKey());
		Arrays.sort(materialized, comparator);

		sorted = new ArraySkippingIterator<Solution>(materialized, comparator);
	}

	/**
	 * Skips to the given key in the sorted results.  If the current solution is not less than the given key,
	 * it is returned; otherwise the sorted results are searched with the given comparator for the next
	 * solution after the key.
	 */
	@Override
	public Solution skipTo(Solution key, SolutionComparator comparator) throws OperatorException {
		if (hasNext() == false) {
		    return null;
		}
		// The buffered solution is already at or past the key, so it is returned without a search.
		if (comparator.compare(peeked, key) >= 0) {
		    Solution result = peeked;
		    peeked = null;
			return result;
		}
		// The buffered solution came from sorted.next(), so mPos is already past it and it can be
		// dropped.
		peeked = null;
		// This replaces the comparator for this skip and all later ones. The array was sorted by
		// the sort key, so the search is meaningful only if this comparator keeps that order.
		sorted.comparator = comparator;
		return sorted.skipTo(key);
	}

	@Override
	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}



	public String toString() {
		return "Sort[sort key=" + getSortKey() + "]";
	}

	@Override
	public int getSortKey() {
		return getSortType().getSingleSortKey();
	}

	/**
	 * Implementation of a {@link PeekingSkippingIterator} that allows iterating over ranges in an array of elements of type T.
	 *
	 * @param <T> the element type for the iterator.
	 */
	private class ArraySkippingIterator<T> extends UnmodifiableIterator<T> implements PeekingSkippingIterator<T>, SkippingIterator<T> {

		/**
		 * The array of items that this is an iterator over.
		 */
		private final T[] items;
		private Comparator<T> comparator;

		/**
		 * The current start position in the array for this iterator.
		 */
		protected int mStart;

		/**
		 * The current end position in the array for this iterator.
		 */
		protected int mEnd;

		/**
		 * The current position in the array for this iterator.
		 */
		protected int mPos = -1;

		/**
		 * Create a new comparing iterator over the entire <code>array</code>.
		 *
		 * @param array the array of elements the iterator should range over
		 * @param comparator the comparator used to compare elements of the array
		 */
		private ArraySkippingIterator(T[] array, Comparator<T> comparator) {
			items = array;
			this.comparator = comparator;
			mStart = 0;
			// Starts at the first element and covers the whole array.
			mPos = mStart;
			mEnd = array.length;
		}

		public Comparator<T> comparator() {
			return comparator;
		}

		@Override
		public boolean hasNext() {
			return mPos < mEnd;
		}

		@Override
		public T next() {
			// No bounds check, so call this only when hasNext is true.
			return items[mPos++];
		}

		@Override
		public T skipTo(T key) {
			if (hasNext()) {
				// The search is limited to the unread range from mPos to mEnd.
				mPos = ArrayUtil.deferredEqualityBinarySearchAfter(items, key, mPos, mEnd, comparator);
				// Returns null when the search ends at the end of the array.
				return hasNext() ? next() : null;
			}

			return null;
		}

		@Override
		public T peek() {
			// No bounds check, so call this only when hasNext is true.
			return items[mPos];
		}
	}
}
