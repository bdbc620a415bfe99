package com.clarkparsia.common.iterations;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>Static utility methods for creating and working with {@link Iteration Iterations}.</p>
 */
public final class Iterations {

	/**
	 * Only static methods; no instances.
	 */
	private Iterations() {
	}

	/**
	 * Return an iteration with no elements
	 *
	 * @return the empty iteration
	 */
	public static <T, E extends Exception> Iteration<T, E> emptyIteration() {
		return toIteration(Collections.<T>emptyIterator());
	}

	/**
	 * Return an iteration over the single given element
	 *
	 * @param theElement the element
	 * @return the iteration
	 */
	public static <T, E extends Exception> Iteration<T, E> singletonIteration(final T theElement) {
		return toIteration(Collections.singleton(theElement).iterator());
	}

	/**
	 * Return an iteration over the elements of the iterator. Closing it does nothing.
	 *
	 * @param theIterator the iterator
	 * @return the iterator as an iteration
	 */
	public static <T, E extends Exception> Iteration<T, E> toIteration(final Iterator<? extends T> theIterator) {
		return new Iteration<T, E>() {
			@Override
			public boolean hasNext() {
				return theIterator.hasNext();
			}

			@Override
			public T next() {
				return theIterator.next();
			}

			@Override
			public void close() {
				// nothing to release
			}
		};
	}

	/**
	 * Return an iterator over the elements of the iteration. An exception of the iteration is rethrown unchecked.
	 * The iteration is not closed by the iterator.
	 *
	 * @param theIteration the iteration
	 * @return the iteration as an iterator
	 */
	public static <T, E extends Exception> Iterator<T> toIterator(final Iteration<T, E> theIteration) {
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				try {
					return theIteration.hasNext();
				}
				catch (Exception e) {
					throw Throwables.propagate(e);
				}
			}

			@Override
			public T next() {
				try {
					return theIteration.next();
				}
				catch (Exception e) {
					throw Throwables.propagate(e);
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Return an iteration over the elements of each of the iterations, one after the other. Closing it closes all
	 * of them.
	 *
	 * @param theIterations the iterations
	 * @return the concatenation
	 */
	public static <T, E extends Exception> Iteration<T, E> concat(final Iterable<? extends Iteration<? extends T, ? extends E>> theIterations) {
		return new MultiIteration<T, E>(theIterations);
	}

	/**
	 * Return an iteration over all the elements of all the iterations; the same as {@link #concat}.
	 *
	 * @param theIterations the iterations
	 * @return the concatenation
	 */
	public static <T, E extends Exception> Iteration<T, E> all(final Iterable<? extends Iteration<? extends T, ? extends E>> theIterations) {
		return concat(theIterations);
	}

	/**
	 * Return a lazy view of the iteration with the function applied to each element. Closing it closes the
	 * iteration.
	 *
	 * @param theIteration the iteration
	 * @param theFunction the function
	 * @return the transformed iteration
	 */
	public static <T, O, E extends Exception> Iteration<O, E> transform(final Iteration<? extends T, E> theIteration,
	                                                                    final Function<? super T, ? extends O> theFunction) {
		return new Iteration<O, E>() {
			@Override
			public boolean hasNext() throws E {
				return theIteration.hasNext();
			}

			@Override
			public O next() throws E {
				return theFunction.apply(theIteration.next());
			}

			@Override
			public void close() throws E {
				theIteration.close();
			}
		};
	}

	/**
	 * Return a view of the iteration which returns each distinct element only once. The elements seen are kept in
	 * memory. Closing it closes the iteration.
	 *
	 * @param theIteration the iteration
	 * @return the iteration without duplicates
	 */
	public static <T, E extends Exception> Iteration<T, E> unique(final Iteration<T, E> theIteration) {
		return new AbstractIteration<T, E>() {
			private final Set<T> mSeen = Sets.newHashSet();

			@Override
			protected T computeNext() throws E {
				while (theIteration.hasNext()) {
					T aNext = theIteration.next();

					if (mSeen.add(aNext)) {
						return aNext;
					}
				}

				return endOfData();
			}

			@Override
			public void close() throws E {
				super.close();
				mSeen.clear();
				theIteration.close();
			}
		};
	}

	/**
	 * Copy the remaining elements of the iteration into a list. The iteration is closed afterwards.
	 *
	 * @param theIteration the iteration
	 * @return the elements
	 * @throws E if there is an error while iterating
	 */
	public static <T, E extends Exception> List<T> list(final Iteration<T, E> theIteration) throws E {
		try {
			List<T> aList = Lists.newArrayList();

			while (theIteration.hasNext()) {
				aList.add(theIteration.next());
			}

			return aList;
		}
		finally {
			theIteration.close();
		}
	}

	/**
	 * Close the iteration, ignoring any error. A null iteration is ignored.
	 *
	 * @param theIteration the iteration to close
	 */
	public static void closeQuietly(final Iteration<?, ?> theIteration) {
		if (theIteration == null) {
			return;
		}

		try {
			theIteration.close();
		}
		catch (Exception e) {
			// quietly: the caller is already done with the iteration
		}
	}
}
