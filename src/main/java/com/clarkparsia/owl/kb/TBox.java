package com.clarkparsia.owl.kb;

import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.terms.Entity;
import com.clarkparsia.owl.model.core.terms.NamedClass;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * <p>The schema axioms of a knowledge base, with the entities they use.</p>
 */
public final class TBox {

	private final Set<Axiom> mAxioms = Sets.newLinkedHashSet();

	private final Set<Entity> mEntities = Sets.newHashSet();

	TBox() {
	}

	/**
	 * Adds the axiom, and the entities it uses.
	 */
	public void add(final Axiom theAxiom) {
		if (mAxioms.add(theAxiom)) {
			theAxiom.collectEntities(mEntities);
		}
	}

	/**
	 * @return the axioms, in the order they were added
	 */
	public Set<Axiom> getAxioms() {
		return Collections.unmodifiableSet(mAxioms);
	}

	public boolean containsEntity(final Entity theEntity) {
		return mEntities.contains(theEntity);
	}

	/**
	 * @return a copy of the named classes the axioms use
	 */
	public Set<NamedClass> getClasses() {
		return Collections.unmodifiableSet(Sets.newHashSet(Iterables.filter(mEntities, NamedClass.class)));
	}
}
