package com.clarkparsia.owl.api.model.visitor;

import com.clarkparsia.owl.api.model.ModelObject;
import com.clarkparsia.owl.api.model.atom.TypeAtom;
import com.clarkparsia.owl.api.model.axiom.ClassAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.DataPropertyAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.DifferentIndividualsAxiom;
import com.clarkparsia.owl.api.model.axiom.ObjectPropertyAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.SameIndividualAxiom;
import com.clarkparsia.owl.api.model.builtin.BuiltInAtom;

/**
 * <p>Visitor of the model with a visit method per assertion and rule atom type, each of which goes to
 * {@link #defaultVisit} unless overridden; the default does nothing.</p>
 */
public class ModelVisitorAdapter {

	/**
	 * Called by every visit method not overridden.
	 */
	public void defaultVisit(final ModelObject theObject) {
	}

	public void visit(final ClassAssertionAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DataPropertyAssertionAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DifferentIndividualsAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final ObjectPropertyAssertionAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final SameIndividualAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final TypeAtom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final BuiltInAtom theObject) {
		defaultVisit(theObject);
	}
}
