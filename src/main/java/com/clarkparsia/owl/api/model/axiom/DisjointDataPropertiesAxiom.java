package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>No two of the data properties relate the same pair.</p>
 */
public class DisjointDataPropertiesAxiom extends Axiom {
}
