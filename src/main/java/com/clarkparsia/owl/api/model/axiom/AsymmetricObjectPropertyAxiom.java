package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The property is asymmetric.</p>
 */
public class AsymmetricObjectPropertyAxiom extends Axiom {
}
