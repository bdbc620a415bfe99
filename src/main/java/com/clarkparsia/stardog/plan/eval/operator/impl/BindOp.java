package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.BindOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueSolution;

import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Value;

/**
 * <p>BIND: evaluates each expression on every solution of its argument and binds the result to the expression's
 * variable. The expressions are evaluated in the order of the map, so a later one sees the variables bound by the
 * earlier ones. An expression that fails, or has no value, leaves its variable unbound. New values are added to the
 * reader's mappings.</p>
 */
final class BindOp extends AbstractUnaryOperator implements BindOperator {

	private final Map<Integer, ValueProvider> mBindings;

	/**
	 * One ValueSolution is registered with every expression and repointed at each solution.
	 */
	private final ValueSolution mValueSolution;

	/**
	 * The solution being handed out one row at a time, and the rows of it still to hand out: an expression such as
	 * BNODE() must be evaluated once per row, not once per multiplied solution.
	 */
	private Solution mSolution;

	private long mRemaining = 0;

	BindOp(final IndexReader theReader, final Operator theArg, final Map<Integer, ValueProvider> theBindings) {
		super(theReader, theArg, theArg.getSortType());

		mBindings = theBindings;
		mValueSolution = new ValueSolution(null, theReader.getMappings());

		for (ValueProvider aProvider : mBindings.values()) {
			aProvider.setSolution(mValueSolution);
		}
	}

	@Override
	public Collection<Integer> getVars() {
		return mBindings.keySet();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Bind(" + mBindings + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		while (mRemaining > 0 || getArg().hasNext()) {
			if (mRemaining <= 0) {
				mSolution = getArg().next();
				mRemaining = mSolution.getMultiplicity();
				continue;
			}

			final Solution aSolution = mSolution;
			mRemaining--;
			aSolution.setMultiplicity(1);

			mValueSolution.set(aSolution, getConnection().getMappings());

			for (Map.Entry<Integer, ValueProvider> aBinding : mBindings.entrySet()) {
				long aId = Solution.ANY;

				try {
					final Value aValue = aBinding.getValue().get();

					if (aValue != null) {
						aId = getConnection().getMappings().add(aValue);
					}
				}
				catch (ValueProviderException e) {
					// an error leaves the variable unbound
				}

				aSolution.set(aBinding.getKey(), aId);
			}

			return aSolution;
		}

		return endOfData();
	}
}
