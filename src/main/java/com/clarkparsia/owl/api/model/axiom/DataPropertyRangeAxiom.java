package com.clarkparsia.owl.api.model.axiom;

/**
 * <p>The range (datatype IRI) of the data property.</p>
 */
public class DataPropertyRangeAxiom extends Axiom {
}
