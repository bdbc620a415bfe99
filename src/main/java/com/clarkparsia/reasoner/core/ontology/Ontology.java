/*
 * Freezes a collection of axioms and derives their signature. The constructor gathers the
 * arguments of all axioms once and splits them by kind into named classes and the three kinds of
 * properties. The getters then return these sets unchanged.
 */
package com.clarkparsia.reasoner.core.ontology;

import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.clarkparsia.reasoner.core.model.entities.AnnotationProperty;
import com.clarkparsia.reasoner.core.model.entities.DataProperty;
import com.clarkparsia.reasoner.core.model.entities.ObjectProperty;
import com.clarkparsia.reasoner.core.model.expression.Expression;
import com.clarkparsia.reasoner.core.model.expression.NamedClass;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * <p>A set of axioms of the reasoner's model with the classes and properties they use.</p>
 */
public final class Ontology {

	private final Set<Axiom> mAxioms;

	private final Set<NamedClass> mClasses;

	private final Set<ObjectProperty> mObjectProperties;

	private final Set<DataProperty> mDataProperties;

	private final Set<AnnotationProperty> mAnnotationProperties;

	public Ontology(final Iterable<Axiom> theAxioms) {
		// Copying into an immutable set drops duplicate axioms and keeps the first-seen order.
		mAxioms = ImmutableSet.copyOf(theAxioms);

		// Insertion order is kept, so each set lists its terms in order of first appearance; with
		// no axioms every set is empty.
		final Set<Expression> aSignature = Sets.newLinkedHashSet();
		for (Axiom aAxiom : mAxioms) {
			aSignature.addAll(aAxiom.getArguments());
		}

		// Filtering is by runtime class, so individuals, literals and other terms sit in the
		// signature but enter none of these sets.
		mClasses = ImmutableSet.copyOf(Iterables.filter(aSignature, NamedClass.class));
		mObjectProperties = ImmutableSet.copyOf(Iterables.filter(aSignature, ObjectProperty.class));
		mDataProperties = ImmutableSet.copyOf(Iterables.filter(aSignature, DataProperty.class));
		mAnnotationProperties = ImmutableSet.copyOf(Iterables.filter(aSignature, AnnotationProperty.class));
	}

	public Set<Axiom> getAxioms() {
		return mAxioms;
	}

	public Set<NamedClass> getClasses() {
		return mClasses;
	}

	public Set<ObjectProperty> getObjectProperties() {
		return mObjectProperties;
	}

	public Set<DataProperty> getDataProperties() {
		return mDataProperties;
	}

	public Set<AnnotationProperty> getAnnotationProperties() {
		return mAnnotationProperties;
	}
}
