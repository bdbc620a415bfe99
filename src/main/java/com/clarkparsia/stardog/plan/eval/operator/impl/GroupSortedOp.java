/*
 * Collapses runs of equal adjacent solutions into one solution whose multiplicity is the sum of
 * the run, so it gives correct groups only if equal solutions arrive next to each other. It passes
 * the argument's sort type on. Between calls, currentGroup carries the first solution of the next
 * run. Equality is the whole-solution Solution.equals; groupVars is only reported by getGroupVars.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.GroupByOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;

/**
 * Special operator to do group by that assumes incoming solutions are sorted
 */
final class GroupSortedOp extends AbstractUnaryOperator implements
		GroupByOperator {

	/**
	 * Pending group that has been started but not yet returned; null before the first call and
	 * after the final flush.
	 */
	private Solution currentGroup = null;
	private final Collection<Integer> groupVars;

	@Inject
	protected GroupSortedOp(@Assisted IndexReader connection,
                            @Assisted Operator arg,
                            @Assisted Collection<Integer> groupVars) {
		super(connection, arg, arg.getSortType());
		this.groupVars = groupVars;
	}

	@Override
    public Collection<Integer> getGroupVars() {
		return groupVars;
	}

	@Override
    public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	@Override
    protected Solution computeNext() throws OperatorException {
		final Operator arg = getArg();

		Solution value = null;
		// Data ends only when the input is exhausted and no group is pending.
		if (!arg.hasNext()) {
			if (currentGroup == null) {
				return endOfData();
			}
		}
		
		while (arg.hasNext()) {
			Solution next = arg.next();
			if (currentGroup == null) {
				// A copy, so adding multiplicities never alters the input's object.
				currentGroup = next.copy();
			} else {
				if (currentGroup.equals(next)) {
					currentGroup.setMultiplicity(currentGroup
							.getMultiplicity()
							+ next.getMultiplicity());
				} else {
					// For example, input A(1), A(2), B(1): the first call returns A with
					// multiplicity 3 and keeps a copy of B; the next call finds no input and
					// returns B(1).
					value = currentGroup;
					currentGroup = next.copy();
					return value;
				}
			}
		}

		// Input exhausted: flush the pending group and clear it, so the following call ends the
		// data.
		value = currentGroup;
		currentGroup = null;
		return value;
	}

	@Override
    public String toString() {
		return "GroupSortedOp";
	}
}
