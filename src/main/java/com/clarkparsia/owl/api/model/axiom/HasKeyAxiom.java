package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The instances of the class are identified by their values of the properties.</p>
 */
public class HasKeyAxiom extends Axiom {
}
