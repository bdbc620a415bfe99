package com.clarkparsia.common.iterations;

import java.util.Iterator;

/**
 * <p>An {@link Iteration} over the elements of several iterations, one after the other. Closing it closes all of
 * them.</p>
 *
 * @param <T> the type of the elements
 * @param <E> the type of exception thrown while iterating
 */
public class MultiIteration<T, E extends Exception> extends AbstractIteration<T, E> {

	private final Iterable<? extends Iteration<? extends T, ? extends E>> mIterations;

	private final Iterator<? extends Iteration<? extends T, ? extends E>> mRemaining;

	private Iteration<? extends T, ? extends E> mCurrent;

	public MultiIteration(final Iterable<? extends Iteration<? extends T, ? extends E>> theIterations) {
		mIterations = theIterations;
		mRemaining = theIterations.iterator();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected T computeNext() throws E {
		while (mCurrent == null || !mCurrent.hasNext()) {
			if (!mRemaining.hasNext()) {
				return endOfData();
			}

			mCurrent = mRemaining.next();
		}

		return mCurrent.next();
	}

	/**
	 * Closes every iteration; the first failure is thrown after all of them have been closed.
	 */
	@Override
	public void close() throws E {
		super.close();

		Exception aError = null;

		for (Iteration<? extends T, ? extends E> aIter : mIterations) {
			try {
				aIter.close();
			}
			catch (Exception e) {
				if (aError == null) {
					aError = e;
				}
			}
		}

		if (aError != null) {
			rethrow(aError);
		}
	}

	/**
	 * The iterations only throw E or unchecked exceptions, so anything checked here is an E.
	 */
	@SuppressWarnings("unchecked")
	private void rethrow(final Exception theException) throws E {
		if (theException instanceof RuntimeException) {
			throw (RuntimeException) theException;
		}

		throw (E) theException;
	}
}
