package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>Every instance of the sub class is one of the super class.</p>
 */
public class SubClassOfAxiom extends Axiom {
}
