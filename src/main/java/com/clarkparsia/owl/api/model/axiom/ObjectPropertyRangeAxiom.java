package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The range of the property.</p>
 */
public class ObjectPropertyRangeAxiom extends Axiom {
}
