/*
 * Indexes an ontology's axioms by kind and uses those groups to build three taxonomies: classes,
 * object properties and data properties. The constructor first groups every axiom by its type. It
 * then runs taxonomy once per kind; each run reads the SUB_OF and EQUIVALENT groups, collects
 * super links between entities of that kind, and passes them to Taxonomy.create with the kind's
 * entities and its top and bottom. Entity sets are read from the ontology on each call, while the
 * axiom groups and taxonomies are fixed at construction.
 */
package com.clarkparsia.reasoner.core.kb;

import com.clarkparsia.owl.taxonomy.Taxonomy;
import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.clarkparsia.reasoner.core.model.axiom.AxiomType;
import com.clarkparsia.reasoner.core.model.builtin.BuiltInClasses;
import com.clarkparsia.reasoner.core.model.entities.AnnotationProperty;
import com.clarkparsia.reasoner.core.model.entities.DataProperty;
import com.clarkparsia.reasoner.core.model.entities.ObjectProperty;
import com.clarkparsia.reasoner.core.model.expression.Expression;
import com.clarkparsia.reasoner.core.model.expression.NamedClass;
import com.clarkparsia.reasoner.core.ontology.Ontology;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Set;

import org.openrdf.model.vocabulary.OWL;

/**
 * <p>The reasoning data of an {@link Ontology}: its told axioms by kind, and the class, object property
 * and data property taxonomies computed from its told sub and equivalence axioms.</p>
 */
public final class KnowledgeBase {

	/**
	 * Top and bottom of the property taxonomies, built from the OWL namespace as BuiltInClasses
	 * does for classes.
	 */
	private static final ObjectProperty TOP_OBJECT_PROPERTY = new ObjectProperty(OWL.NAMESPACE + "topObjectProperty");

	private static final ObjectProperty BOTTOM_OBJECT_PROPERTY = new ObjectProperty(OWL.NAMESPACE + "bottomObjectProperty");

	private static final DataProperty TOP_DATA_PROPERTY = new DataProperty(OWL.NAMESPACE + "topDataProperty");

	private static final DataProperty BOTTOM_DATA_PROPERTY = new DataProperty(OWL.NAMESPACE + "bottomDataProperty");

	private final Ontology mOntology;

	/**
	 * Each type keeps its axioms in insertion order, and a repeated type and axiom pair is stored
	 * once.
	 */
	private final Multimap<AxiomType, Axiom> mAxioms = LinkedHashMultimap.create();

	private final Taxonomy<Expression> mClassTaxonomy;

	private final Taxonomy<Expression> mObjectPropertyTaxonomy;

	private final Taxonomy<Expression> mDataPropertyTaxonomy;

	public KnowledgeBase(final Ontology theOntology) {
		mOntology = theOntology;

		// Must run before the taxonomy calls below, because taxonomy reads the grouped axioms.
		for (Axiom aAxiom : theOntology.getAxioms()) {
			mAxioms.put(aAxiom.getType(), aAxiom);
		}

		mClassTaxonomy = taxonomy(NamedClass.class, theOntology.getClasses(), BuiltInClasses.THING, BuiltInClasses.NOTHING);
		mObjectPropertyTaxonomy = taxonomy(ObjectProperty.class, theOntology.getObjectProperties(), TOP_OBJECT_PROPERTY, BOTTOM_OBJECT_PROPERTY);
		mDataPropertyTaxonomy = taxonomy(DataProperty.class, theOntology.getDataProperties(), TOP_DATA_PROPERTY, BOTTOM_DATA_PROPERTY);
	}

	/**
	 * The taxonomy of the entities of one kind from the told sub axioms and the told equivalences (a
	 * pair of sub axioms) between entities of that kind.
	 */
	private Taxonomy<Expression> taxonomy(final Class<? extends Expression> theKind, final Set<? extends Expression> theEntities,
	                                      final Expression theTop, final Expression theBottom) {
		final Multimap<Expression, Expression> aSupers = HashMultimap.create();

		// Both arguments must be of the kind. With NamedClass, SUB_OF(a, ?x) on a class variable
		// is skipped, so variables never enter a taxonomy. Each such axiom needs at least two
		// arguments, or getArgument throws.
		for (Axiom aAxiom : mAxioms.get(AxiomType.SUB_OF)) {
			if (theKind.isInstance(aAxiom.getArgument(0)) && theKind.isInstance(aAxiom.getArgument(1))) {
				aSupers.put(aAxiom.getArgument(0), aAxiom.getArgument(1));
			}
		}

		// An equivalence adds links in both directions: EQUIVALENT(A, B) records B as a super of A
		// and A as a super of B. HashMultimap keeps each pair once.
		for (Axiom aAxiom : mAxioms.get(AxiomType.EQUIVALENT)) {
			if (theKind.isInstance(aAxiom.getArgument(0)) && theKind.isInstance(aAxiom.getArgument(1))) {
				aSupers.put(aAxiom.getArgument(0), aAxiom.getArgument(1));
				aSupers.put(aAxiom.getArgument(1), aAxiom.getArgument(0));
			}
		}

		return Taxonomy.<Expression>create(theEntities, aSupers, theTop, theBottom);
	}

	/**
	 * @return the told axioms of the given kind
	 */
	public Collection<Axiom> getAxioms(final AxiomType theType) {
		// For a kind with no axioms the multimap returns an empty collection, not null.
		return mAxioms.get(theType);
	}

	/**
	 * Delegates to the ontology on each call instead of keeping a set from construction.
	 */
	public Set<NamedClass> getClasses() {
		return mOntology.getClasses();
	}

	public Set<ObjectProperty> getObjectProperties() {
		return mOntology.getObjectProperties();
	}

	public Set<DataProperty> getDataProperties() {
		return mOntology.getDataProperties();
	}

	public Set<AnnotationProperty> getAnnotationProperties() {
		return mOntology.getAnnotationProperties();
	}

	public Taxonomy<Expression> getClassTaxonomy() {
		return mClassTaxonomy;
	}

	public Taxonomy<Expression> getObjectPropertyTaxonomy() {
		return mObjectPropertyTaxonomy;
	}

	public Taxonomy<Expression> getDataPropertyTaxonomy() {
		return mDataPropertyTaxonomy;
	}
}
