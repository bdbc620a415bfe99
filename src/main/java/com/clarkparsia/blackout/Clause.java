package com.clarkparsia.blackout;

import com.clarkparsia.common.base.Copyable;

import java.util.List;

/**
 * <p>A Horn clause: a head atom implied by the conjunction of the body atoms. Query clauses have
 * a head of type {@link TermType#QUERY_HEAD}.</p>
 */
public interface Clause extends Copyable<Clause> {

	public Term getHead();

	/**
	 * The body atoms, as a new array.
	 */
	public Term[] getBody();

	/**
	 * The variables of the head, then of the body, each once, in the order they occur.
	 */
	public List<Variable> getVariables();

	/**
	 * The depth of the deepest body atom.
	 */
	public int bodyDepth();

	/**
	 * The depth of the deepest atom of the clause.
	 */
	public int depth();

	/**
	 * Whether the head is one of the body atoms.
	 */
	public boolean isTautology();
}
