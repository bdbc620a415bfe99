/*
 * Turns RDF statements into axioms in two passes. The first pass indexes every statement by
 * subject and notes which resources are typed as data properties or datatypes, because those sets
 * later decide whether a property, range or restriction is read in its data or object form. The
 * second pass maps each statement through toAxiom and skips statements whose blank-node subject is
 * part of an expression; classExpression, list and object walk the subject index to rebuild nested
 * restrictions, boolean classes and lists. Malformed input raises IllegalArgumentException, which
 * is rethrown in strict mode and otherwise loses only that statement's axiom.
 */
package com.clarkparsia.owl.translation;

import com.clarkparsia.common.base.Options;
import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.owl.model.core.TermProvider;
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
import com.clarkparsia.owl.model.core.terms.Term;
import com.clarkparsia.owl.model.core.terms.TypedLiteral;
import com.clarkparsia.owl.model.rdf.ReaderOptions;
import com.clarkparsia.owl.model.settings.TermSettings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.openrdf.model.BNode;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Reads axioms from RDF statements, following the OWL 2 mapping to RDF graphs. The blank nodes of class
 * expressions and lists are read as parts of the axioms that use them; statements of the RDF, RDFS and OWL
 * vocabularies that stand for no axiom here (annotations, ontology headers) are left out.</p>
 */
final class StatementReader {

	/**
	 * When true, an IllegalArgumentException from one statement ends read; when false, only that
	 * statement's axiom is dropped.
	 */
	private final boolean mStrict;

	/**
	 * When true, axioms matching isAssertion are built and then discarded.
	 */
	private final boolean mSchemaOnly;

	/**
	 * When true, add puts a Declaration after each axiom for every non-built-in entity it uses.
	 */
	private final boolean mDeclareAll;

	/**
	 * Optional source of term instances; null means every term is used as freshly constructed.
	 */
	private final TermProvider mProvider;

	/**
	 * The statements by subject
	 */
	private final Multimap<Resource, Statement> mBySubject = LinkedHashMultimap.create();

	/**
	 * Subjects typed owl:DatatypeProperty. These steer functional, domain, range, subproperty and
	 * restriction reading to the data variants, and the set is complete before any axiom is built,
	 * so a type statement may come after the statements it affects.
	 */
	private final Set<Value> mDataProperties = Sets.newHashSet();

	/**
	 * Subjects typed rdfs:Datatype, consulted by isDatatype.
	 */
	private final Set<Value> mDatatypes = Sets.newHashSet();

	/**
	 * Copies each option into a final field, so later changes to theOptions do not affect this
	 * reader.
	 */
	StatementReader(final Options theOptions) {
		mStrict = theOptions.get(ReaderOptions.STRICT);
		mSchemaOnly = theOptions.get(ExtractorOptions.SCHEMA_ONLY);
		mDeclareAll = theOptions.get(ReaderOptions.DECLARATION_MODE) == ReaderOptions.DeclarationMode.CREATE_ALL;
		mProvider = theOptions.get(TermSettings.TERM_PROVIDER);
	}

	/**
	 * Both passes are needed: a domain statement may be read before the owl:DatatypeProperty type
	 * of its property, and only the completed first pass lets toAxiom choose the data form.
	 */
	void read(final Iterable<Statement> theStatements, final Set<Axiom> theAxioms) {
		for (Statement aStmt : theStatements) {
			// Every statement is indexed, type statements included, so that expression blank nodes
			// can later be looked up by subject.
			mBySubject.put(aStmt.getSubject(), aStmt);

			if (aStmt.getPredicate().equals(RDF.TYPE)) {
				if (aStmt.getObject().equals(OWL.DATATYPEPROPERTY)) {
					mDataProperties.add(aStmt.getSubject());
				}
				else if (aStmt.getObject().equals(RDFS.DATATYPE)) {
					mDatatypes.add(aStmt.getSubject());
				}
			}
		}

		// The multimap gives the statements back in the order first read, with an identical
		// statement kept once.
		for (Statement aStmt : mBySubject.values()) {
			// blank nodes are read as parts of the axioms that use them, except in the class axioms they are the subject of
			if (aStmt.getSubject() instanceof BNode && isStructural((BNode) aStmt.getSubject()) && !aStmt.getPredicate().equals(RDFS.SUBCLASSOF)
			    && !aStmt.getPredicate().equals(OWL.EQUIVALENTCLASS) && !aStmt.getPredicate().equals(OWL.DISJOINTWITH)) {
				// For example, _:r with owl:onProperty :p and owl:someValuesFrom :C gives nothing
				// here, and _:r is rebuilt only when a statement such as :A rdfs:subClassOf _:r
				// reaches classExpression.
				continue;
			}

			// Each statement is tried on its own, so in non-strict mode one bad statement loses
			// only its own axiom.
			try {
				Axiom aAxiom = toAxiom(aStmt);

				// A null axiom means the statement stands for none. The schema-only filter runs
				// after toAxiom, so a malformed assertion still throws in strict mode.
				if (aAxiom != null && !(mSchemaOnly && isAssertion(aAxiom))) {
					add(aAxiom, theAxioms);
				}
			}
			catch (IllegalArgumentException e) {
				if (mStrict) {
					throw e;
				}
			}
		}
	}

	/**
	 * With CREATE_ALL, the axiom is followed by a Declaration for each entity that collectEntities
	 * gathers, leaving out IRIs in the OWL, RDF, RDFS and XSD namespaces.
	 */
	private void add(final Axiom theAxiom, final Set<Axiom> theAxioms) {
		theAxioms.add(theAxiom);

		if (mDeclareAll) {
			Set<Entity> aEntities = Sets.newLinkedHashSet();
			theAxiom.collectEntities(aEntities);

			for (Entity aEntity : aEntities) {
				if (!isBuiltIn(aEntity.getUri())) {
					theAxioms.add(new Declaration(aEntity));
				}
			}
		}
	}

	/**
	 * A plain prefix test, so any IRI under one of the four vocabulary namespaces counts,
	 * owl:Thing included.
	 */
	private static boolean isBuiltIn(final String theUri) {
		return theUri.startsWith(OWL.NAMESPACE) || theUri.startsWith(RDF.NAMESPACE) || theUri.startsWith(RDFS.NAMESPACE)
		       || theUri.startsWith(XMLSchema.NAMESPACE);
	}

	/**
	 * The axiom kinds that SCHEMA_ONLY leaves out.
	 */
	private static boolean isAssertion(final Axiom theAxiom) {
		return theAxiom instanceof ClassAssertion || theAxiom instanceof ObjectPropertyAssertion || theAxiom instanceof DataPropertyAssertion
		       || theAxiom instanceof SameIndividual || theAxiom instanceof DifferentIndividuals;
	}

	/**
	 * A blank node is part of an expression when it is a restriction, a boolean class or a list cell.
	 */
	private boolean isStructural(final BNode theNode) {
		// Only the node's own predicates are checked; a node typed owl:Restriction is structural
		// only if it also has owl:onProperty, and a list cell needs rdf:first or rdf:rest.
		for (Statement aStmt : mBySubject.get(theNode)) {
			URI aPred = aStmt.getPredicate();
			if (aPred.equals(RDF.FIRST) || aPred.equals(RDF.REST) || aPred.equals(OWL.ONPROPERTY) || aPred.equals(OWL.INTERSECTIONOF)
			    || aPred.equals(OWL.UNIONOF) || aPred.equals(OWL.COMPLEMENTOF) || aPred.equals(OWL.ONEOF)) {
				return true;
			}
		}
		// Other blank nodes, such as anonymous individuals with property values, are read as
		// ordinary subjects.
		return false;
	}

	/**
	 * Maps one statement to at most one axiom, chosen by its predicate, and returns null for
	 * statements that stand for none; values of the wrong kind make the helpers throw
	 * IllegalArgumentException.
	 */
	private Axiom toAxiom(final Statement theStmt) {
		final Resource aSubj = theStmt.getSubject();
		final URI aPred = theStmt.getPredicate();
		final Value aObj = theStmt.getObject();

		if (aPred.equals(RDF.TYPE)) {
			if (aObj.equals(OWL.CLASS) || aObj.equals(RDFS.CLASS)) {
				// A blank node typed as a class names no entity, so it gives no declaration.
				return aSubj instanceof URI ? new Declaration(term(new NamedClass(aSubj.stringValue()))) : null;
			}
			else if (aObj.equals(OWL.OBJECTPROPERTY)) {
				// Unlike classes, a blank-node subject here is not skipped: objectProperty throws
				// through uri.
				return new Declaration(objectProperty(aSubj));
			}
			else if (aObj.equals(OWL.DATATYPEPROPERTY)) {
				return new Declaration(dataProperty(aSubj));
			}
			else if (aObj.equals(RDFS.DATATYPE)) {
				return aSubj instanceof URI ? new Declaration(term(new Datatype(aSubj.stringValue()))) : null;
			}
			else if (aObj.equals(OWL2.NAMED_INDIVIDUAL)) {
				return aSubj instanceof URI ? new Declaration(term(new NamedIndividual(aSubj.stringValue()))) : null;
			}
			else if (aObj.equals(OWL.FUNCTIONALPROPERTY)) {
				// Functional is the only characteristic read in both forms; the data form is
				// chosen when the subject was typed owl:DatatypeProperty anywhere in the input.
				return mDataProperties.contains(aSubj) ? new FunctionalDataProperty(dataProperty(aSubj)) : new FunctionalObjectProperty(objectProperty(aSubj));
			}
			else if (aObj.equals(OWL.INVERSEFUNCTIONALPROPERTY)) {
				return new InverseFunctionalObjectProperty(objectProperty(aSubj));
			}
			else if (aObj.equals(OWL.TRANSITIVEPROPERTY)) {
				return new TransitiveObjectProperty(objectProperty(aSubj));
			}
			else if (aObj.equals(OWL.SYMMETRICPROPERTY)) {
				return new SymmetricObjectProperty(objectProperty(aSubj));
			}
			else if (aObj instanceof URI && isBuiltIn(aObj.stringValue()) && !aObj.equals(OWL.THING)) {
				// other vocabulary types (owl:Ontology, owl:Restriction, rdf:Property ...) give no axiom
				return null;
			}

			// Any other type object, including owl:Thing, a non-vocabulary IRI or an expression
			// blank node, is a class assertion; for example, :x rdf:type :Person gives
			// ClassAssertion(Person, x), and a literal object throws in classExpression.
			return new ClassAssertion(classExpression(aObj), individual(aSubj));
		}
		else if (aPred.equals(RDFS.SUBCLASSOF)) {
			// Either side may be a blank-node expression, which classExpression rebuilds from the
			// index.
			return new SubClassOf(classExpression(aSubj), classExpression(aObj));
		}
		else if (aPred.equals(OWL.EQUIVALENTCLASS)) {
			// One statement gives a two-member set; if both sides build equal expressions, the set
			// holds one member.
			return new EquivalentClasses(ImmutableSet.of(classExpression(aSubj), classExpression(aObj)));
		}
		else if (aPred.equals(OWL.DISJOINTWITH)) {
			return new DisjointClasses(ImmutableSet.of(classExpression(aSubj), classExpression(aObj)));
		}
		else if (aPred.equals(RDFS.DOMAIN)) {
			// Only the subject's type decides data versus object here; the object is always read
			// as a class expression.
			return mDataProperties.contains(aSubj) ? new DataPropertyDomain(dataProperty(aSubj), classExpression(aObj))
			                                       : new ObjectPropertyDomain(objectProperty(aSubj), classExpression(aObj));
		}
		else if (aPred.equals(RDFS.RANGE)) {
			// Data if the property is a known data property or the object looks like a datatype;
			// for example, :age rdfs:range xsd:int gives DataPropertyRange even without a type
			// statement for :age. A blank-node range on a data property makes datatype throw.
			return mDataProperties.contains(aSubj) || isDatatype(aObj) ? new DataPropertyRange(dataProperty(aSubj), datatype(aObj))
			                                                           : new ObjectPropertyRange(objectProperty(aSubj), classExpression(aObj));
		}
		else if (aPred.equals(RDFS.SUBPROPERTYOF)) {
			// If either side is a known data property, both sides are built as data properties.
			return mDataProperties.contains(aSubj) || mDataProperties.contains(aObj)
			       ? new SubDataPropertyOf(dataProperty(aSubj), dataProperty(aObj))
			       : new SubObjectPropertyOf(objectProperty(aSubj), objectProperty(aObj));
		}
		else if (aPred.equals(OWL.INVERSEOF)) {
			// Inverses are always read as object properties.
			return new InverseObjectProperties(objectProperty(aSubj), objectProperty(aObj));
		}
		else if (aPred.equals(OWL.SAMEAS)) {
			// sameAs and differentFrom each give a two-member set from one statement, and either
			// side may be a blank node, read as an anonymous individual.
			return new SameIndividual(ImmutableSet.of(individual(aSubj), individual(aObj)));
		}
		else if (aPred.equals(OWL.DIFFERENTFROM)) {
			return new DifferentIndividuals(ImmutableSet.of(individual(aSubj), individual(aObj)));
		}
		else if (isBuiltIn(aPred.stringValue())) {
			// annotations and the parts of the vocabulary not modelled here
			return null;
		}
		else if (aObj instanceof org.openrdf.model.Literal) {
			// Only predicates outside the vocabulary namespaces reach this point; a literal object
			// makes the predicate a data property, whatever its declared type.
			return new DataPropertyAssertion(dataProperty(aPred), individual(aSubj), literal((org.openrdf.model.Literal) aObj));
		}
		else {
			// A resource object makes an object property assertion; blank nodes on either side
			// become anonymous individuals.
			return new ObjectPropertyAssertion(objectProperty(aPred), individual(aSubj), individual(aObj));
		}
	}

	/**
	 * True for declared datatypes, rdfs:Literal or any IRI in the XSD namespace, such as
	 * xsd:string; a blank node counts only if it was typed rdfs:Datatype.
	 */
	private boolean isDatatype(final Value theValue) {
		return mDatatypes.contains(theValue) || theValue.equals(RDFS.LITERAL)
		       || (theValue instanceof URI && theValue.stringValue().startsWith(XMLSchema.NAMESPACE));
	}

	/**
	 * When a provider is set, its result replaces the new term; otherwise the argument itself is
	 * returned.
	 */
	private <T extends Term> T term(final T theTerm) {
		return mProvider == null ? theTerm : mProvider.get(theTerm);
	}

	/**
	 * These three builders require an IRI, so a blank node or literal in a property or datatype
	 * position raises IllegalArgumentException through uri.
	 */
	private ObjectProperty objectProperty(final Value theValue) {
		return term(new ObjectProperty(uri(theValue).stringValue()));
	}

	private DataProperty dataProperty(final Value theValue) {
		return term(new DataProperty(uri(theValue).stringValue()));
	}

	private Datatype datatype(final Value theValue) {
		return term(new Datatype(uri(theValue).stringValue()));
	}

	private static URI uri(final Value theValue) {
		if (!(theValue instanceof URI)) {
			throw new IllegalArgumentException("Expected a URI: " + theValue);
		}
		return (URI) theValue;
	}

	/**
	 * IRIs become named individuals and blank nodes anonymous ones built from the blank node id; a
	 * literal throws.
	 */
	private Individual individual(final Value theValue) {
		if (theValue instanceof URI) {
			return term(new NamedIndividual(theValue.stringValue()));
		}
		else if (theValue instanceof BNode) {
			return term(new AnonymousIndividual(((BNode) theValue).getID()));
		}
		throw new IllegalArgumentException("Expected an individual: " + theValue);
	}

	/**
	 * When a datatype is present, the result is a typed literal whose Datatype also goes through
	 * the provider; otherwise it is a plain literal, where a null language means no tag.
	 */
	private Literal literal(final org.openrdf.model.Literal theLiteral) {
		return theLiteral.getDatatype() != null
		       ? term(new TypedLiteral(theLiteral.getLabel(), term(new Datatype(theLiteral.getDatatype().stringValue()))))
		       : term(new PlainLiteral(theLiteral.getLabel(), theLiteral.getLanguage()));
	}

	/**
	 * Overload for values of unknown kind, such as the object of owl:hasValue; any non-literal
	 * throws.
	 */
	private Literal literal(final Value theValue) {
		if (!(theValue instanceof org.openrdf.model.Literal)) {
			throw new IllegalArgumentException("Expected a literal: " + theValue);
		}
		return literal((org.openrdf.model.Literal) theValue);
	}

	/**
	 * Returns the object of the first statement with this subject and predicate, in reading order,
	 * or null; further values of the same predicate are ignored.
	 */
	private Value object(final Resource theSubject, final URI thePredicate) {
		for (Statement aStmt : mBySubject.get(theSubject)) {
			if (aStmt.getPredicate().equals(thePredicate)) {
				return aStmt.getObject();
			}
		}
		return null;
	}

	/**
	 * Walks rdf:first and rdf:rest cells into the list of their first values. For example, _:a
	 * first :A rest _:b and _:b first :B rest rdf:nil give [A, B]. rdf:nil itself gives an empty
	 * list.
	 */
	private List<Value> list(final Value theList) {
		List<Value> aList = Lists.newArrayList();
		Set<Value> aSeen = Sets.newHashSet();
		Value aCell = theList;

		// The walk stops at rdf:nil, at a rest that is missing (null) or not a resource, or on
		// revisiting a cell, so a cyclic list ends instead of looping.
		while (aCell instanceof Resource && !aCell.equals(RDF.NIL) && aSeen.add(aCell)) {
			Value aFirst = object((Resource) aCell, RDF.FIRST);
			// A cell without rdf:first is malformed, unlike a missing rdf:rest, which only ends
			// the list.
			if (aFirst == null) {
				throw new IllegalArgumentException("Malformed list: " + theList);
			}
			aList.add(aFirst);
			aCell = object((Resource) aCell, RDF.REST);
		}

		return aList;
	}

	/**
	 * Equal members collapse into one, and the order of first appearance is kept.
	 */
	private Set<ClassExpression> classExpressions(final Value theList) {
		Set<ClassExpression> aSet = Sets.newLinkedHashSet();
		for (Value aValue : list(theList)) {
			aSet.add(classExpression(aValue));
		}
		return aSet;
	}

	/**
	 * Parses the lexical form with spaces trimmed, so a typed value such as
	 * "2"^^xsd:nonNegativeInteger gives 2; non-numeric text or a value outside int range raises
	 * IllegalArgumentException.
	 */
	private int cardinality(final Value theValue) {
		try {
			return Integer.parseInt(theValue.stringValue().trim());
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("Malformed cardinality: " + theValue);
		}
	}

	/**
	 * An IRI is a named class, a blank node is rebuilt from its indexed statements, and anything
	 * else, such as a literal, throws. Recursion follows fillers and list members.
	 */
	ClassExpression classExpression(final Value theValue) {
		if (theValue instanceof URI) {
			return term(new NamedClass(theValue.stringValue()));
		}
		if (!(theValue instanceof BNode)) {
			throw new IllegalArgumentException("Expected a class: " + theValue);
		}

		final BNode aNode = (BNode) theValue;
		Value aValue;

		// The boolean and oneOf predicates are tried in this fixed order, so a node carrying
		// several is read by the first found; only a node with none of them is treated as a
		// restriction.
		if ((aValue = object(aNode, OWL.INTERSECTIONOF)) != null) {
			return new ObjectIntersectionOf(classExpressions(aValue));
		}
		else if ((aValue = object(aNode, OWL.UNIONOF)) != null) {
			return new ObjectUnionOf(classExpressions(aValue));
		}
		else if ((aValue = object(aNode, OWL.COMPLEMENTOF)) != null) {
			return new ObjectComplementOf(classExpression(aValue));
		}
		else if ((aValue = object(aNode, OWL.ONEOF)) != null) {
			Set<Individual> aInds = Sets.newLinkedHashSet();
			for (Value aInd : list(aValue)) {
				aInds.add(individual(aInd));
			}
			return new ObjectOneOf(aInds);
		}

		// A restriction is recognised by owl:onProperty alone; an owl:Restriction type is not
		// required.
		final Value aProp = object(aNode, OWL.ONPROPERTY);
		if (aProp == null) {
			throw new IllegalArgumentException("Unknown class expression: " + aNode);
		}

		final Value aSome = object(aNode, OWL.SOMEVALUESFROM);
		final Value aAll = object(aNode, OWL.ALLVALUESFROM);
		final Value aHas = object(aNode, OWL.HASVALUE);
		final Value aOnClass = object(aNode, OWL2.ON_CLASS);
		final Value aOnRange = object(aNode, OWL2.ON_DATA_RANGE);
		// For the data test, the filler is the first present of someValuesFrom, allValuesFrom,
		// onClass and onDataRange.
		final Value aFiller = aSome != null ? aSome : aAll != null ? aAll : aOnClass != null ? aOnClass : aOnRange;

		// For example, _:r with onProperty :age and someValuesFrom xsd:int gives
		// DataSomeValuesFrom(age, xsd:int) even if :age has no type statement.
		final boolean isData = mDataProperties.contains(aProp) || aOnRange != null || (aFiller != null && isDatatype(aFiller))
		                       || aHas instanceof org.openrdf.model.Literal;

		// If a node carries several value predicates, someValuesFrom wins over allValuesFrom, and
		// allValuesFrom over hasValue.
		if (aSome != null) {
			return isData ? new DataSomeValuesFrom(dataProperty(aProp), datatype(aSome)) : new ObjectSomeValuesFrom(objectProperty(aProp), classExpression(aSome));
		}
		else if (aAll != null) {
			return isData ? new DataAllValuesFrom(dataProperty(aProp), datatype(aAll)) : new ObjectAllValuesFrom(objectProperty(aProp), classExpression(aAll));
		}
		else if (aHas != null) {
			return isData ? new DataHasValue(dataProperty(aProp), literal(aHas)) : new ObjectHasValue(objectProperty(aProp), individual(aHas));
		}

		// Unqualified object cardinalities get owl:Thing as filler and unqualified data ones
		// rdfs:Literal; exactly one of aClass and aRange is non-null, matching isData.
		final ClassExpression aClass = isData ? null : aOnClass == null ? term(new NamedClass(OWL.THING.stringValue())) : classExpression(aOnClass);
		final Datatype aRange = isData ? (aOnRange == null ? datatype(RDFS.LITERAL) : datatype(aOnRange)) : null;

		// Min, max and exact are checked in that order, and in each pair the unqualified predicate
		// comes before the qualified one; for example, owl:minQualifiedCardinality 1 with
		// owl:onClass :C gives ObjectMinCardinality(1, p, C).
		if ((aValue = first(aNode, OWL.MINCARDINALITY, OWL2.MIN_QUALIFIED_CARDINALITY)) != null) {
			return isData ? new DataMinCardinality(cardinality(aValue), dataProperty(aProp), aRange) : new ObjectMinCardinality(cardinality(aValue), objectProperty(aProp), aClass);
		}
		else if ((aValue = first(aNode, OWL.MAXCARDINALITY, OWL2.MAX_QUALIFIED_CARDINALITY)) != null) {
			return isData ? new DataMaxCardinality(cardinality(aValue), dataProperty(aProp), aRange) : new ObjectMaxCardinality(cardinality(aValue), objectProperty(aProp), aClass);
		}
		else if ((aValue = first(aNode, OWL.CARDINALITY, OWL2.QUALIFIED_CARDINALITY)) != null) {
			return isData ? new DataExactCardinality(cardinality(aValue), dataProperty(aProp), aRange) : new ObjectExactCardinality(cardinality(aValue), objectProperty(aProp), aClass);
		}

		// The node has owl:onProperty but none of the value or cardinality predicates.
		throw new IllegalArgumentException("Unknown restriction: " + aNode);
	}

	/**
	 * Returns the object of the first listed predicate the subject has, or null when it has none
	 * of them.
	 */
	private Value first(final Resource theSubject, final URI... thePredicates) {
		for (URI aPred : thePredicates) {
			Value aValue = object(theSubject, aPred);
			if (aValue != null) {
				return aValue;
			}
		}
		return null;
	}
}
