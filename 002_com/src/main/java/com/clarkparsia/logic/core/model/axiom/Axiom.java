package com.clarkparsia.logic.core.model.axiom;

/**
 * <p>A logical axiom: the common type under which axioms of any model are counted apart from other
 * statements.</p>
 */
public interface Axiom {
}
