package com.clarkparsia.stardog.util;

import com.clarkparsia.stardog.index.FakeSkippingIterator;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexedCollection;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * <p>Utility methods for {@link SkippingIterator}s.  The iterators returned here do not support removal.</p>
 */
public final class SkippingIterators {

	private SkippingIterators() {
	}

	/**
	 * An iterator without elements, whose comparator is {@code null}.
	 */
	public static <T> SkippingIterator<T> emptyIterator() {
		return new FakeSkippingIterator<T>(Iterators.<T>emptyIterator(), null);
	}

	/**
	 * An iterator over the single given element.
	 */
	public static <T> SkippingIterator<T> singletonIterator(final T theElement, final Comparator<T> theComparator) {
		return new FakeSkippingIterator<T>(Iterators.singletonIterator(theElement), theComparator);
	}

	/**
	 * The elements of the iterator accepted by the predicate.  The iterator may be typed with a supertype of the
	 * elements of the result, e.g. an index iterator typed with {@link com.clarkparsia.stardog.index.SupportsContext}
	 * filtered into triples: its elements are then taken to be of the type of the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> SkippingIterator<T> filter(final SkippingIterator<? super T> theIter, final Predicate<? super T> thePredicate) {
		final SkippingIterator<T> aIter = (SkippingIterator<T>) theIter;

		return new BufferedIterator<T>(aIter.comparator()) {
			@Override
			protected T computeNext() {
				return accepted(aIter.hasNext() ? aIter.next() : null);
			}

			@Override
			protected T computeSkipTo(final T theTarget) {
				return accepted(aIter.skipTo(theTarget));
			}

			/**
			 * The given element if accepted, or else the next accepted element
			 */
			private T accepted(final T theElement) {
				T aElement = theElement;

				while (aElement != null && !thePredicate.apply(aElement)) {
					aElement = aIter.hasNext() ? aIter.next() : null;
				}

				return aElement;
			}
		};
	}

	/**
	 * The elements of the iterator which the collection does not contain.
	 */
	public static <T> SkippingIterator<T> filter(final SkippingIterator<T> theIter, final IndexedCollection<T> theExcluded) {
		return filter(theIter, new Predicate<T>() {
			@Override
			public boolean apply(final T theElement) {
				try {
					return !theExcluded.contains(theElement);
				}
				catch (IndexException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Merges two iterators sorted by the same comparator, that of the first one; an element found in both is returned
	 * once.
	 */
	public static <T> SkippingIterator<T> union(final SkippingIterator<T> theFirst, final SkippingIterator<T> theSecond) {
		return union(theFirst, theSecond, new BinaryFunction<T, T, T>() {
			@Override
			public T apply(final T theElement, final T theOther) {
				return theElement;
			}
		});
	}

	/**
	 * Merges two iterators sorted by the same comparator, that of the first one; for equal elements of the two the
	 * result of the function, applied to the element of the first and the one of the second, is returned instead.  That
	 * result may be {@code null}, which a following {@link #filter} can drop.
	 */
	public static <T> SkippingIterator<T> union(final SkippingIterator<T> theFirst, final SkippingIterator<T> theSecond,
	                                            final BinaryFunction<T, T, T> theMerge) {
		return new UnionIterator<T>(theFirst, theSecond, theMerge);
	}

	/**
	 * A skipping iterator which computes its next element ahead.  Subclasses give {@code null} for the end; computeSkipTo
	 * is called only when the element computed ahead, if any, is smaller than the target.
	 */
	private static abstract class BufferedIterator<T> implements SkippingIterator<T> {

		private final Comparator<T> mComparator;

		private T mNext;

		private boolean mComputed = false;

		BufferedIterator(final Comparator<T> theComparator) {
			mComparator = theComparator;
		}

		protected abstract T computeNext();

		protected abstract T computeSkipTo(T theTarget);

		@Override
		public Comparator<T> comparator() {
			return mComparator;
		}

		@Override
		public boolean hasNext() {
			if (!mComputed) {
				mNext = computeNext();
				mComputed = true;
			}

			return mNext != null;
		}

		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}

			mComputed = false;
			return mNext;
		}

		/**
		 * Returns the first element not smaller than the target, or {@code null} when there is none.
		 */
		@Override
		public T skipTo(final T theTarget) {
			if (!(mComputed && mNext != null && mComparator.compare(mNext, theTarget) >= 0)) {
				mNext = computeSkipTo(theTarget);
				mComputed = true;
			}

			return hasNext() ? next() : null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private static final class UnionIterator<T> extends BufferedIterator<T> {

		private final SkippingIterator<T> mFirst;

		private final SkippingIterator<T> mSecond;

		private final BinaryFunction<T, T, T> mMerge;

		/**
		 * The current heads of the two iterators, null once one is exhausted
		 */
		private T mFirstHead;

		private T mSecondHead;

		private boolean mStarted = false;

		UnionIterator(final SkippingIterator<T> theFirst, final SkippingIterator<T> theSecond, final BinaryFunction<T, T, T> theMerge) {
			super(theFirst.comparator());

			mFirst = theFirst;
			mSecond = theSecond;
			mMerge = theMerge;
		}

		@Override
		protected T computeNext() {
			if (!mStarted) {
				mFirstHead = mFirst.hasNext() ? mFirst.next() : null;
				mSecondHead = mSecond.hasNext() ? mSecond.next() : null;
				mStarted = true;
			}

			return take();
		}

		@Override
		protected T computeSkipTo(final T theTarget) {
			if (!mStarted || mFirstHead != null && comparator().compare(mFirstHead, theTarget) < 0) {
				mFirstHead = mFirst.skipTo(theTarget);
			}
			if (!mStarted || mSecondHead != null && comparator().compare(mSecondHead, theTarget) < 0) {
				mSecondHead = mSecond.skipTo(theTarget);
			}
			mStarted = true;

			return take();
		}

		/**
		 * Returns the smaller head, or the merge of equal heads, and advances past it.  A merge giving null is
		 * returned as an element, so it is skipped here and the following one is taken.
		 */
		private T take() {
			while (mFirstHead != null || mSecondHead != null) {
				final T aResult;

				if (mSecondHead == null) {
					aResult = mFirstHead;
					mFirstHead = mFirst.hasNext() ? mFirst.next() : null;
					return aResult;
				}
				else if (mFirstHead == null) {
					aResult = mSecondHead;
					mSecondHead = mSecond.hasNext() ? mSecond.next() : null;
					return aResult;
				}

				final int aCmp = comparator().compare(mFirstHead, mSecondHead);

				if (aCmp < 0) {
					aResult = mFirstHead;
					mFirstHead = mFirst.hasNext() ? mFirst.next() : null;
				}
				else if (aCmp > 0) {
					aResult = mSecondHead;
					mSecondHead = mSecond.hasNext() ? mSecond.next() : null;
				}
				else {
					aResult = mMerge.apply(mFirstHead, mSecondHead);
					mFirstHead = mFirst.hasNext() ? mFirst.next() : null;
					mSecondHead = mSecond.hasNext() ? mSecond.next() : null;
				}

				if (aResult != null) {
					return aResult;
				}
			}

			return null;
		}
	}
}
