package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.PropertyFunctionOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.impl.AbstractOperator;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Property function operator which returns the id of the ic-constraints named graph.
 *
 * @see com.clarkparsia.stardog.icv.ICV#ID
 */
final class ICVIdOperator extends AbstractOperator implements PropertyFunctionOperator {

	/** plan node for this property function */
	private final PropertyFunctionPlanNode planNode;

	/** the solution for this operator */
	private Solution solution;

	/** iterator of solutions for this operator */
	private Iterator<Solution> solutions;

	/**
	 * Create a new ICVIdOperator
	 *
	 * @param theReader the reader for the operator
	 * @param thePlanNode the plan node
	 * @param theSolution the current solution
	 */
	ICVIdOperator(final IndexReader theReader, final PropertyFunctionPlanNode thePlanNode, final Solution theSolution) {
		super(theReader);
		this.solution = theSolution;
		this.planNode = thePlanNode;
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws OperatorException {
		super.close();
	}

	/**
	 * Return the next solution, or the end of data marker once the solutions are exhausted
	 */
	protected Solution nextSolution() throws OperatorException {
		// The solution is built lazily on the first call. After it has been returned once, every
		// call gives the end-of-data marker.
		if (solutions == null) {
			solutions = singletonSolutions();
		}

		if (solutions.hasNext()) {
			return solutions.next();
		}

		return endOfData();
	}

	/** {@inheritDoc} */
	public Collection<Integer> getVars() {
		// The first subject of the plan node must be a Variable, otherwise the cast throws.
		return Sets.newHashSet(((Variable) planNode.getSubjects().get(0)).getName());
	}

	/**
	 * Return the solutions for this operator
	 *
	 * @return the solutions for this op
	 * @throws OperatorException
	 */
	private Iterator<Solution> singletonSolutions() throws OperatorException {
		try {
			// This binds the first subject variable to the mapped id of ICV.ID by changing the
			// Solution passed to the constructor, not a copy.
			solution.set(((Variable) planNode.getSubjects().get(0)).getName(), getConnection().getMappings().getID(ICV.ID));
			return Collections.singleton(solution).iterator();
		}
		catch (Exception e) {
			// Any failure, including a failed id lookup, is reported as an OperatorException.
			throw new OperatorException(e);
		}
	}

	/** {@inheritDoc} */
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/** {@inheritDoc} */
	protected Solution computeNext() throws OperatorException {
		return nextSolution();
	}
}
