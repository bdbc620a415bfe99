package com.clarkparsia.stardog.plan.aggregates;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.google.common.base.Supplier;

/**
 * <p>
 *     An aggregation factory.
 * </p>
 *
 */
public interface Aggregate<T extends AggregateFunction> extends Copyable<Aggregate<T>>, Supplier<T> {
	/**
	 * Return the aggregation function created from this factory.
	 *
	 * @return a new instance of the function defined by this aggregate factory
	 */
	@Override
	T get();

	/**
	 * Return the expression which is the input to the aggregation function.
	 *
	 * @return the inner expression
	 */
	ValueProvider getExpression();

	/**
	 * Return true if the aggregate returned from {@link #get()} accepts only distinct values
	 *
	 * @return true if the function is applied to distinct values, false otherwise
	 */
	boolean isDistinct();
}
