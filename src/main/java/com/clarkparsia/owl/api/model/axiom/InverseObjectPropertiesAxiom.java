package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The two properties are inverses.</p>
 */
public class InverseObjectPropertiesAxiom extends Axiom {
}
