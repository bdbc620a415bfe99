package com.selrobex.stardog.reasoning.equality;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.plan.SortType;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.OperatorException;
import com.selrobex.stardog.plan.eval.operator.OperatorVisitor;
import com.selrobex.stardog.plan.eval.operator.ReasoningOperator;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.stardog.reasoning.ReasonerConnection;

import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * An operator to expand results under owl:sameAs support. For results which come from the explicit
 * data, there is no need to expand (more than to return self). For the results which come from TBox
 * reasoning, those also need results for all other things the result is really equivalent to.
 * </p>
 * 
 */
final class ExpandUnderSameAsOperator extends AbstractUnaryOperator implements ReasoningOperator {

	/**
	 * The equality index connection to use for finding the equivalent nodes
	 */
	private final EqualityIndexConnection mEqualityIndexConnection;

	/**
	 * The position in the tuples which needs to be expanded
	 * under all owl:sameAs relationships 
	 */
	private final int mVar;

	/**
	 * The currently expanded node.  More than one node can be associated with
	 * a given solution, e.g. if there are two axiom facts which relate the 
	 * result to two different things.
	 */
	private CloseableIterator<Solution> mExpanded = SolutionIterator.empty();

	/**
	 * Create a new UnderSameAsOperator
	 */
	ExpandUnderSameAsOperator(final ExecutionContext theContext,
							   final Operator theArg,
							   final int theVar) {
		super(theContext,
		      theArg,
		      SortType.UNSORTED);
		
		mVar = theVar;

		// Each operator opens its own equality index connection, which is released in close().
		mEqualityIndexConnection =
				theContext.getConnection().as(ReasonerConnection.class).get().openEqualityIndexConnection();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();
		Operator aArg = getArg();

		// Arg solutions are pulled until one yields at least one expanded row. Each finished
		// expansion is closed before it is replaced.
		while (!mExpanded.hasNext()) {
			mExpanded.close();
			if (!aArg.hasNext()) {
				return endOfData();
			}

			expand(aArg.next());
		}

		return mExpanded.next();
	}
	
	/**
	 * Prepare data for the given result node
	 */
	private void expand(final Solution theArgNext) {
		final long aVal = theArgNext.get(mVar);

		if (aVal == 0) {
			// for links, an expansion has already occured and this link is known
			mExpanded = SolutionIterator.of(new Solution[] { theArgNext });
		}
		else {
			try {
				final CloseableLongIterator aEquivalents = mEqualityIndexConnection.getEquivalents(aVal);
				// getEquivalents must yield at least one id, because next() is called here without
				// checking hasNext(). The first equivalent overwrites mVar in the arg solution
				// itself.
				theArgNext.set(mVar, aEquivalents.next());

				if (aEquivalents.hasNext()) {
					mExpanded = createExpansionIterator(aEquivalents, theArgNext);
				}
				else {
					AutoCloser.close(aEquivalents);
					mExpanded = SolutionIterator.of(new Solution[] { theArgNext });
				}
			}
			catch (IndexException theE) {
				throw new OperatorException("Error while reading the owl:sameAs index", theE);
			}
		}
	}

	private CloseableIterator<Solution> createExpansionIterator(final CloseableLongIterator theNodes, final Solution theArgSolution) {
		return Disposables.markCreated(new CloseableIterator.AbstractCloseableIterator<Solution>() {
			// The first row returned is the arg solution itself. Later rows reuse this one copy,
			// updating mVar each time. For equivalents 5, 9 and 12, the caller sees 5 in the
			// original, then 9 and 12 in the copy. A caller must read each row before asking for
			// the next one.
			final Solution mArgSolution = theArgSolution.copy();
			boolean mFirst = true;

			@Override
			protected Solution computeNext() {
				if (mFirst) {
					mFirst = false;
					// theArgSolution is already primed with the right data
					// save ourselves an assignment
					return theArgSolution;
				}

				if (theNodes.hasNext()) {
					long aEq = theNodes.next();
					mArgSolution.set(mVar, aEq);

					return mArgSolution;
				}

				return endOfData();
			}

			public void close() {
				Disposables.markReleased(this);
				AutoCloser.close(theNodes);
			}
		});
	}

	@Override
	public Solution computeSkipTo(final Solution theTarget) throws OperatorException {
		checkCanceled();
		
		// fair warning: this means that what we skipped past doesn't matter. 
		// This is fine because we might expand to come back at a later 
		// Solution which maps to the value we're skipping if and only if this
		// value equals the skip value.  This is because equality in a 
		// Solution is defined not by the row in the stream but by its dependent
		// values.
		final Operator aArg = getArg();
		
		// Only the arg is skipped. The solution it lands on is expanded and served like any other.
		Solution aSkipped = aArg.skipTo(theTarget);

		if (aSkipped != null) {
			mExpanded.close();
			expand(aSkipped);

			return computeNext();
		}
		
		return endOfData();

	}

	@Override
	public void close() throws OperatorException {
		super.close();

		// The arg is closed first, then the current expansion, and then the equality index
		// connection.
		mExpanded.close();

		mEqualityIndexConnection.close();
	}


	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
        return "Expand(" + mVar + ")";
	}
	
	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		
		// After a reset, the next call to computeNext starts by pulling a fresh arg solution.
		mExpanded.close();
		mExpanded = SolutionIterator.empty();
	}

	/**
	 * Only the expanded variable is reported as bound by this operator.
	 */
	public Set<Integer> getBoundVars() {
		return Collections.singleton(mVar);
	}
}
