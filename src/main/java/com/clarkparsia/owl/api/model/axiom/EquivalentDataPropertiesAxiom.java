package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The data properties are equivalent.</p>
 */
public class EquivalentDataPropertiesAxiom extends Axiom {
}
