package com.clarkparsia.owl.kb;

import com.clarkparsia.common.base.Options;

/**
 * <p>Creates {@link TBox}es.</p>
 */
public final class TBoxFactory {

	private static final TBoxFactory INSTANCE = new TBoxFactory();

	private TBoxFactory() {
	}

	public static TBoxFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @param theOptions the options the TBox was read with; a TBox itself has none of its own
	 * @return a new empty TBox
	 */
	public TBox createTBox(final Options theOptions) {
		return new TBox();
	}
}
