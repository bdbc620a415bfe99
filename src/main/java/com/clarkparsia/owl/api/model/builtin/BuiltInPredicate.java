package com.clarkparsia.owl.api.model.builtin;

/**
 * <p>The predicate of a built-in atom.</p>
 */
public interface BuiltInPredicate {
}
