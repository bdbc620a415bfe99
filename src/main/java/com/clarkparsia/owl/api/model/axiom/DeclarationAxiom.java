package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>Declares an entity.</p>
 */
public class DeclarationAxiom extends Axiom {
}
