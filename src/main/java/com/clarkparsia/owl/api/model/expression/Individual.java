package com.clarkparsia.owl.api.model.expression;

/**
 * <p>An individual.</p>
 */
public interface Individual extends AtomArgument, Expression {
}
