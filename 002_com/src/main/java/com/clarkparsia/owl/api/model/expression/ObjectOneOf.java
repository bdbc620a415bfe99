package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;
import java.util.Set;

/**
 * <p>The class of exactly the given individuals.</p>
 */
public class ObjectOneOf extends AbstractModelObject implements ClassExpression {

	public ObjectOneOf(final Set<Individual> theIndividuals) {
		super(theIndividuals);
	}

	@SuppressWarnings("unchecked")
	public Set<Individual> getIndividuals() {
		return (Set<Individual>) getArgument(0);
	}

	@Override
	public boolean isAtomic() {
		return false;
	}
}
