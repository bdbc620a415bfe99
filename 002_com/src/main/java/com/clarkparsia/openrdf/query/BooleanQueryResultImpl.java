package com.clarkparsia.openrdf.query;

import java.util.NoSuchElementException;

import org.openrdf.query.QueryEvaluationException;

/**
 * <p>A {@link BooleanQueryResult} for an answer which is already known.</p>
 */
public class BooleanQueryResultImpl implements BooleanQueryResult {

	private final boolean mResult;

	private boolean mConsumed = false;

	public BooleanQueryResultImpl(final boolean theResult) {
		mResult = theResult;
	}

	/**
	 * True until the answer has been returned by {@link #next}
	 */
	@Override
	public boolean hasNext() throws QueryEvaluationException {
		return !mConsumed;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Boolean next() throws QueryEvaluationException {
		if (mConsumed) {
			throw new NoSuchElementException();
		}

		mConsumed = true;

		return mResult;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void remove() throws QueryEvaluationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Nothing to release
	 */
	@Override
	public void close() throws QueryEvaluationException {
		mConsumed = true;
	}
}
