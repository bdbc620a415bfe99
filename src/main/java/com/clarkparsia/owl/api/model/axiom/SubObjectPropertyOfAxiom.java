package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The sub property implies the super property.</p>
 */
public class SubObjectPropertyOfAxiom extends Axiom {
}
