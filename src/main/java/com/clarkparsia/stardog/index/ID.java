package com.clarkparsia.stardog.index;

/**
 * <p>Helpers for the ids used in indexes.</p>
 */
public final class ID {

	private ID() {
		/* no creating */
	}

	/**
	 * Returns true if the context id stands for a set of contexts rather than one: 0 ({@link Quad#ANY}) for every
	 * named context, -2 ({@link Quad#ANY_OR_NONE}) for every context including the default one.
	 *
	 * @param theContext the context id
	 * @return true for a wildcard context
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWildcard(final long theContext) {
		return theContext == Quad.ANY || theContext == Quad.ANY_OR_NONE;
	}
}
