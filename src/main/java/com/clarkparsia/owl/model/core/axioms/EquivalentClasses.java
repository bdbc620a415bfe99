/*
 * The single argument is the set of classes, kept as an immutable copy. getClasses returns that
 * copy, so callers cannot change the axiom through it.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ClassExpression;
import java.util.Set;

/**
 * <p>The classes have the same instances.</p>
 */
public class EquivalentClasses extends Axiom {

	public EquivalentClasses(final Set<ClassExpression> theClasses) {
		super(theClasses);
	}

	@SuppressWarnings("unchecked")
	public Set<ClassExpression> getClasses() {
		return (Set<ClassExpression>) getArgument(0);
	}
}
