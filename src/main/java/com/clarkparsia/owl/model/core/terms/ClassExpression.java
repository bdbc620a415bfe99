package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A class: a named class or a class built from other terms.</p>
 */
public interface ClassExpression {
}
