package com.clarkparsia.stardog.jena;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.StardogException;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.iterator.NiceIterator;

/**
 * <p>Jena iterator for a iteration from some operation that fetches data from the server</p>
 *
 * @see com.clarkparsia.common.iterations.Iteration
 */
class IterationIterator<T> extends NiceIterator<T> {
	/**
	 * Every StardogException from this iteration is rethrown as an unchecked JenaException.
	 */
	private Iteration<T, StardogException> iteration;

	IterationIterator(Iteration<T, StardogException> theIteration) {
		iteration = theIteration;
	}

	/**
	 * Close and release any resources held by this NiceIterator.
	 */
	@Override
	public void close() {
		// The base close runs first, so it happens even if closing the iteration throws.
		super.close();

		try {
			iteration.close();
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	/** Answer true iff a call to next() will return another object. */
	@Override
	public boolean hasNext() {
		try {
			return iteration.hasNext();
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	/** Answer the next object returned by this Iterator. */
	@Override
	public T next() {
		try {
			return iteration.next();
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	@Override
	public void remove() {
		// Read-only: removal always throws.
		throw new UnsupportedOperationException("Iterations are unmodifiable");
	}

	@Override
	public T removeNext() {
		throw new UnsupportedOperationException("Iterations are unmodifiable");
	}
}
