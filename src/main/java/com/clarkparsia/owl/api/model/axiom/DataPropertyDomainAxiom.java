package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The domain of the data property.</p>
 */
public class DataPropertyDomainAxiom extends Axiom {
}
