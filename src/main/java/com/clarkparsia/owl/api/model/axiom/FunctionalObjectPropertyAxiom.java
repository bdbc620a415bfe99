package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The property is functional.</p>
 */
public class FunctionalObjectPropertyAxiom extends Axiom {
}
