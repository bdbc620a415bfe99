package com.clarkparsia.owl.api.model.expression;

/**
 * <p>A data value.</p>
 */
public interface DataValue extends AtomArgument, Expression {
}
