package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.QuadImpl;

/**
 * <p>
 *   This class contains utility methods for creating quad representation transformers.
 * </p>
 */
public class QuadTransformers {

	/**
	 * A {@link QuadTransformer} that takes a {@link Quad} in
	 * {@link com.clarkparsia.stardog.index.IndexOrder#SPO SPO} order and mutates its coefficients
	 * according to this order. Basically, it is the identity operator.
	 */
	private static final QuadTransformer spoTransformer = new QuadTransformer() {

		@Override
		public long getX(final Quad quad) {
			return quad.getX();
		}

		@Override
		public long getY(final Quad quad) {
			return quad.getY();
		}

		@Override
		public long getZ(final Quad quad) {
			return quad.getZ();
		}

		// create must undo the getters: create(getX(q), getY(q), getZ(q)) rebuilds the components
		// of q. If it does not, decoded quads come back permuted.
		@Override
		public Quad create(final long x, final long y, final long z, final long context) {
			return new QuadImpl(x, y, z, context);
		}

		@Override
		public Quad create(final long x, final long y, final long z) {
			return new QuadImpl(x, y, z);
		}

		@Override
		public String toString() {
			return "SPO";
		}
	};

	/**
	 * A {@link QuadTransformer} that takes a {@link Quad} in
	 * {@link com.clarkparsia.stardog.index.IndexOrder#SOP SOP} order and mutates its coefficients
	 * according to this order.
	 */
	private static final QuadTransformer sopTransformer = new QuadTransformer() {

		@Override
		public long getX(final Quad quad) {
			return quad.getX();
		}

		@Override
		public long getY(final Quad quad) {
			return quad.getZ();
		}

		@Override
		public long getZ(final Quad quad) {
			return quad.getY();
		}

		@Override
		public Quad create(final long x, final long y, final long z, final long context) {
			// Swapping Y and Z is its own inverse, so create swaps the same pair as the getters.
			return new QuadImpl(x, z, y, context);
		}

		@Override
		public Quad create(final long x, final long y, final long z) {
			return new QuadImpl(x, z, y);
		}

		@Override
		public String toString() {
			return "SOP";
		}
	};

	/**
	 * A {@link QuadTransformer} that takes a {@link Quad} in
	 * {@link com.clarkparsia.stardog.index.IndexOrder#POS POS} order and mutates its coefficients
	 * according to this order.
	 */
	private static final QuadTransformer posTransformer = new QuadTransformer() {

		@Override
		public long getX(final Quad quad) {
			return quad.getY();
		}

		@Override
		public long getY(final Quad quad) {
			return quad.getZ();
		}

		@Override
		public long getZ(final Quad quad) {
			return quad.getX();
		}

		@Override
		public Quad create(final long x, final long y, final long z, final long context) {
			// Inverse of the getters: quad (1, 2, 3) reads as X=2, Y=3, Z=1, and create(2, 3, 1)
			// gives back QuadImpl(1, 2, 3).
			return new QuadImpl(z, x, y, context);
		}

		@Override
		public Quad create(final long x, final long y, final long z) {
			return new QuadImpl(z, x, y);
		}

		@Override
		public String toString() {
			return "POS";
		}
	};

	/**
	 * A {@link QuadTransformer} that takes a {@link Quad} in
	 * {@link com.clarkparsia.stardog.index.IndexOrder#PSO PSO} order and mutates its coefficients
	 * according to this order.
	 */
	private static final QuadTransformer psoTransformer = new QuadTransformer() {

		@Override
		public long getX(final Quad quad) {
			return quad.getY();
		}

		@Override
		public long getY(final Quad quad) {
			return quad.getX();
		}

		@Override
		public long getZ(final Quad quad) {
			return quad.getZ();
		}

		@Override
		public Quad create(final long x, final long y, final long z, final long context) {
			// Swapping X and Y is its own inverse, so create swaps the same pair as the getters.
			return new QuadImpl(y, x, z, context);
		}

		@Override
		public Quad create(final long x, final long y, final long z) {
			return new QuadImpl(y, x, z);
		}

		@Override
		public String toString() {
			return "PSO";
		}
	};

	/**
	 * A {@link QuadTransformer} that takes a {@link Quad} in
	 * {@link com.clarkparsia.stardog.index.IndexOrder#OPS OPS} order and mutates its coefficients
	 * according to this order.
	 */
	private static final QuadTransformer opsTransformer = new QuadTransformer() {

		@Override
		public long getX(final Quad quad) {
			return quad.getZ();
		}

		@Override
		public long getY(final Quad quad) {
			return quad.getY();
		}

		@Override
		public long getZ(final Quad quad) {
			return quad.getX();
		}

		@Override
		public Quad create(final long x, final long y, final long z, final long context) {
			// Swapping X and Z is its own inverse, so create swaps the same pair as the getters.
			return new QuadImpl(z, y, x, context);
		}

		@Override
		public Quad create(final long x, final long y, final long z) {
			return new QuadImpl(z, y, x);
		}

		@Override
		public String toString() {
			return "OPS";
		}
	};

	/**
	 * A {@link QuadTransformer} that takes a {@link Quad} in
	 * {@link com.clarkparsia.stardog.index.IndexOrder#OSP OSP} order and mutates its coefficients
	 * according to this order.
	 */
	private static final QuadTransformer ospTransformer = new QuadTransformer() {

		@Override
		public long getX(final Quad quad) {
			return quad.getZ();
		}

		@Override
		public long getY(final Quad quad) {
			return quad.getX();
		}

		@Override
		public long getZ(final Quad quad) {
			return quad.getY();
		}

		@Override
		public Quad create(final long x, final long y, final long z, final long context) {
			// Inverse of the getters: quad (1, 2, 3) reads as X=3, Y=1, Z=2, and create(3, 1, 2)
			// gives back QuadImpl(1, 2, 3).
			return new QuadImpl(y, z, x, context);
		}

		@Override
		public Quad create(final long x, final long y, final long z) {
			return new QuadImpl(y, z, x);
		}

		@Override
		public String toString() {
			return "OSP";
		}
	};

	/**
	 * Returns the transformer for the provided index order.
	 * 
	 * @param order the index order
	 * @return the transformer for the provided index order
	 */
	public static QuadTransformer getTransformer(final IndexOrder order) {

		// A null order throws NullPointerException before any case. Each context variant maps to
		// the same transformer as its base order, because the context is carried through and never
		// permuted.
		switch (order) {
			case SPO:
			case	SPOC:
				return spoTransformer;
			case SOP:
			case	SOPC:
				return sopTransformer;
			case POS:
			case	POSC:
				return posTransformer;
			case PSO:
			case	PSOC:
				return psoTransformer;
			case OPS:
			case	OPSC:
				return opsTransformer;
			case OSP:
			case	OSPC:
				return ospTransformer;
			// Two-letter orders reuse either the SPO identity or the PSO swap of the first two
			// components; none of them has a transformer of its own.
			case SP:
			case	SPC:
			case PO:
			case	POC:
			case OS:
			case	OSC:
				return spoTransformer;
			case PS:
			case	PSC:
			case OP:
			case	OPC:
			case SO:
			case	SOC:
				return psoTransformer;
			default:
				// Any order not listed here fails at this point instead of falling back to a
				// default transformer.
				throw new RuntimeException("Unexpected IndexOrder: " + order);
		}
	}

	/**
	 * Utility class, should not be instantiated.
	 */
	private QuadTransformers() {
		/* It should not be instantiated */}

}
