package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>No two of the classes share an instance.</p>
 */
public class DisjointClassesAxiom extends Axiom {
}
