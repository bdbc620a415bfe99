/*
 * Holds one set of class expressions. Because Node copies sets, two axioms naming the same classes
 * in any order are equal.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ClassExpression;
import java.util.Set;

/**
 * <p>No two of the classes share an instance.</p>
 */
public class DisjointClasses extends Axiom {

	public DisjointClasses(final Set<ClassExpression> theClasses) {
		super(theClasses);
	}

	@SuppressWarnings("unchecked")
	public Set<ClassExpression> getClasses() {
		return (Set<ClassExpression>) getArgument(0);
	}
}
