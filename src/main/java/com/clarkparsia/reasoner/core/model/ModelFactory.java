/*
 * Offers static constructors for property entities, annotation properties and property variables,
 * overlapping with Expressions for object and data properties.
 */
package com.clarkparsia.reasoner.core.model;

import com.clarkparsia.reasoner.core.model.entities.AnnotationProperty;
import com.clarkparsia.reasoner.core.model.entities.DataProperty;
import com.clarkparsia.reasoner.core.model.entities.DataVariable;
import com.clarkparsia.reasoner.core.model.entities.ObjectProperty;
import com.clarkparsia.reasoner.core.model.entities.ObjectVariable;

/**
 * <p>Factory methods of the property entities and the variables over them.</p>
 */
public final class ModelFactory {

	private ModelFactory() {
	}

	public static ObjectProperty objectProperty(final String theIri) {
		return new ObjectProperty(theIri);
	}

	public static DataProperty dataProperty(final String theIri) {
		return new DataProperty(theIri);
	}

	/**
	 * The only factory here for AnnotationProperty, which extends Expression directly and so has
	 * no axiom builders.
	 */
	public static AnnotationProperty annotationProperty(final String theIri) {
		return new AnnotationProperty(theIri);
	}

	/**
	 * Unlike Expressions, both variable factories return the concrete variable classes.
	 */
	public static ObjectVariable objectVariable(final String theName) {
		return new ObjectVariable(theName);
	}

	public static DataVariable dataVariable(final String theName) {
		return new DataVariable(theName);
	}
}
