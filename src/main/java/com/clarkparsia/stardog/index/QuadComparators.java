package com.clarkparsia.stardog.index;

import com.google.common.primitives.Longs;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

/**
 * <p>Comparators of plain quads, with S, P and O in X, Y and Z, for any {@link IndexOrder}. The fields of the order
 * are compared first and the remaining fields after them, so quads with the same key of a binary, unary or context
 * order come out next to each other, in the order of that key.</p>
 */
final class QuadComparators {

	private static final Map<IndexOrder, Comparator<Quad>> COMPARATORS = new EnumMap<IndexOrder, Comparator<Quad>>(IndexOrder.class);

	static {
		for (IndexOrder aOrder : IndexOrder.values()) {
			COMPARATORS.put(aOrder, new FieldsComparator(aOrder.getFields()));
		}
	}

	private QuadComparators() {
		/* no creating */
	}

	/**
	 * Returns the comparator that sorts plain quads by the fields of the given order.
	 *
	 * @param theOrder the order
	 * @return the comparator
	 */
	static Comparator<Quad> forOrder(final IndexOrder theOrder) {
		return COMPARATORS.get(theOrder);
	}

	private static final class FieldsComparator implements Comparator<Quad> {
		private final IndexOrder.Field[] mFields;

		private FieldsComparator(final IndexOrder.Field[] theFields) {
			// the fields of the order, then the others in S, P, O, C order
			mFields = new IndexOrder.Field[IndexOrder.Field.values().length];

			int i = 0;
			for (IndexOrder.Field aField : theFields) {
				mFields[i++] = aField;
			}

			for (IndexOrder.Field aField : IndexOrder.Field.values()) {
				boolean aListed = false;
				for (IndexOrder.Field aOrderField : theFields) {
					aListed |= aOrderField == aField;
				}

				if (!aListed) {
					mFields[i++] = aField;
				}
			}
		}

		@Override
		public int compare(final Quad theFirst, final Quad theSecond) {
			for (IndexOrder.Field aField : mFields) {
				int aResult = Longs.compare(value(theFirst, aField), value(theSecond, aField));
				if (aResult != 0) {
					return aResult;
				}
			}

			return 0;
		}

		private static long value(final Quad theQuad, final IndexOrder.Field theField) {
			switch (theField) {
				case S:
					return theQuad.getX();
				case P:
					return theQuad.getY();
				case O:
					return theQuad.getZ();
				default:
					return theQuad.getContext();
			}
		}
	}
}
