/*
 * Forwards only solutions with nonzero multiplicity that satisfy the filter expression. One
 * ValueSolution is created and registered with the filter in the constructor. matches then points
 * it at each candidate before asking the filter, so the filter always reads the current solution.
 * An evaluation error counts as false and drops the solution.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.FilterOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueSolution;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * FilterOperator implementation
 */
final class FilterOp extends AbstractUnaryOperator implements FilterOperator {
	private final ValueProvider filter;
	private final ValueSolution valueSolution;

	@Inject
	FilterOp(@Assisted IndexReader connection, @Assisted Operator arg, @Assisted ValueProvider filter) {
		super(connection, arg);
		this.filter = filter;
		// Starts with no solution; matches fills it before the first evaluation.
		this.valueSolution = new ValueSolution(null, connection.getMappings());
		// Registered only once, so the filter sees each later change made to this same
		// ValueSolution.
		this.filter.setSolution(valueSolution);
	}

	@Override
	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public ValueProvider getFilter() {
		return filter;
	}

	@Override
	public String toString() {
		return "Filter(" + filter + ")";
	}

		@Override
    protected Solution computeNext() throws OperatorException {
		while (getArg().hasNext()) {
			final Solution next = getArg().next();
			if ((next.getMultiplicity() != 0) && matches(next)) { // skip those that dont match
				return next;
			}
		}

		return endOfData();
	}

	private boolean matches(Solution next) {
		// Must run before isTrue; without it, the filter would judge the previous candidate.
		valueSolution.set(next, getConnection().getMappings());
			try {
				return filter.isTrue();
		} catch (ValueProviderException e) {
				// A filter that cannot be evaluated for this solution rejects it instead of
				// failing the query.
				return false;
			}
		}
}
