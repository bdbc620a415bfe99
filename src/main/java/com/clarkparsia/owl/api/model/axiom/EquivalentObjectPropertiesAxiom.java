package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The properties are equivalent.</p>
 */
public class EquivalentObjectPropertiesAxiom extends Axiom {
}
