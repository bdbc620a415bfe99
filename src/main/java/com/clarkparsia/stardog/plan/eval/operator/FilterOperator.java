/*
 * Unary operator whose filter expression is exposed as a ValueProvider.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.stardog.plan.filter.ValueProvider;

public interface FilterOperator extends UnaryOperator {

	public ValueProvider getFilter();
}
