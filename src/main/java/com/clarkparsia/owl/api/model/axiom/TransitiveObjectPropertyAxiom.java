package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The property is transitive.</p>
 */
public class TransitiveObjectPropertyAxiom extends Axiom {
}
