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

	private final Set<Expression> mSignature = Sets.newLinkedHashSet();

	public Ontology(final Iterable<Axiom> theAxioms) {
		mAxioms = ImmutableSet.copyOf(theAxioms);

		for (Axiom aAxiom : mAxioms) {
			mSignature.addAll(aAxiom.getArguments());
		}
	}

	public Set<Axiom> getAxioms() {
		return mAxioms;
	}

	public Set<NamedClass> getClasses() {
		return ImmutableSet.copyOf(Iterables.filter(mSignature, NamedClass.class));
	}

	public Set<ObjectProperty> getObjectProperties() {
		return ImmutableSet.copyOf(Iterables.filter(mSignature, ObjectProperty.class));
	}

	public Set<DataProperty> getDataProperties() {
		return ImmutableSet.copyOf(Iterables.filter(mSignature, DataProperty.class));
	}

	public Set<AnnotationProperty> getAnnotationProperties() {
		return ImmutableSet.copyOf(Iterables.filter(mSignature, AnnotationProperty.class));
	}
}
