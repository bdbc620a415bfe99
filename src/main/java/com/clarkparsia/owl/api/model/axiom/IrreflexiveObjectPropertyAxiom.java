package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The property is irreflexive.</p>
 */
public class IrreflexiveObjectPropertyAxiom extends Axiom {
}
