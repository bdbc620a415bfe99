/*
 * Relates a subject to an object through a property, stored in the order property, subject,
 * object, and the getters cast by position. accept sends visitors to
 * visit(ObjectPropertyAssertion), so a visitor overriding that method sees these axioms instead of
 * defaultVisit.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.Individual;
import com.clarkparsia.owl.model.core.terms.ObjectProperty;
import com.clarkparsia.owl.model.core.NodeVisitor;

/**
 * <p>The subject is related to the object by the property.</p>
 */
public class ObjectPropertyAssertion extends Axiom {

	public ObjectPropertyAssertion(final ObjectProperty theProperty, final Individual theSubject, final Individual theObject) {
		super(theProperty, theSubject, theObject);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(0);
	}

	public Individual getSubject() {
		return (Individual) getArgument(1);
	}

	public Individual getObject() {
		return (Individual) getArgument(2);
	}

	@Override
	public <R> R accept(final NodeVisitor<R> theVisitor) {
		return theVisitor.visit(this);
	}
}
