package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The property is inverse functional.</p>
 */
public class InverseFunctionalObjectPropertyAxiom extends Axiom {
}
