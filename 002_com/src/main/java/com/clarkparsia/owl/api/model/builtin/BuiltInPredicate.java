package com.clarkparsia.owl.api.model.builtin;

/**
 * <p>The predicate of a built-in atom.</p>
 */
public interface BuiltInPredicate {

	/**
	 * @return the IRI of the predicate
	 */
	String getName();
}
