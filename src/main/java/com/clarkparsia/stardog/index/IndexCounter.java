package com.clarkparsia.stardog.index;

/**
 * <p>Counts quads into the entries of binary, unary and context indexes. The pair of a binary entry and the value of a
 * unary entry are taken from each quad with the {@link PairSelector} of the counter's order; a binary entry counts the
 * quads with the same pair and context, a unary entry those with the same value and context, and a context entry those
 * with the same context.</p>
 *
 * <p>Quads must arrive sorted so that quads with the same key come one after the other, in the order of the target
 * index, e.g. SPO sorted quads for the SP, S and C counts. An entry is passed to its listener when the key changes and
 * on {@link #finish()}; a level whose listener is null is not counted.</p>
 *
 * @param <T> the kind of entry the caller collects from the listeners
 */
public final class IndexCounter<T> {

	private final PairSelector mSelector;

	/**
	 * 1 for a counter of additions, -1 for a counter of removals.
	 */
	private final long mSign;

	private final AddListener<Quad> mBinaryListener;
	private final AddListener<Triple> mUnaryListener;
	private final AddListener<ContextCount> mContextListener;

	private boolean mBinaryPending = false;
	private long mBinaryFirst, mBinarySecond, mBinaryContext, mBinaryCount;

	private boolean mUnaryPending = false;
	private long mUnaryValue, mUnaryContext, mUnaryCount;

	private boolean mContextPending = false;
	private long mContext, mContextCount;

	private IndexCounter(final IndexOrder theOrder, final long theSign, final AddListener<Quad> theBinaryListener,
	                     final AddListener<Triple> theUnaryListener, final AddListener<ContextCount> theContextListener) {
		mSelector = PairSelector.getSelector(theOrder);
		mSign = theSign;
		mBinaryListener = theBinaryListener;
		mUnaryListener = theUnaryListener;
		mContextListener = theContextListener;
	}

	/**
	 * Creates a counter whose entries hold the number of quads counted.
	 *
	 * @param theOrder a binary, unary or context order that selects the pair and the value taken from each quad
	 * @param theBinaryListener receives the binary entries, or null
	 * @param theUnaryListener receives the unary entries, or null
	 * @param theContextListener receives the context entries, or null
	 * @return the counter
	 */
	public static <T> IndexCounter<T> createCounter(final IndexOrder theOrder, final AddListener<Quad> theBinaryListener,
	                                                final AddListener<Triple> theUnaryListener,
	                                                final AddListener<ContextCount> theContextListener) {
		return new IndexCounter<T>(theOrder, 1L, theBinaryListener, theUnaryListener, theContextListener);
	}

	/**
	 * Creates a counter like {@link #createCounter}, but whose entries hold the negated number of quads counted, to be
	 * merged into existing counts for removed quads.
	 */
	public static <T> IndexCounter<T> createNegativeCounter(final IndexOrder theOrder, final AddListener<Quad> theBinaryListener,
	                                                        final AddListener<Triple> theUnaryListener,
	                                                        final AddListener<ContextCount> theContextListener) {
		return new IndexCounter<T>(theOrder, -1L, theBinaryListener, theUnaryListener, theContextListener);
	}

	/**
	 * Counts the quad.
	 *
	 * @param theQuad the quad
	 */
	public void count(final Quad theQuad) {
		final long aFirst = mSelector.first(theQuad);
		final long aContext = theQuad.getContext();

		if (mBinaryListener != null) {
			final long aSecond = mSelector.second(theQuad);

			if (mBinaryPending && mBinaryFirst == aFirst && mBinarySecond == aSecond && mBinaryContext == aContext) {
				mBinaryCount++;
			}
			else {
				finishBinary();
				mBinaryPending = true;
				mBinaryFirst = aFirst;
				mBinarySecond = aSecond;
				mBinaryContext = aContext;
				mBinaryCount = 1;
			}
		}

		if (mUnaryListener != null) {
			if (mUnaryPending && mUnaryValue == aFirst && mUnaryContext == aContext) {
				mUnaryCount++;
			}
			else {
				finishUnary();
				mUnaryPending = true;
				mUnaryValue = aFirst;
				mUnaryContext = aContext;
				mUnaryCount = 1;
			}
		}

		if (mContextListener != null) {
			if (mContextPending && mContext == aContext) {
				mContextCount++;
			}
			else {
				finishContext();
				mContextPending = true;
				mContext = aContext;
				mContextCount = 1;
			}
		}
	}

	/**
	 * Passes the entries still being counted to the listeners. Calling it again without counting more quads passes
	 * nothing.
	 */
	public void finish() {
		finishBinary();
		finishUnary();
		finishContext();
	}

	private void finishBinary() {
		if (mBinaryPending) {
			mBinaryPending = false;
			mBinaryListener.added(IndexUtils.quad(mBinaryFirst, mBinarySecond, mSign * mBinaryCount, mBinaryContext));
		}
	}

	private void finishUnary() {
		if (mUnaryPending) {
			mUnaryPending = false;
			mUnaryListener.added(IndexUtils.triple(mUnaryValue, mSign * mUnaryCount, mUnaryContext));
		}
	}

	private void finishContext() {
		if (mContextPending) {
			mContextPending = false;
			mContextListener.added(IndexUtils.contextCount(mSign * mContextCount, mContext));
		}
	}
}
