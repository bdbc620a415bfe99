package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.ReasoningOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reasoning operator for the instances of owl:Thing: every resource used as a subject or an object
 * in the contexts, except literals and the terms of the vocabulary. An unbound output is bound to
 * each of them in turn; a bound one passes the input through only if it is one of them.
 */
final class TopOp extends AbstractUnaryOperator implements ReasoningOperator {

	private final Set<Long> mVocabulary;

	private final Variable mOutput;

	private final long[] mContexts;

	/**
	 * The individuals of the contexts, read on first use.
	 */
	private Set<Long> mIndividuals;

	private Iterator<Solution> mPending = Collections.<Solution>emptyList().iterator();

	TopOp(final Set<Long> theVocabulary, final IndexReader theReader, final Variable theOutput, final List<Long> theContexts,
	      final Operator theArg) {
		super(theReader, theArg);
		mVocabulary = theVocabulary;
		mOutput = theOutput;
		mContexts = Longs.toArray(theContexts);
	}

	@Override
	public Collection<Integer> getVars() {
		return mOutput.hasValue() ? Collections.<Integer>emptySet() : Collections.singleton(mOutput.getName());
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		while (!mPending.hasNext()) {
			if (!getArg().hasNext()) {
				return endOfData();
			}
			mPending = expand(getArg().next());
		}
		return mPending.next();
	}

	private Iterator<Solution> expand(final Solution theInput) {
		final long aBound = mOutput.hasValue() ? mOutput.getIndex() : theInput.get(mOutput.getName());

		// an id of 0 means the output is unbound
		if (aBound != 0) {
			return individuals().contains(aBound)
			       ? Collections.singleton(theInput.copy()).iterator()
			       : Collections.<Solution>emptyList().iterator();
		}

		final List<Solution> aResults = Lists.newArrayList();
		for (long aIndividual : individuals()) {
			final Solution aSolution = theInput.copy();
			aSolution.set(mOutput.getName(), aIndividual);
			aResults.add(aSolution);
		}
		return aResults.iterator();
	}

	private Set<Long> individuals() {
		if (mIndividuals == null) {
			mIndividuals = ReasoningUtils.individuals(getConnection(), mContexts, mVocabulary);
		}
		return mIndividuals;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
