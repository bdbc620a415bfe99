/*
 * Translates OWL axioms into RDF triples and adds them to one graph. Each call to write picks a
 * mapping by the axiom's runtime type, and an axiom type it does not list is rejected with an
 * exception. Class expressions go through resource, which recurses into operands and fillers,
 * building blank-node subtrees whose triples are added before the node itself is returned.
 * Anonymous individuals are remembered across calls in one map, so every axiom written by the same
 * instance reuses the same blank node for the same individual. Whatever reads the graph afterwards
 * gets the triples in the order they were added.
 */
package com.clarkparsia.owl.translation;

import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.axioms.ClassAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyDomain;
import com.clarkparsia.owl.model.core.axioms.DataPropertyRange;
import com.clarkparsia.owl.model.core.axioms.Declaration;
import com.clarkparsia.owl.model.core.axioms.DifferentIndividuals;
import com.clarkparsia.owl.model.core.axioms.DisjointClasses;
import com.clarkparsia.owl.model.core.axioms.EquivalentClasses;
import com.clarkparsia.owl.model.core.axioms.FunctionalDataProperty;
import com.clarkparsia.owl.model.core.axioms.FunctionalObjectProperty;
import com.clarkparsia.owl.model.core.axioms.InverseFunctionalObjectProperty;
import com.clarkparsia.owl.model.core.axioms.InverseObjectProperties;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyDomain;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyRange;
import com.clarkparsia.owl.model.core.axioms.SameIndividual;
import com.clarkparsia.owl.model.core.axioms.SubClassOf;
import com.clarkparsia.owl.model.core.axioms.SubDataPropertyOf;
import com.clarkparsia.owl.model.core.axioms.SubObjectPropertyOf;
import com.clarkparsia.owl.model.core.axioms.SymmetricObjectProperty;
import com.clarkparsia.owl.model.core.axioms.TransitiveObjectProperty;
import com.clarkparsia.owl.model.core.terms.AnonymousIndividual;
import com.clarkparsia.owl.model.core.terms.ClassExpression;
import com.clarkparsia.owl.model.core.terms.DataAllValuesFrom;
import com.clarkparsia.owl.model.core.terms.DataExactCardinality;
import com.clarkparsia.owl.model.core.terms.DataHasValue;
import com.clarkparsia.owl.model.core.terms.DataMaxCardinality;
import com.clarkparsia.owl.model.core.terms.DataMinCardinality;
import com.clarkparsia.owl.model.core.terms.DataProperty;
import com.clarkparsia.owl.model.core.terms.DataSomeValuesFrom;
import com.clarkparsia.owl.model.core.terms.Datatype;
import com.clarkparsia.owl.model.core.terms.Entity;
import com.clarkparsia.owl.model.core.terms.Individual;
import com.clarkparsia.owl.model.core.terms.Literal;
import com.clarkparsia.owl.model.core.terms.NamedClass;
import com.clarkparsia.owl.model.core.terms.NamedIndividual;
import com.clarkparsia.owl.model.core.terms.ObjectAllValuesFrom;
import com.clarkparsia.owl.model.core.terms.ObjectComplementOf;
import com.clarkparsia.owl.model.core.terms.ObjectExactCardinality;
import com.clarkparsia.owl.model.core.terms.ObjectHasValue;
import com.clarkparsia.owl.model.core.terms.ObjectIntersectionOf;
import com.clarkparsia.owl.model.core.terms.ObjectMaxCardinality;
import com.clarkparsia.owl.model.core.terms.ObjectMinCardinality;
import com.clarkparsia.owl.model.core.terms.ObjectOneOf;
import com.clarkparsia.owl.model.core.terms.ObjectProperty;
import com.clarkparsia.owl.model.core.terms.ObjectSomeValuesFrom;
import com.clarkparsia.owl.model.core.terms.ObjectUnionOf;
import com.clarkparsia.owl.model.core.terms.PlainLiteral;
import com.clarkparsia.owl.model.core.terms.TypedLiteral;
import com.clarkparsia.rdf.factory.RdfFactory;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Writes axioms as RDF statements, following the OWL 2 mapping to RDF graphs; the inverse of
 * {@link StatementReader}. Class expressions become blank nodes.</p>
 */
final class StatementWriter {

	/**
	 * Creates every node, predicate and literal written; the type parameters fix values, resources
	 * and URIs to the Sesame model types the graph accepts.
	 */
	private final RdfFactory<?, ?, Value, Resource, URI, ?> mFactory;

	/**
	 * Receives every triple, and only through add.
	 */
	private final Graph mGraph;

	/**
	 * Keyed by the individual itself in a HashMap, so equal anonymous individuals map to one blank
	 * node for the writer's lifetime.
	 */
	private final Map<Individual, Resource> mAnonymous = Maps.newHashMap();

	StatementWriter(final RdfFactory<?, ?, Value, Resource, URI, ?> theFactory, final Graph theGraph) {
		mFactory = theFactory;
		mGraph = theGraph;
	}

	/**
	 * The predicate is rebuilt from its string by the factory, so vocabulary constants such as
	 * RDF.TYPE reach the graph as factory-made URIs.
	 */
	private void add(final Resource theSubj, final URI thePred, final Value theObj) {
		mGraph.add(theSubj, mFactory.createPredicate(thePred.stringValue()), theObj);
	}

	private Resource uri(final Entity theEntity) {
		return mFactory.createResource(theEntity.getUri());
	}

	private Resource uri(final URI theUri) {
		return mFactory.createResource(theUri.stringValue());
	}

	/**
	 * Writes the triples for one axiom, or throws IllegalArgumentException when its type matches
	 * no branch below.
	 */
	void write(final Axiom theAxiom) {
		if (theAxiom instanceof Declaration) {
			Entity aEntity = ((Declaration) theAxiom).getEntity();
			// A declaration of a NamedIndividual, for instance, yields entity rdf:type
			// owl:NamedIndividual; any other entity kind leaves aType null and nothing is written.
			URI aType = aEntity instanceof NamedClass ? OWL.CLASS
			            : aEntity instanceof ObjectProperty ? OWL.OBJECTPROPERTY
			            : aEntity instanceof DataProperty ? OWL.DATATYPEPROPERTY
			            : aEntity instanceof Datatype ? RDFS.DATATYPE
			            : aEntity instanceof NamedIndividual ? OWL2.NAMED_INDIVIDUAL : null;
			if (aType != null) {
				add(uri(aEntity), RDF.TYPE, uri(aType));
			}
		}
		else if (theAxiom instanceof SubClassOf) {
			SubClassOf aAx = (SubClassOf) theAxiom;
			// Both sides go through resource, so a complex sub- or superclass becomes the root of
			// a blank-node subtree.
			add(resource(aAx.getSubClass()), RDFS.SUBCLASSOF, resource(aAx.getSuperClass()));
		}
		else if (theAxiom instanceof EquivalentClasses) {
			pairwise(((EquivalentClasses) theAxiom).getClasses(), OWL.EQUIVALENTCLASS);
		}
		else if (theAxiom instanceof DisjointClasses) {
			// Every class is turned into a node first, so allPairs can relate them by index; three
			// classes give three disjointWith triples.
			List<Resource> aNodes = Lists.newArrayList();
			for (ClassExpression aClass : ((DisjointClasses) theAxiom).getClasses()) {
				aNodes.add(resource(aClass));
			}
			allPairs(aNodes, OWL.DISJOINTWITH);
		}
		else if (theAxiom instanceof ClassAssertion) {
			ClassAssertion aAx = (ClassAssertion) theAxiom;
			add(individual(aAx.getIndividual()), RDF.TYPE, resource(aAx.getClassExpression()));
		}
		else if (theAxiom instanceof ObjectPropertyAssertion) {
			ObjectPropertyAssertion aAx = (ObjectPropertyAssertion) theAxiom;
			// The property is written as the predicate itself, via uriOf, rather than as a subject
			// node.
			add(individual(aAx.getSubject()), uriOf(aAx.getProperty()), individual(aAx.getObject()));
		}
		else if (theAxiom instanceof DataPropertyAssertion) {
			DataPropertyAssertion aAx = (DataPropertyAssertion) theAxiom;
			add(individual(aAx.getSubject()), uriOf(aAx.getProperty()), literal(aAx.getValue()));
		}
		else if (theAxiom instanceof ObjectPropertyDomain) {
			ObjectPropertyDomain aAx = (ObjectPropertyDomain) theAxiom;
			add(uri(aAx.getProperty()), RDFS.DOMAIN, resource(aAx.getDomain()));
		}
		else if (theAxiom instanceof ObjectPropertyRange) {
			ObjectPropertyRange aAx = (ObjectPropertyRange) theAxiom;
			add(uri(aAx.getProperty()), RDFS.RANGE, resource(aAx.getRange()));
		}
		else if (theAxiom instanceof DataPropertyDomain) {
			DataPropertyDomain aAx = (DataPropertyDomain) theAxiom;
			// The extra typing triple marks the property as a datatype property alongside its
			// domain.
			add(uri(aAx.getProperty()), RDF.TYPE, uri(OWL.DATATYPEPROPERTY));
			add(uri(aAx.getProperty()), RDFS.DOMAIN, resource(aAx.getDomain()));
		}
		else if (theAxiom instanceof DataPropertyRange) {
			DataPropertyRange aAx = (DataPropertyRange) theAxiom;
			// The range is a datatype, written as a plain URI via uri rather than through
			// resource.
			add(uri(aAx.getProperty()), RDFS.RANGE, uri(aAx.getRange()));
		}
		else if (theAxiom instanceof SubObjectPropertyOf) {
			SubObjectPropertyOf aAx = (SubObjectPropertyOf) theAxiom;
			add(uri(aAx.getSubProperty()), RDFS.SUBPROPERTYOF, uri(aAx.getSuperProperty()));
		}
		else if (theAxiom instanceof SubDataPropertyOf) {
			SubDataPropertyOf aAx = (SubDataPropertyOf) theAxiom;
			// Typed again as a datatype property, as for domains, before the subproperty triple.
			add(uri(aAx.getSubProperty()), RDF.TYPE, uri(OWL.DATATYPEPROPERTY));
			add(uri(aAx.getSubProperty()), RDFS.SUBPROPERTYOF, uri(aAx.getSuperProperty()));
		}
		else if (theAxiom instanceof InverseObjectProperties) {
			InverseObjectProperties aAx = (InverseObjectProperties) theAxiom;
			add(uri(aAx.getFirst()), OWL.INVERSEOF, uri(aAx.getSecond()));
		}
		else if (theAxiom instanceof FunctionalObjectProperty) {
			add(uri(((FunctionalObjectProperty) theAxiom).getProperty()), RDF.TYPE, uri(OWL.FUNCTIONALPROPERTY));
		}
		else if (theAxiom instanceof FunctionalDataProperty) {
			// The node is built once and shared by both typing triples.
			Resource aProp = uri(((FunctionalDataProperty) theAxiom).getProperty());
			add(aProp, RDF.TYPE, uri(OWL.DATATYPEPROPERTY));
			add(aProp, RDF.TYPE, uri(OWL.FUNCTIONALPROPERTY));
		}
		else if (theAxiom instanceof InverseFunctionalObjectProperty) {
			add(uri(((InverseFunctionalObjectProperty) theAxiom).getProperty()), RDF.TYPE, uri(OWL.INVERSEFUNCTIONALPROPERTY));
		}
		else if (theAxiom instanceof TransitiveObjectProperty) {
			add(uri(((TransitiveObjectProperty) theAxiom).getProperty()), RDF.TYPE, uri(OWL.TRANSITIVEPROPERTY));
		}
		else if (theAxiom instanceof SymmetricObjectProperty) {
			add(uri(((SymmetricObjectProperty) theAxiom).getProperty()), RDF.TYPE, uri(OWL.SYMMETRICPROPERTY));
		}
		else if (theAxiom instanceof SameIndividual) {
			// Individuals are chained rather than paired: a, b, c give a sameAs b and b sameAs c,
			// which is two triples instead of three.
			chain(((SameIndividual) theAxiom).getIndividuals(), OWL.SAMEAS);
		}
		else if (theAxiom instanceof DifferentIndividuals) {
			// Unlike sameAs, every pair is written, so n individuals give n(n-1)/2 differentFrom
			// triples.
			List<Resource> aNodes = Lists.newArrayList();
			for (Individual aInd : ((DifferentIndividuals) theAxiom).getIndividuals()) {
				aNodes.add(individual(aInd));
			}
			allPairs(aNodes, OWL.DIFFERENTFROM);
		}
		else {
			throw new IllegalArgumentException("Cannot write axiom: " + theAxiom);
		}
	}

	/**
	 * Turns an entity into a predicate URI, for use where the property sits in the predicate
	 * position of an assertion.
	 */
	private URI uriOf(final Entity theEntity) {
		return mFactory.createPredicate(theEntity.getUri());
	}

	/**
	 * The first class is related to each of the others, which is what the reader makes back into one axiom
	 * when there are two classes.
	 */
	private void pairwise(final Collection<ClassExpression> theClasses, final URI thePred) {
		// For classes A, B, C this writes A equivalentClass B and A equivalentClass C. An empty
		// collection makes getFirst return null, and resource(null) falls through to its final
		// throw.
		Resource aFirst = resource(Iterables.getFirst(theClasses, null));
		for (ClassExpression aClass : Iterables.skip(theClasses, 1)) {
			add(aFirst, thePred, resource(aClass));
		}
	}

	/**
	 * Since j starts at i + 1, each unordered pair is written once and no node is related to
	 * itself.
	 */
	private void allPairs(final List<Resource> theNodes, final URI thePred) {
		for (int i = 0; i < theNodes.size(); i++) {
			for (int j = i + 1; j < theNodes.size(); j++) {
				add(theNodes.get(i), thePred, theNodes.get(j));
			}
		}
	}

	private void chain(final Collection<Individual> theIndividuals, final URI thePred) {
		// Copied to a list so neighbours can be reached by index.
		List<Individual> aInds = Lists.newArrayList(theIndividuals);
		for (int i = 0; i + 1 < aInds.size(); i++) {
			add(individual(aInds.get(i)), thePred, individual(aInds.get(i + 1)));
		}
	}

	/**
	 * Returns a URI for a named individual, and for an anonymous one the blank node minted on its
	 * first use.
	 */
	private Resource individual(final Individual theIndividual) {
		if (theIndividual instanceof AnonymousIndividual) {
			Resource aNode = mAnonymous.get(theIndividual);
			if (aNode == null) {
				aNode = mFactory.createResource();
				mAnonymous.put(theIndividual, aNode);
			}
			return aNode;
		}
		// Anything that is not anonymous is cast to NamedIndividual, so another Individual subtype
		// would fail with ClassCastException.
		return uri((NamedIndividual) theIndividual);
	}

	/**
	 * A typed literal carries its datatype URI; a plain literal gets a language tag only when its
	 * language is not null.
	 */
	private Value literal(final Literal theLiteral) {
		if (theLiteral instanceof TypedLiteral) {
			return mFactory.createTypedLiteral(theLiteral.getLexicalForm(), ((TypedLiteral) theLiteral).getDatatype().getUri());
		}
		String aLang = ((PlainLiteral) theLiteral).getLanguage();
		return aLang == null ? mFactory.createPlainLiteral(theLiteral.getLexicalForm()) : mFactory.createPlainLiteral(theLiteral.getLexicalForm(), aLang);
	}

	/**
	 * Builds an RDF collection back to front from rdf:nil, so each new cell's rest is the list
	 * already built. For [a, b] cell2 gets first b and rest nil, then cell1 gets first a and rest
	 * cell2, and cell1 is returned. An empty list returns rdf:nil.
	 */
	private Resource list(final List<? extends Value> theValues) {
		Resource aList = uri(RDF.NIL);
		for (int i = theValues.size() - 1; i >= 0; i--) {
			Resource aCell = mFactory.createResource();
			add(aCell, RDF.FIRST, theValues.get(i));
			add(aCell, RDF.REST, aList);
			aList = aCell;
		}
		return aList;
	}

	private Value cardinality(final int theCardinality) {
		// A count of 2 becomes "2" typed as xsd:nonNegativeInteger.
		return mFactory.createTypedLiteral(String.valueOf(theCardinality), XMLSchema.NON_NEGATIVE_INTEGER.stringValue());
	}

	/**
	 * Creates a fresh blank node typed owl:Restriction and bound to the property; callers add the
	 * restriction-specific triple.
	 */
	private Resource restriction(final Entity theProperty) {
		Resource aNode = mFactory.createResource();
		add(aNode, RDF.TYPE, uri(OWL.RESTRICTION));
		add(aNode, OWL.ONPROPERTY, uri(theProperty));
		return aNode;
	}

	/**
	 * A filler whose string equals the top gives the unqualified form. ObjectMinCardinality 1 over
	 * owl:Thing writes owl:minCardinality 1, while the same count over class C writes the
	 * qualified predicate with 1 plus onClass C.
	 */
	private Resource cardinality(final Entity theProperty, final int theCardinality, final Resource theFiller, final URI theUnqualified,
	                             final URI theQualified, final URI theOnFiller, final URI theTop) {
		Resource aNode = restriction(theProperty);
		if (theFiller.stringValue().equals(theTop.stringValue())) {
			add(aNode, theUnqualified, cardinality(theCardinality));
		}
		else {
			add(aNode, theQualified, cardinality(theCardinality));
			add(aNode, theOnFiller, theFiller);
		}
		return aNode;
	}

	/**
	 * Named classes become their URI and add no triples; every other supported expression gets a
	 * new blank node, described by the triples added below.
	 */
	Resource resource(final ClassExpression theExpr) {
		if (theExpr instanceof NamedClass) {
			return uri((NamedClass) theExpr);
		}

		Resource aNode;
		// The boolean connectives share one shape: a blank node typed owl:Class, then either
		// complementOf or a list-valued predicate.
		if (theExpr instanceof ObjectIntersectionOf || theExpr instanceof ObjectUnionOf || theExpr instanceof ObjectComplementOf) {
			aNode = mFactory.createResource();
			add(aNode, RDF.TYPE, uri(OWL.CLASS));

			if (theExpr instanceof ObjectComplementOf) {
				add(aNode, OWL.COMPLEMENTOF, resource(((ObjectComplementOf) theExpr).getOperand()));
			}
			else {
				List<Resource> aOps = Lists.newArrayList();
				// Operands are resolved recursively before the list is built, so the triples of
				// nested expressions precede the list cells in the graph.
				for (ClassExpression aOp : theExpr instanceof ObjectIntersectionOf ? ((ObjectIntersectionOf) theExpr).getOperands() : ((ObjectUnionOf) theExpr).getOperands()) {
					aOps.add(resource(aOp));
				}
				add(aNode, theExpr instanceof ObjectIntersectionOf ? OWL.INTERSECTIONOF : OWL.UNIONOF, list(aOps));
			}
		}
		else if (theExpr instanceof ObjectOneOf) {
			aNode = mFactory.createResource();
			add(aNode, RDF.TYPE, uri(OWL.CLASS));
			List<Resource> aInds = Lists.newArrayList();
			for (Individual aInd : ((ObjectOneOf) theExpr).getIndividuals()) {
				aInds.add(individual(aInd));
			}
			// The individuals, named or blank, form an RDF list under owl:oneOf.
			add(aNode, OWL.ONEOF, list(aInds));
		}
		else if (theExpr instanceof ObjectSomeValuesFrom) {
			ObjectSomeValuesFrom aExpr = (ObjectSomeValuesFrom) theExpr;
			aNode = restriction(aExpr.getProperty());
			add(aNode, OWL.SOMEVALUESFROM, resource(aExpr.getFiller()));
		}
		else if (theExpr instanceof ObjectAllValuesFrom) {
			ObjectAllValuesFrom aExpr = (ObjectAllValuesFrom) theExpr;
			aNode = restriction(aExpr.getProperty());
			add(aNode, OWL.ALLVALUESFROM, resource(aExpr.getFiller()));
		}
		else if (theExpr instanceof ObjectHasValue) {
			ObjectHasValue aExpr = (ObjectHasValue) theExpr;
			aNode = restriction(aExpr.getProperty());
			add(aNode, OWL.HASVALUE, individual(aExpr.getValue()));
		}
		else if (theExpr instanceof DataSomeValuesFrom) {
			DataSomeValuesFrom aExpr = (DataSomeValuesFrom) theExpr;
			aNode = restriction(aExpr.getProperty());
			// Data fillers are datatypes and are written as their URI, not through resource.
			add(aNode, OWL.SOMEVALUESFROM, uri(aExpr.getFiller()));
		}
		else if (theExpr instanceof DataAllValuesFrom) {
			DataAllValuesFrom aExpr = (DataAllValuesFrom) theExpr;
			aNode = restriction(aExpr.getProperty());
			add(aNode, OWL.ALLVALUESFROM, uri(aExpr.getFiller()));
		}
		else if (theExpr instanceof DataHasValue) {
			DataHasValue aExpr = (DataHasValue) theExpr;
			aNode = restriction(aExpr.getProperty());
			add(aNode, OWL.HASVALUE, literal(aExpr.getValue()));
		}
		else if (theExpr instanceof ObjectMinCardinality) {
			ObjectMinCardinality aExpr = (ObjectMinCardinality) theExpr;
			// Object cardinalities use owl:Thing as the top and onClass for the filler; the data
			// variants below use rdfs:Literal and onDataRange instead.
			aNode = cardinality(aExpr.getProperty(), aExpr.getCardinality(), resource(aExpr.getFiller()), OWL.MINCARDINALITY, OWL2.MIN_QUALIFIED_CARDINALITY, OWL2.ON_CLASS, OWL.THING);
		}
		else if (theExpr instanceof ObjectMaxCardinality) {
			ObjectMaxCardinality aExpr = (ObjectMaxCardinality) theExpr;
			aNode = cardinality(aExpr.getProperty(), aExpr.getCardinality(), resource(aExpr.getFiller()), OWL.MAXCARDINALITY, OWL2.MAX_QUALIFIED_CARDINALITY, OWL2.ON_CLASS, OWL.THING);
		}
		else if (theExpr instanceof ObjectExactCardinality) {
			ObjectExactCardinality aExpr = (ObjectExactCardinality) theExpr;
			aNode = cardinality(aExpr.getProperty(), aExpr.getCardinality(), resource(aExpr.getFiller()), OWL.CARDINALITY, OWL2.QUALIFIED_CARDINALITY, OWL2.ON_CLASS, OWL.THING);
		}
		else if (theExpr instanceof DataMinCardinality) {
			DataMinCardinality aExpr = (DataMinCardinality) theExpr;
			aNode = cardinality(aExpr.getProperty(), aExpr.getCardinality(), uri(aExpr.getFiller()), OWL.MINCARDINALITY, OWL2.MIN_QUALIFIED_CARDINALITY, OWL2.ON_DATA_RANGE, RDFS.LITERAL);
		}
		else if (theExpr instanceof DataMaxCardinality) {
			DataMaxCardinality aExpr = (DataMaxCardinality) theExpr;
			aNode = cardinality(aExpr.getProperty(), aExpr.getCardinality(), uri(aExpr.getFiller()), OWL.MAXCARDINALITY, OWL2.MAX_QUALIFIED_CARDINALITY, OWL2.ON_DATA_RANGE, RDFS.LITERAL);
		}
		else if (theExpr instanceof DataExactCardinality) {
			DataExactCardinality aExpr = (DataExactCardinality) theExpr;
			aNode = cardinality(aExpr.getProperty(), aExpr.getCardinality(), uri(aExpr.getFiller()), OWL.CARDINALITY, OWL2.QUALIFIED_CARDINALITY, OWL2.ON_DATA_RANGE, RDFS.LITERAL);
		}
		else {
			throw new IllegalArgumentException("Cannot write class expression: " + theExpr);
		}

		return aNode;
	}
}
