package com.clarkparsia.pellet.api.term.function;

/**
 * <p>A function or operator of filters and binds, named by its IRI or operator symbol.</p>
 */
public final class Function {

	private final String mName;

	public Function(final String theName) {
		mName = theName;
	}

	public String getName() {
		return mName;
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Function && mName.equals(((Function) theObj).mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}

	@Override
	public String toString() {
		return mName;
	}
}
