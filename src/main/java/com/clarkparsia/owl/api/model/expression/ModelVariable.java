package com.clarkparsia.owl.api.model.expression;

/**
 * <p>A variable of a rule.</p>
 */
public interface ModelVariable extends AtomArgument {
}
