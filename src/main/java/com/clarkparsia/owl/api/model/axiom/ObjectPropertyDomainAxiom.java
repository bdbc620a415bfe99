package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The domain of the property.</p>
 */
public class ObjectPropertyDomainAxiom extends Axiom {
}
