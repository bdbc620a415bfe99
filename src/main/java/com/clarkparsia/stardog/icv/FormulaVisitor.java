package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.Node;

/**
 * <p>Visitor of {@link QueryFormula}s. By default it walks down the whole formula and hands each atom's axiom and
 * each filter to {@link #defaultVisit}, which does nothing.</p>
 */
class FormulaVisitor {

	protected void defaultVisit(final Node theNode) {
	}

	public void visit(final QueryFormula.Atom theAtom) {
		defaultVisit(theAtom.getAxiom());
	}

	public void visit(final QueryFormula.Conjunction theFormula) {
		for (QueryFormula aFormula : theFormula.getFormulas()) {
			aFormula.accept(this);
		}
	}

	public void visit(final QueryFormula.Disjunction theFormula) {
		for (QueryFormula aFormula : theFormula.getFormulas()) {
			aFormula.accept(this);
		}
	}

	public void visit(final QueryFormula.Negation theFormula) {
		theFormula.getFormula().accept(this);
	}

	public void visit(final QueryFormula.Distinct theFormula) {
		defaultVisit(theFormula);
	}

	public void visit(final QueryFormula.DatatypeTest theFormula) {
		defaultVisit(theFormula);
	}

	public void visit(final QueryFormula.OneOf theFormula) {
		defaultVisit(theFormula);
	}
}
