/*
 * Counts quads added to and then removed from an index into in-memory sorted arrays, one for each
 * order given (binary, unary, context), and returns them as IndexCounts. Additions go through a
 * counter whose listeners append each count to the arrays. The first removal, or finish(), closes
 * that counter and swaps in a negative counter whose listeners apply counts to the arrays with the
 * add functions. All additions must therefore be reported before any removal, as countAll does.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.memory.MemIndexUtils;
import com.clarkparsia.stardog.index.memory.SortedArray;
import com.clarkparsia.stardog.util.BinaryFunction;

public class UpdatingIndexCounter implements IndexListener<Quad> {

	private final IndexOrder order;
	private SortedArray<Quad> quadArray;
	private SortedArray<Triple> tripleArray;
	private SortedArray<ContextCount> contextArray;
	private IndexCounter addCounter;
	private IndexCounter removeCounter;

	/**
	 * A null array gives a null listener, so the counter skips that level; otherwise each count is
	 * appended at the array's end.
	 */
	private static <T> AddListener<T> appendListener(final SortedArray<T> array) {
		if (array == null) {
			return null;
		}

		return new AddListener<T>() {
			/**
			 * {@inheritDoc}
			 */
			@Override
            public void added(T added) {
				array.insertAt(array.sizeAsInt(), added);
			}
		};
	}

	private static <T> AddListener<T> applyListener(final SortedArray<T> array, final BinaryFunction<T, T, T> function) {
		if (array == null) {
			return null;
		}

		return new AddListener<T>() {
			/**
			 * {@inheritDoc}
			 */
			@Override
            public void added(T added) {
				array.apply(added, function);
			}
		};
	}

	public UpdatingIndexCounter(final IndexOrder binaryOrder, final IndexOrder unaryOrder, final IndexOrder contextOrder) {
		assert binaryOrder != null || unaryOrder != null || contextOrder != null : "No order specified";
		assert binaryOrder == null || binaryOrder.isBinary() : "not a binary index order";
		assert unaryOrder == null || unaryOrder.isUnary() : "not a unary index order";
		assert unaryOrder == null || binaryOrder == null || PairSelector.getSelector(binaryOrder) == PairSelector.getSelector(unaryOrder) : "conflicting binary and unary order";

		// The first non-null order drives both counters; the asserts require binary and unary
		// orders to share a pair selector.
		order = (binaryOrder != null) ? binaryOrder : (unaryOrder != null) ? unaryOrder : contextOrder;

		if (binaryOrder != null) {
			this.quadArray = MemIndexUtils.createQuadArray(binaryOrder);
		}

		if (unaryOrder != null) {
			this.tripleArray = MemIndexUtils.createTripleArray(unaryOrder);
		}

		if (contextOrder != null) {
			this.contextArray = MemIndexUtils.createContextCountArray();
		}

		addCounter = IndexCounter.createCounter(order, appendListener(quadArray), appendListener(tripleArray), appendListener(contextArray));
	}

	@Override
	public void added(Quad added) {
		addCounter.count(added);
	}

	@Override
	public void removed(Quad removed) {
		// The first removal ends the addition phase; addCounter is null afterwards, so added must
		// not be called again.
		if (addCounter != null) {
			switchToRemoval();
		}

		removeCounter.count(removed);
	}

	public IndexCounts finish() {
		// Switching here ensures removeCounter exists and can be finished even when no removals
		// arrived.
		if (addCounter != null) {
			switchToRemoval();
		}

		removeCounter.finish();

		return new IndexCountsImpl(quadArray, tripleArray, contextArray);
	}

	private void switchToRemoval() {
		// The addition counter is finished before the negative one is created, so all addition
		// counts reach the arrays before removal counts are applied to them.
		addCounter.finish();
		addCounter = null;
		removeCounter = IndexCounter.createNegativeCounter(order, applyListener(quadArray, IndexUtils.BINARY_ADD_FUNCTION),
		                                                          applyListener(tripleArray, IndexUtils.UNARY_ADD_FUNCTION),
		                                                          applyListener(contextArray, IndexUtils.CONTEXT_ADD_FUNCTION));
	}
	
	public IndexCounts countAll(Iterable<Quad> additions, Iterable<Quad> removals) {
		for (Quad add : additions) {
			added(add);
		}

		for (Quad remove : removals) {
			removed(remove);
		}

		return finish();
	}

}
