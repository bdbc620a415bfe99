package com.clarkparsia.reasoner.core.model;

/**
 * <p>A term of the model that has a name, e.g. the entity a query answer binds a variable to.</p>
 */
public interface NamedTerm {

	String getName();
}
