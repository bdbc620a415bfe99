package com.clarkparsia.openrdf.util;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

import info.aduna.iteration.CloseableIteration;

/**
 * <p>Utility methods for Sesame's {@link CloseableIteration CloseableIterations}, such as query results.</p>
 */
public final class AdunaIterations {

	/**
	 * Only static methods; no instances.
	 */
	private AdunaIterations() {
	}

	/**
	 * Close the iteration, ignoring any error. A null iteration is ignored.
	 *
	 * @param theIteration the iteration
	 */
	public static void closeQuietly(final CloseableIteration<?, ?> theIteration) {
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

	/**
	 * Pass each remaining element of the iteration to the predicate, until it returns false or there are no more.
	 * The iteration is not closed.
	 *
	 * @param theIteration the iteration
	 * @param theFunction the predicate, called for its side effects; false stops the loop
	 * @throws E if there is an error while iterating
	 */
	public static <T, E extends Exception> void each(final CloseableIteration<T, E> theIteration, final Predicate<? super T> theFunction) throws E {
		while (theIteration.hasNext()) {
			if (!theFunction.apply(theIteration.next())) {
				return;
			}
		}
	}

	/**
	 * Return the remaining elements of the iteration as an Iterable which can be iterated only once. An error of the
	 * iteration is rethrown unchecked. The iteration is not closed.
	 *
	 * @param theIteration the iteration
	 * @return the elements
	 */
	public static <T, E extends Exception> Iterable<T> iterable(final CloseableIteration<T, E> theIteration) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return new AbstractIterator<T>() {
					@Override
					protected T computeNext() {
						try {
							return theIteration.hasNext() ? theIteration.next() : endOfData();
						}
						catch (Exception e) {
							throw Throwables.propagate(e);
						}
					}
				};
			}
		};
	}
}
