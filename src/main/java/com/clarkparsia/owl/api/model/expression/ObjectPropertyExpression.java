package com.clarkparsia.owl.api.model.expression;

/**
 * <p>An object property.</p>
 */
public interface ObjectPropertyExpression extends Expression {
}
