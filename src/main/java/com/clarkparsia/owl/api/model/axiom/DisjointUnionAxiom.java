package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The class is the union of the pairwise disjoint classes.</p>
 */
public class DisjointUnionAxiom extends Axiom {
}
