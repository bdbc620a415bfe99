package com.clarkparsia.logic.core.model.axiom;

/**
 * <p>An axiom of the logic model; the axioms of the OWL model ({@link com.clarkparsia.owl.model.core.axioms.Axiom})
 * are not of this type.</p>
 */
public interface Axiom {
}
