package com.clarkparsia.blackout;

/**
 * <p>Selection for saturation: in a clause with function terms in its body the deepest body
 * atoms are selected, so the function terms are resolved away; otherwise a head with a function
 * term is selected; a query clause has its body atoms selected, so it is unfolded; any other
 * clause has its head selected. Clauses with function terms are dropped at the end, as they can
 * not be evaluated over data.</p>
 */
final class SelectionFunctionSaturate extends SelectionFunction {

	@Override
	protected SelectionInfo selectAtoms(final Clause theClause) {
		final Term[] aBody = theClause.getBody();
		final boolean[] aSelected = new boolean[aBody.length];
		final Term aHead = theClause.getHead();
		boolean aHeadSelected = false;

		final int aBodyDepth = theClause.bodyDepth();
		if (aBody.length > 0 && aBodyDepth > 0) {
			for (int i = 0; i < aBody.length; i++) {
				aSelected[i] = aBody[i].getDepth() == aBodyDepth;
			}
		}
		else if (aHead.getDepth() > 0) {
			aHeadSelected = true;
		}
		else if (aHead.getType() == TermType.QUERY_HEAD) {
			for (int i = 0; i < aBody.length; i++) {
				aSelected[i] = true;
			}
		}
		else {
			aHeadSelected = true;
		}

		boolean aFunctionFree = aHead.isFunctionFree();
		for (Term aAtom : aBody) {
			aFunctionFree &= aAtom.isFunctionFree();
		}

		return new SelectionInfo(theClause, aHeadSelected, aSelected, !aFunctionFree);
	}
}
