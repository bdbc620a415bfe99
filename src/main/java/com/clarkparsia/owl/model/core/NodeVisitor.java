package com.clarkparsia.owl.model.core;

import com.clarkparsia.owl.model.core.axioms.ClassAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyAssertion;

/**
 * <p>Visitor of the nodes of the model. Each visit method goes to {@link #defaultVisit} unless overridden.</p>
 *
 * @param <R> what a visit returns
 */
public class NodeVisitor<R> {

	/**
	 * Called for every node without a visit method of its own, and by the visit methods not overridden.
	 *
	 * @param theNode the node
	 * @return the result; null unless overridden
	 */
	protected R defaultVisit(final Node theNode) {
		return null;
	}

	public R visit(final ClassAssertion theAxiom) {
		return defaultVisit(theAxiom);
	}

	public R visit(final ObjectPropertyAssertion theAxiom) {
		return defaultVisit(theAxiom);
	}

	public R visit(final DataPropertyAssertion theAxiom) {
		return defaultVisit(theAxiom);
	}
}
