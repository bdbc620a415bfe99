package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The property is symmetric.</p>
 */
public class SymmetricObjectPropertyAxiom extends Axiom {
}
