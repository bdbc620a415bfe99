package com.clarkparsia.owl.api.model;

import com.clarkparsia.owl.api.model.expression.AtomicClass;

/**
 * <p>Creates the objects of the model.</p>
 */
public final class ModelFactory {

	private ModelFactory() {
	}

	public static AtomicClass createAtomicClass(final String theName) {
		return new AtomicClass(theName);
	}
}
