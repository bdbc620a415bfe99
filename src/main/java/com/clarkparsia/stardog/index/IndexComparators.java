package com.clarkparsia.stardog.index;

import com.google.common.primitives.Longs;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

/**
 * <p>The comparators that sort the entries of each kind of index.</p>
 *
 * <p>Tertiary entries are quads with S, P and O in X, Y and Z, compared in the fields of their order. Binary
 * entries keep a pair in X and Y and a count in Z; SP, PO and OS (with or without the context) compare X then Y,
 * and the flipped PS, OP and SO compare Y then X. Unary entries keep the value in X and a count in Y. Counts are never
 * compared, so an entry is found with a key that has any count.</p>
 */
public final class IndexComparators {

	/**
	 * Positions of the values compared by {@link FieldComparator}.
	 */
	private static final int X = 0, Y = 1, Z = 2, C = 3;

	private IndexComparators() {
		/* no creating */
	}

	/**
	 * Comparators of {@link Quad}s.
	 */
	public static final class Quads {

		/**
		 * Compares X, Y, Z and then the context.
		 */
		public static final Comparator<Quad> DEFAULT = new QuadComparator(X, Y, Z, C);

		private static final Map<IndexOrder, Comparator<Quad>> COMPARATORS = new EnumMap<IndexOrder, Comparator<Quad>>(IndexOrder.class);

		static {
			for (IndexOrder aOrder : IndexOrder.values()) {
				if (aOrder.isTertiary()) {
					int[] aPositions = new int[4];
					int i = 0;
					for (IndexOrder.Field aField : aOrder.getFields()) {
						aPositions[i++] = position(aField);
					}
					COMPARATORS.put(aOrder, new QuadComparator(aPositions));
				}
			}

			COMPARATORS.put(IndexOrder.SP, new QuadComparator(C, X, Y));
			COMPARATORS.put(IndexOrder.PO, new QuadComparator(C, X, Y));
			COMPARATORS.put(IndexOrder.OS, new QuadComparator(C, X, Y));
			COMPARATORS.put(IndexOrder.PS, new QuadComparator(C, Y, X));
			COMPARATORS.put(IndexOrder.OP, new QuadComparator(C, Y, X));
			COMPARATORS.put(IndexOrder.SO, new QuadComparator(C, Y, X));
			COMPARATORS.put(IndexOrder.SPC, new QuadComparator(X, Y, C));
			COMPARATORS.put(IndexOrder.POC, new QuadComparator(X, Y, C));
			COMPARATORS.put(IndexOrder.OSC, new QuadComparator(X, Y, C));
			COMPARATORS.put(IndexOrder.PSC, new QuadComparator(Y, X, C));
			COMPARATORS.put(IndexOrder.OPC, new QuadComparator(Y, X, C));
			COMPARATORS.put(IndexOrder.SOC, new QuadComparator(Y, X, C));
		}

		private Quads() {
		}

		/**
		 * Returns the comparator of the entries of a tertiary or binary index of the given order.
		 *
		 * @param theOrder the order
		 * @return the comparator
		 * @throws IllegalArgumentException for a unary or the context order
		 */
		public static Comparator<Quad> get(final IndexOrder theOrder) {
			Comparator<Quad> aComparator = COMPARATORS.get(theOrder);

			if (aComparator == null) {
				throw new IllegalArgumentException("No quad comparator for order: " + theOrder);
			}

			return aComparator;
		}
	}

	/**
	 * Comparators of {@link Triple}s.
	 */
	public static final class Triples {

		/**
		 * Compares X, Y and then the context.
		 */
		public static final Comparator<Triple> DEFAULT = new TripleComparator(X, Y, C);

		private static final Comparator<Triple> CONTEXT_FIRST = new TripleComparator(C, X);

		private static final Comparator<Triple> CONTEXT_LAST = new TripleComparator(X, C);

		private Triples() {
		}

		/**
		 * Returns the comparator of the entries of a unary index of the given order.
		 *
		 * @param theOrder the order
		 * @return the comparator
		 * @throws IllegalArgumentException for an order that is not unary
		 */
		public static Comparator<Triple> get(final IndexOrder theOrder) {
			if (!theOrder.isUnary()) {
				throw new IllegalArgumentException("No triple comparator for order: " + theOrder);
			}

			return theOrder.isContextFirst() ? CONTEXT_FIRST : CONTEXT_LAST;
		}
	}

	/**
	 * Comparator of {@link ContextCount}s.
	 */
	public static final class Contexts {

		private static final Comparator<ContextCount> COMPARATOR = new Comparator<ContextCount>() {
			@Override
			public int compare(final ContextCount theFirst, final ContextCount theSecond) {
				return Longs.compare(theFirst.getContext(), theSecond.getContext());
			}
		};

		private Contexts() {
		}

		/**
		 * Returns the comparator of the entries of the context index, which compares the contexts only.
		 *
		 * @return the comparator
		 */
		public static Comparator<ContextCount> get() {
			return COMPARATOR;
		}
	}

	private static int position(final IndexOrder.Field theField) {
		switch (theField) {
			case S:
				return X;
			case P:
				return Y;
			case O:
				return Z;
			default:
				return C;
		}
	}

	/**
	 * Compares the values at the given positions, one after the other, as signed longs.
	 */
	private static abstract class FieldComparator<T> implements Comparator<T> {
		private final int[] mPositions;

		FieldComparator(final int... thePositions) {
			mPositions = thePositions;
		}

		protected abstract long value(T theItem, int thePosition);

		@Override
		public int compare(final T theFirst, final T theSecond) {
			for (int aPosition : mPositions) {
				int aResult = Longs.compare(value(theFirst, aPosition), value(theSecond, aPosition));
				if (aResult != 0) {
					return aResult;
				}
			}

			return 0;
		}
	}

	private static final class QuadComparator extends FieldComparator<Quad> {
		QuadComparator(final int... thePositions) {
			super(thePositions);
		}

		@Override
		protected long value(final Quad theQuad, final int thePosition) {
			switch (thePosition) {
				case X:
					return theQuad.getX();
				case Y:
					return theQuad.getY();
				case Z:
					return theQuad.getZ();
				default:
					return theQuad.getContext();
			}
		}
	}

	private static final class TripleComparator extends FieldComparator<Triple> {
		TripleComparator(final int... thePositions) {
			super(thePositions);
		}

		@Override
		protected long value(final Triple theTriple, final int thePosition) {
			switch (thePosition) {
				case X:
					return theTriple.getX();
				case Y:
					return theTriple.getY();
				default:
					return theTriple.getContext();
			}
		}
	}
}
