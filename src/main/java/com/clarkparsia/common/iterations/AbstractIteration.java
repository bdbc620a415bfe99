package com.clarkparsia.common.iterations;

import java.util.NoSuchElementException;

/**
 * <p>Base class for an {@link Iteration}; subclasses compute each element in {@link #computeNext} and signal the end
 * with {@link #endOfData}.</p>
 *
 * @param <T> the type of the elements
 * @param <E> the type of exception thrown while iterating
 */
public abstract class AbstractIteration<T, E extends Exception> implements PeekingIteration<T, E> {

	/**
	 * NOT_READY: nothing computed yet, READY: mNext holds the next element, DONE: no more elements
	 */
	private enum State {
		NOT_READY, READY, DONE
	}

	private State mState = State.NOT_READY;

	private T mNext;

	/**
	 * Compute the next element, or return the result of {@link #endOfData} when there are no more.
	 *
	 * @return the next element
	 * @throws E if there is an error computing the element
	 */
	protected abstract T computeNext() throws E;

	/**
	 * Mark this iteration as exhausted. The returned null is only meant to be returned from {@link #computeNext}.
	 *
	 * @return null
	 */
	protected final T endOfData() {
		mState = State.DONE;
		return null;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean hasNext() throws E {
		if (mState == State.NOT_READY) {
			// computeNext may end the iteration through endOfData; a failure leaves it NOT_READY
			T aNext = computeNext();

			if (mState != State.DONE) {
				mState = State.READY;
				mNext = aNext;
			}
		}

		return mState == State.READY;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public T next() throws E {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		mState = State.NOT_READY;

		T aNext = mNext;
		mNext = null;

		return aNext;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public T peek() throws E {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		return mNext;
	}

	/**
	 * Marks this iteration as exhausted. Subclasses holding resources release them and call this.
	 */
	@Override
	public void close() throws E {
		mState = State.DONE;
		mNext = null;
	}
}
