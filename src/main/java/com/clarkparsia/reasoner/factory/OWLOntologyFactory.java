/*
 * Translates axioms of the OWL structural model into the reasoner's own axioms and wraps them in
 * an Ontology or a KnowledgeBase. createOntology feeds each input axiom, in order, to convert.
 * convert tests the axiom's kind through a chain of instanceof checks and appends zero or more
 * translated axioms to one shared list. named, individual and entity map the input's terms onto
 * the reasoner's terms. A class position takes only a named class: an axiom that holds any other
 * class expression there is dropped, reduced to a declaration, or split pairwise, while property
 * positions are read straight from their URIs.
 */
package com.clarkparsia.reasoner.factory;

import com.clarkparsia.owl.model.core.axioms.ClassAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyDomain;
import com.clarkparsia.owl.model.core.axioms.DataPropertyRange;
import com.clarkparsia.owl.model.core.axioms.Declaration;
import com.clarkparsia.owl.model.core.axioms.DisjointClasses;
import com.clarkparsia.owl.model.core.axioms.EquivalentClasses;
import com.clarkparsia.owl.model.core.axioms.FunctionalDataProperty;
import com.clarkparsia.owl.model.core.axioms.FunctionalObjectProperty;
import com.clarkparsia.owl.model.core.axioms.InverseFunctionalObjectProperty;
import com.clarkparsia.owl.model.core.axioms.InverseObjectProperties;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyDomain;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyRange;
import com.clarkparsia.owl.model.core.axioms.SubClassOf;
import com.clarkparsia.owl.model.core.axioms.SubDataPropertyOf;
import com.clarkparsia.owl.model.core.axioms.SubObjectPropertyOf;
import com.clarkparsia.owl.model.core.axioms.SymmetricObjectProperty;
import com.clarkparsia.owl.model.core.axioms.TransitiveObjectProperty;
import com.clarkparsia.owl.model.core.terms.AnonymousIndividual;
import com.clarkparsia.owl.model.core.terms.Entity;
import com.clarkparsia.owl.model.core.terms.PlainLiteral;
import com.clarkparsia.owl.model.core.terms.TypedLiteral;
import com.clarkparsia.reasoner.core.kb.KnowledgeBase;
import com.clarkparsia.reasoner.core.model.Expressions;
import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.clarkparsia.reasoner.core.model.axiom.AxiomType;
import com.clarkparsia.reasoner.core.model.expression.Expression;
import com.clarkparsia.reasoner.core.model.expression.Individual;
import com.clarkparsia.reasoner.core.model.expression.NamedClass;
import com.clarkparsia.reasoner.core.ontology.Ontology;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Makes {@link Ontology}s of the reasoner's model from the axioms of the OWL structural model read
 * from RDF. The reasoner works on named terms: an axiom is kept when its classes are named, the parts of
 * an axiom over several classes are kept pairwise for the named ones, and other axioms are dropped.</p>
 */
public final class OWLOntologyFactory {

	/**
	 * One shared instance; the class holds no state besides its vocabulary, and the conversion
	 * helpers are static.
	 */
	public static final OWLOntologyFactory INSTANCE = new OWLOntologyFactory();

	private final OWLVocabulary mVocabulary = new OWLVocabulary();

	private OWLOntologyFactory() {
	}

	public OWLVocabulary getVocabulary() {
		return mVocabulary;
	}

	/**
	 * @param theAxioms the axioms, e.g. those of a TBox
	 * @return the ontology of the axioms over named terms
	 */
	public Ontology createOntology(final Iterable<? extends com.clarkparsia.owl.model.core.axioms.Axiom> theAxioms) {
		// One list collects the output of every convert call, and its order follows the input
		// axioms.
		final List<Axiom> aAxioms = Lists.newArrayList();

		for (com.clarkparsia.owl.model.core.axioms.Axiom aAxiom : theAxioms) {
			convert(aAxiom, aAxioms);
		}

		// Ontology keeps axioms in a set, so a repeated declaration counts once when the axioms
		// compare equal, e.g. a class named in several equivalence axioms.
		return new Ontology(aAxioms);
	}

	/**
	 * @param theAxioms the axioms, e.g. those of a TBox
	 * @return the knowledge base of the ontology of the axioms
	 */
	public KnowledgeBase createKnowledgeBase(final Iterable<? extends com.clarkparsia.owl.model.core.axioms.Axiom> theAxioms) {
		// Builds the ontology first, so the knowledge base sees the same filtered axioms.
		return new KnowledgeBase(createOntology(theAxioms));
	}

	/**
	 * The first matching branch wins; an axiom of a kind that no branch tests adds nothing.
	 */
	private static void convert(final com.clarkparsia.owl.model.core.axioms.Axiom theAxiom, final List<Axiom> theResult) {
		if (theAxiom instanceof Declaration) {
			// entity returns null for kinds it does not map, and then no declaration is added.
			final Expression aEntity = entity(((Declaration) theAxiom).getEntity());
			if (aEntity != null) {
				theResult.add(new Axiom(AxiomType.DECLARATION, aEntity));
			}
		}
		else if (theAxiom instanceof SubClassOf) {
			final NamedClass aSub = named(((SubClassOf) theAxiom).getSubClass());
			final NamedClass aSup = named(((SubClassOf) theAxiom).getSuperClass());
			// Kept as a sub-class axiom only when both sides are named classes.
			if (aSub != null && aSup != null) {
				theResult.add(aSub.subClassOf(aSup));
			}
			// a named class still enters the ontology when the other side is not named
			else if (aSub != null || aSup != null) {
				// E.g. A under an unnamed restriction yields just a declaration of A; with neither
				// side named nothing is added.
				theResult.add(new Axiom(AxiomType.DECLARATION, aSub != null ? aSub : aSup));
			}
		}
		else if (theAxiom instanceof EquivalentClasses || theAxiom instanceof DisjointClasses) {
			final List<NamedClass> aClasses = Lists.newArrayList();
			// Classes that are not named are skipped; the named ones keep their order of
			// appearance.
			for (com.clarkparsia.owl.model.core.terms.ClassExpression aClass : theAxiom instanceof EquivalentClasses
			                                                                  ? ((EquivalentClasses) theAxiom).getClasses()
			                                                                  : ((DisjointClasses) theAxiom).getClasses()) {
				if (named(aClass) != null) {
					aClasses.add(named(aClass));
				}
			}
			// For named A, B, C this yields declaration A, A-B, A-C, declaration B, B-C,
			// declaration C. That is n declarations and n(n-1)/2 pairs, so a lone named class is
			// still declared and an axiom with no named class adds nothing.
			for (int i = 0; i < aClasses.size(); i++) {
				theResult.add(new Axiom(AxiomType.DECLARATION, aClasses.get(i)));
				for (int j = i + 1; j < aClasses.size(); j++) {
					// Each pair is stored once, with the earlier class first; the query engine's
					// Disjoint relation checks both argument positions.
					theResult.add(theAxiom instanceof EquivalentClasses
					              ? aClasses.get(i).equivalentTo(aClasses.get(j))
					              : aClasses.get(i).disjointWith(aClasses.get(j)));
				}
			}
		}
		else if (theAxiom instanceof SubObjectPropertyOf) {
			// Property axioms are always kept: both properties are taken by URI, with no check
			// like the one made for classes.
			theResult.add(Expressions.objectProperty(((SubObjectPropertyOf) theAxiom).getSubProperty().getUri())
			                         .subPropertyOf(Expressions.objectProperty(((SubObjectPropertyOf) theAxiom).getSuperProperty().getUri())));
		}
		else if (theAxiom instanceof SubDataPropertyOf) {
			theResult.add(Expressions.dataProperty(((SubDataPropertyOf) theAxiom).getSubProperty().getUri())
			                         .subPropertyOf(Expressions.dataProperty(((SubDataPropertyOf) theAxiom).getSuperProperty().getUri())));
		}
		else if (theAxiom instanceof InverseObjectProperties) {
			// One axiom per told pair; the query engine's Inverse relation stores it in both
			// directions.
			theResult.add(Expressions.objectProperty(((InverseObjectProperties) theAxiom).getFirst().getUri())
			                         .inverseOf(Expressions.objectProperty(((InverseObjectProperties) theAxiom).getSecond().getUri())));
		}
		else if (theAxiom instanceof ObjectPropertyDomain) {
			// A domain that is not a named class drops the whole axiom, unlike a data property
			// range, which is always kept.
			final NamedClass aClass = named(((ObjectPropertyDomain) theAxiom).getDomain());
			if (aClass != null) {
				theResult.add(Expressions.objectProperty(((ObjectPropertyDomain) theAxiom).getProperty().getUri()).domain(aClass));
			}
		}
		else if (theAxiom instanceof ObjectPropertyRange) {
			final NamedClass aClass = named(((ObjectPropertyRange) theAxiom).getRange());
			if (aClass != null) {
				theResult.add(Expressions.objectProperty(((ObjectPropertyRange) theAxiom).getProperty().getUri()).range(aClass));
			}
		}
		else if (theAxiom instanceof DataPropertyDomain) {
			final NamedClass aClass = named(((DataPropertyDomain) theAxiom).getDomain());
			if (aClass != null) {
				theResult.add(Expressions.dataProperty(((DataPropertyDomain) theAxiom).getProperty().getUri()).domain(aClass));
			}
		}
		else if (theAxiom instanceof DataPropertyRange) {
			// The range is read as a datatype by its URI.
			theResult.add(Expressions.dataProperty(((DataPropertyRange) theAxiom).getProperty().getUri())
			                         .range(Expressions.datatype(((DataPropertyRange) theAxiom).getRange().getUri())));
		}
		else if (theAxiom instanceof FunctionalObjectProperty) {
			theResult.add(Expressions.objectProperty(((FunctionalObjectProperty) theAxiom).getProperty().getUri()).functional());
		}
		else if (theAxiom instanceof InverseFunctionalObjectProperty) {
			theResult.add(Expressions.objectProperty(((InverseFunctionalObjectProperty) theAxiom).getProperty().getUri()).inverseFunctional());
		}
		else if (theAxiom instanceof SymmetricObjectProperty) {
			theResult.add(Expressions.objectProperty(((SymmetricObjectProperty) theAxiom).getProperty().getUri()).symmetric());
		}
		else if (theAxiom instanceof TransitiveObjectProperty) {
			theResult.add(Expressions.objectProperty(((TransitiveObjectProperty) theAxiom).getProperty().getUri()).transitive());
		}
		else if (theAxiom instanceof FunctionalDataProperty) {
			theResult.add(Expressions.dataProperty(((FunctionalDataProperty) theAxiom).getProperty().getUri()).functional());
		}
		else if (theAxiom instanceof ClassAssertion) {
			final NamedClass aClass = named(((ClassAssertion) theAxiom).getClassExpression());
			if (aClass != null) {
				// A class assertion with an unnamed class is dropped; the individual may be named
				// or anonymous.
				theResult.add(individual(((ClassAssertion) theAxiom).getIndividual()).type(aClass));
			}
		}
		else if (theAxiom instanceof ObjectPropertyAssertion) {
			final ObjectPropertyAssertion aAssertion = (ObjectPropertyAssertion) theAxiom;
			// Object property values are always kept; both ends go through individual, so
			// anonymous ones keep their node id.
			theResult.add(individual(aAssertion.getSubject()).objectPropertyValue(Expressions.objectProperty(aAssertion.getProperty().getUri()),
			                                                                       individual(aAssertion.getObject())));
		}
		else if (theAxiom instanceof DataPropertyAssertion) {
			final DataPropertyAssertion aAssertion = (DataPropertyAssertion) theAxiom;
			final com.clarkparsia.owl.model.core.terms.Literal aValue = aAssertion.getValue();
			// A typed literal keeps its datatype. Otherwise a plain literal with a language tag
			// becomes a tagged literal, and anything else becomes a literal with only its label:
			// e.g. "5" typed, "chat" tagged fr, or a bare "chat".
			theResult.add(individual(aAssertion.getSubject()).dataPropertyValue(
				Expressions.dataProperty(aAssertion.getProperty().getUri()),
				aValue instanceof TypedLiteral
				? Expressions.typedLiteral(aValue.getLexicalForm(), Expressions.datatype(((TypedLiteral) aValue).getDatatype().getUri()))
				: aValue instanceof PlainLiteral && ((PlainLiteral) aValue).getLanguage() != null
				  ? Expressions.langLiteral(aValue.getLexicalForm(), ((PlainLiteral) aValue).getLanguage())
				  : Expressions.plainLiteral(aValue.getLexicalForm())));
		}
	}

	/**
	 * @return the named class, or null for a class expression that is not named
	 */
	private static NamedClass named(final com.clarkparsia.owl.model.core.terms.ClassExpression theClass) {
		// Only the structural model's named class maps; the null returned here is what makes
		// callers drop, declare or skip.
		return theClass instanceof com.clarkparsia.owl.model.core.terms.NamedClass
		       ? Expressions.namedClass(((Entity) theClass).getUri())
		       : null;
	}

	private static Individual individual(final com.clarkparsia.owl.model.core.terms.Individual theIndividual) {
		// Anonymous individuals map by their node id, all others by their URI.
		return theIndividual instanceof AnonymousIndividual
		       ? Expressions.anonymousIndividual(((AnonymousIndividual) theIndividual).getId())
		       : Expressions.namedIndividual(((Entity) theIndividual).getUri());
	}

	/**
	 * @return the entity of the reasoner's model, or null for a kind it does not keep
	 */
	private static Expression entity(final Entity theEntity) {
		// Only classes, object properties, data properties and named individuals map; any other
		// entity gives null, and its declaration is dropped.
		if (theEntity instanceof com.clarkparsia.owl.model.core.terms.NamedClass) {
			return Expressions.namedClass(theEntity.getUri());
		}
		else if (theEntity instanceof com.clarkparsia.owl.model.core.terms.ObjectProperty) {
			return Expressions.objectProperty(theEntity.getUri());
		}
		else if (theEntity instanceof com.clarkparsia.owl.model.core.terms.DataProperty) {
			return Expressions.dataProperty(theEntity.getUri());
		}
		else if (theEntity instanceof com.clarkparsia.owl.model.core.terms.NamedIndividual) {
			return Expressions.namedIndividual(theEntity.getUri());
		}
		return null;
	}
}
