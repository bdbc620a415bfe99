package com.clarkparsia.blackout;

/**
 * <p>Chooses the atoms of a clause that take part in resolution. Resolution only joins a clause
 * whose head is selected with a clause where a body atom unifying with that head is selected.</p>
 */
abstract class SelectionFunction {

	/**
	 * Selects the atoms of the clause.
	 */
	protected abstract SelectionInfo selectAtoms(Clause theClause);
}
