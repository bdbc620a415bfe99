package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The data property is functional.</p>
 */
public class FunctionalDataPropertyAxiom extends Axiom {
}
