package com.clarkparsia.owl.api.model.expression;

/**
 * <p>A data property.</p>
 */
public interface DataPropertyExpression extends Expression {
}
