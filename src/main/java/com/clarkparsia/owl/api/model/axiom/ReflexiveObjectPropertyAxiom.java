package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The property is reflexive.</p>
 */
public class ReflexiveObjectPropertyAxiom extends Axiom {
}
