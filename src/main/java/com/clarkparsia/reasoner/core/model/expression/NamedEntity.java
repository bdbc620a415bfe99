package com.clarkparsia.reasoner.core.model.expression;

import com.clarkparsia.reasoner.core.model.NamedTerm;

/**
 * <p>A term that stands for one thing by its name: a class, property, datatype or individual.</p>
 */
public interface NamedEntity extends NamedTerm {

	/**
	 * @return the IRI of the entity (the node id for an anonymous individual)
	 */
	String name();
}
