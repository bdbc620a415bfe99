package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.Entity;

/**
 * <p>Declares an entity of a given kind (the kind of the entity).</p>
 */
public class Declaration extends Axiom {

	public Declaration(final Entity theEntity) {
		super(theEntity);
	}

	public Entity getEntity() {
		return (Entity) getArgument(0);
	}
}
