/*
 * Converts a filter or bind atom into internal SWRL built-in terms. clausify resets the state,
 * visits the atom and returns the collected terms. Arguments are mapped through a map supplied by
 * the caller and updated in place, so a term already in it keeps its internal counterpart across
 * calls. Any term kind without a dedicated visit method throws IllegalArgumentException.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FilterClausificationVisitor extends BaseTermVisitorVoid {

	/**
	 * Visited terms, eventually will contain the clausified atoms.
	 */
	protected Set<Term> mTerms = Sets.newHashSet();

	/**
	 * Fresh variable generator.
	 */
	private int mNextVariableIndex = 0;

	private final Map<com.clarkparsia.pellet.api.term.Term, Term> mVarsMap;

	protected FilterClausificationVisitor(Map<com.clarkparsia.pellet.api.term.Term, Term> theTermTermMap) {
		mVarsMap = theTermTermMap;
	}

	/**
	 * Replaces the term set and restarts fresh variable numbering at 0. mVarsMap is not cleared,
	 * so mappings from earlier calls persist.
	 */
	public void reset() {
		mTerms = Sets.newHashSet();
		mNextVariableIndex = 0;
	}

	/**
	 * Returns a new free/clean/fresh internal rule variable (per rule).
	 *
	 * @return a new variable
	 */
	protected Variable newVar() {
		return TermFactory.variable(mNextVariableIndex++);
	}

	public Collection<Term> clausify(final FilterAtom filter) {
		reset();

		filter.accept(this);

		// Returns the live set. A later clausify call replaces the field with a new set rather
		// than clearing this one.
		return mTerms;
	}

	protected void throwException(com.clarkparsia.pellet.api.term.Term term) {
		throw new IllegalArgumentException("The rule contains an unsupported atom: " + term);
	}

	@Override
	public void defaultVisit(com.clarkparsia.pellet.api.term.Term term) {
		throwException(term);
	}

	@Override
	public void visit(com.clarkparsia.pellet.api.term.function.FilterAtom assertion) {
		processSWRLBuiltIn(assertion.getValue(), null);
	}

	@Override
	public void visit(com.clarkparsia.pellet.api.term.function.BindAtom bind) {
		processSWRLBuiltIn(bind.getValue(), bind.getVar());
	}

	private void processSWRLBuiltIn(final Expression assertion, final com.clarkparsia.pellet.api.term.entity.Variable bindVar) {
		addTerm(createSWRLBuiltIn(assertion, bindVar));
	}

	private Term createSWRLBuiltIn(final Expression assertion, final com.clarkparsia.pellet.api.term.entity.Variable bindVar) {
		Function theFunction;
		List<Term> args = Lists.newArrayList();

		// For a bind, the bound variable becomes the first argument, followed by the function's
		// arguments.
		final boolean isBind = (bindVar != null);

		if (isBind) {
			args.add(getFunctionArg(bindVar));
		}

		if (assertion instanceof FunctionEval) {
			FunctionEval eval = (FunctionEval) assertion;
			theFunction = eval.getFunction();
			for (Expression en : eval.getArgs()) {
				args.add(getFunctionArg(en));
			}
		}
		else {
			// An expression that is not a function call becomes an EQUAL test on that single
			// argument. For example, binding plain expression e to v yields a bind assertion of
			// EQUAL with arguments [v, e].
			theFunction = Functions.EQUAL;
			args.add(getFunctionArg(assertion));
		}

		return isBind ? OrtizTermFactory.swrlBindAssertion(theFunction, args) : OrtizTermFactory.swrlEvalAssertion(theFunction, args);
	}

	protected void addTerm(Term term) {
		mTerms.add(term);
	}

	protected Term getFunctionArg(final com.clarkparsia.pellet.api.term.Term term) {
		// Looks the term up first so that repeated terms reuse one internal term. Nested function
		// calls are built recursively and stored in the map as well. Anything that is neither a
		// variable nor a function call is cast to Entity.
		if (mVarsMap.containsKey(term)) {
			return mVarsMap.get(term);
		}
		Term newTerm;
		if (term instanceof com.clarkparsia.pellet.api.term.entity.Variable) {
			// A variable not yet in the map gets the next fresh index from this visitor's counter.
			newTerm = newVar();
		}
		else
		if (term instanceof FunctionEval) {
			newTerm = createSWRLBuiltIn((FunctionEval) term, null);
		}
		else {
			newTerm = OrtizTermFactory.constant((Entity) term);
		}

		mVarsMap.put(term, newTerm);
		return newTerm;
	}

}
