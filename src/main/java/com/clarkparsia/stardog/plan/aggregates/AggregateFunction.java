package com.clarkparsia.stardog.plan.aggregates;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueSolution;

import org.openrdf.model.Value;

/**
 * <p>
 *     An aggregation function applies a function to a collection of input values.
 * </p>
 *
 */
public interface AggregateFunction extends Copyable<AggregateFunction> {

	/**
	 * Return true if this aggregate will be applied to distinct values only.
	 *
	 * @return true if this aggregate is applied only to distinct values, false otherwise
	 */
	boolean isDistinct();

	/**
	 * Apply this function to the provided solution
	 *
	 * @param theSolution the solution whose value will be processed
	 */
	void apply(ValueSolution theSolution);

	/**
	 * Return the current value.
	 */
	Value getValue();

	/**
	 * The input expression that each call to apply reads, and the one Aggregates.toExplainString
	 * renders between the parentheses.
	 */
	ValueProvider getExpression();
}
