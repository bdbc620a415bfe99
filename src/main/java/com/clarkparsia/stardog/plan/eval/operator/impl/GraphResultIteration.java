/*
 * Pulls solutions from the operator inside hasNext and builds at most one statement from each one,
 * using the dictionary values of its subject, predicate, object and context slots. next then hands
 * out that same statement object once for each unit of the solution's multiplicity. Errors from
 * the operator surface as QueryEvaluationException.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import java.util.NoSuchElementException;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.query.QueryEvaluationException;

/**
 * Turns the solutions of a CONSTRUCT plan, which bind the variables "subject", "predicate", "object"
 * and optionally "context", into statements. Solutions that do not make a valid statement are skipped.
 */
final class GraphResultIteration implements Iteration<Statement, QueryEvaluationException> {
	private final Operator mOperator;

	private final MappingDictionary mDictionary;

	/**
	 * Slots of the four variables in a solution, resolved once here; value() treats a negative or
	 * out-of-range slot as unbound, so a plan without a context variable yields statements without
	 * context.
	 */
	private final int mSubject;

	private final int mPredicate;

	private final int mObject;

	private final int mContext;

	private Statement mNext;

	/**
	 * Starts at 0, so the first hasNext call pulls a solution before anything is returned.
	 */
	private long mRemaining = 0;

	GraphResultIteration(final Operator theOperator, final MappingDictionary theDictionary, final PlanVarInfo theVarInfo) {
		mOperator = theOperator;
		mDictionary = theDictionary;
		mSubject = theVarInfo.getVarId("subject");
		mPredicate = theVarInfo.getVarId("predicate");
		mObject = theVarInfo.getVarId("object");
		mContext = theVarInfo.getVarId("context");
	}

	/**
	 * Returns null when the slot lies outside the solution or holds Solution.ANY; otherwise the
	 * slot's id is looked up in the dictionary.
	 */
	private Value value(final Solution theSolution, final int theVar) {
		if (theVar < 0 || theVar >= theSolution.size() || theSolution.get(theVar) == Solution.ANY) {
			return null;
		}
		return mDictionary.getValue(theSolution.get(theVar));
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		try {
			// Keeps pulling while the current statement is used up or missing. A solution with
			// multiplicity 0 or less is passed over, and so is one that made no statement: for
			// example, multiplicity 3 with a valid triple returns the statement three times before
			// the next pull.
			while (mRemaining <= 0 || mNext == null) {
				if (!mOperator.hasNext()) {
					return false;
				}
				Solution aSolution = mOperator.next();
				mRemaining = aSolution.getMultiplicity();
				Value aSubject = value(aSolution, mSubject);
				Value aPredicate = value(aSolution, mPredicate);
				Value aObject = value(aSolution, mObject);
				Value aContext = value(aSolution, mContext);
				// The subject must be a Resource, the predicate a URI and the object any non-null
				// value. A context that is a Resource gives a ContextStatementImpl; a null or
				// literal context gives a statement without context.
				mNext = aSubject instanceof Resource && aPredicate instanceof URI && aObject != null
				        ? aContext instanceof Resource
				          ? new ContextStatementImpl((Resource) aSubject, (URI) aPredicate, aObject, (Resource) aContext)
				          : new StatementImpl((Resource) aSubject, (URI) aPredicate, aObject)
				        : null;
			}
			return true;
		}
		catch (OperatorException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public Statement next() throws QueryEvaluationException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// hasNext has already filled mNext, so this only counts off one repeat.
		mRemaining--;
		return mNext;
	}

	@Override
	public void close() throws QueryEvaluationException {
		try {
			mOperator.close();
		}
		catch (OperatorException e) {
			throw new QueryEvaluationException(e);
		}
	}
}
