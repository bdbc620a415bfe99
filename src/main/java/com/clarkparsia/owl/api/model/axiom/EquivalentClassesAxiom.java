package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The classes have the same instances.</p>
 */
public class EquivalentClassesAxiom extends Axiom {
}
