package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>No two of the properties relate the same pair.</p>
 */
public class DisjointObjectPropertiesAxiom extends Axiom {
}
