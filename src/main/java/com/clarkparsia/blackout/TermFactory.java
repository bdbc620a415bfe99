package com.clarkparsia.blackout;

import com.clarkparsia.owl.api.model.expression.Expression;
import com.clarkparsia.owl.model.core.terms.AnonymousIndividual;
import com.clarkparsia.owl.model.core.terms.Entity;
import com.clarkparsia.owl.model.core.terms.TypedLiteral;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.openrdf.model.BNode;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Creates the terms of clauses: variables, constants, literals, atoms of every
 * {@link TermType}, query heads and views. Every name and type pair gets one predicate id, shared
 * by all terms of that name and type.</p>
 */
public final class TermFactory {

	/** Name of the query head predicate */
	public static final String QUERY_PREDICATE = "Q";

	private static final ConcurrentMap<String, Long> PREDICATE_IDS = new ConcurrentHashMap<String, Long>();

	private static final AtomicLong NEXT_ID = new AtomicLong(0);

	/** The predicate id of the query head */
	public static final long QUERY_PREDICATE_ID = predicateID(TermType.QUERY_HEAD, QUERY_PREDICATE);

	private TermFactory() {
	}

	/**
	 * The id of the predicate with this type and name; the first request of a pair assigns it.
	 */
	static long predicateID(final TermType theType, final String theName) {
		final String aKey = theType + " " + theName;
		Long aId = PREDICATE_IDS.get(aKey);
		if (aId == null) {
			final Long aNew = NEXT_ID.getAndIncrement();
			aId = PREDICATE_IDS.putIfAbsent(aKey, aNew);
			if (aId == null) {
				aId = aNew;
			}
		}
		return aId;
	}

	public static Variable variable(final int theIndex) {
		return new Variable("X" + theIndex);
	}

	public static Variable variable(final String theName) {
		return new Variable(theName);
	}

	/**
	 * A constant term for an individual IRI or blank node id.
	 */
	public static FunctionalTerm constant(final String theName) {
		return new FunctionalTerm(TermType.INDIVIDUAL, theName, ImmutableList.<Term>of());
	}

	/**
	 * A constant for an RDF value: URIs and blank nodes become individuals, literals literals.
	 */
	public static FunctionalTerm constant(final Value theValue) {
		if (theValue instanceof URI) {
			return constant(theValue.stringValue());
		}
		else if (theValue instanceof BNode) {
			return constant("_:" + ((BNode) theValue).getID());
		}
		final org.openrdf.model.Literal aLit = (org.openrdf.model.Literal) theValue;
		return new Literal(aLit.getLabel(), aLit.getDatatype() == null ? null : java.net.URI.create(aLit.getDatatype().stringValue()),
		                   aLit.getLanguage());
	}

	/**
	 * A constant for an OWL term: entities by IRI, anonymous individuals by id, literals with their
	 * datatype.
	 */
	public static FunctionalTerm constant(final com.clarkparsia.owl.model.core.terms.Term theTerm) {
		if (theTerm instanceof Entity) {
			return constant(((Entity) theTerm).getUri());
		}
		else if (theTerm instanceof AnonymousIndividual) {
			return constant("_:" + ((AnonymousIndividual) theTerm).getId());
		}
		else if (theTerm instanceof TypedLiteral) {
			return new Literal(((TypedLiteral) theTerm).getLexicalForm(),
			                   java.net.URI.create(((TypedLiteral) theTerm).getDatatype().getUri()), null);
		}
		else if (theTerm instanceof com.clarkparsia.owl.model.core.terms.Literal) {
			return new Literal(((com.clarkparsia.owl.model.core.terms.Literal) theTerm).getLexicalForm(), null, null);
		}
		return constant(String.valueOf(theTerm));
	}

	/**
	 * A constant for any other model object (OWL individual, entity or value), named by its string
	 * form.
	 */
	public static FunctionalTerm constant(final Object theObject) {
		if (theObject instanceof Value) {
			return constant((Value) theObject);
		}
		if (theObject instanceof com.clarkparsia.owl.model.core.terms.Term) {
			return constant((com.clarkparsia.owl.model.core.terms.Term) theObject);
		}
		if (theObject instanceof Expression) {
			return new FunctionalTerm(TermType.INDIVIDUAL, nameOf(theObject), ImmutableList.<Term>of(), (Expression) theObject);
		}
		return constant(nameOf(theObject));
	}

	/**
	 * A Skolem function term over the given arguments.
	 */
	public static FunctionalTerm function(final String theName, final Term... theArgs) {
		return new FunctionalTerm(TermType.FUNCTION, theName, Arrays.asList(theArgs));
	}

	public static FunctionalTerm getFunctionalTerm(final TermType theType, final String theName, final List<Term> theArgs) {
		return new FunctionalTerm(theType, theName, Lists.newArrayList(theArgs));
	}

	public static FunctionalTerm atom(final TermType theType, final String theName, final Term... theArgs) {
		return new FunctionalTerm(theType, theName, Arrays.asList(theArgs));
	}

	public static FunctionalTerm atom(final String theName, final TermType theType, final Term... theArgs) {
		return atom(theType, theName, theArgs);
	}

	public static FunctionalTerm queryHead(final Iterable<? extends Term> theArgs) {
		return new FunctionalTerm(TermType.QUERY_HEAD, QUERY_PREDICATE, theArgs);
	}

	public static ViewAtom view(final Term theTerm) {
		return new ViewAtom(theTerm);
	}

	public static FunctionalTerm classAtom(final Object theClass, final Term theArg) {
		return new FunctionalTerm(TermType.CLASS_ASSERTION, nameOf(theClass), Arrays.asList(theArg), expressionOf(theClass));
	}

	public static FunctionalTerm classVariableAtom(final Term theArg, final Variable theClass) {
		return typeAtom(theArg, theClass);
	}

	public static FunctionalTerm typeAtom(final Term theArg, final Term theClass) {
		return atom(TermType.TYPE_ASSERTION, "TYPE", theArg, theClass);
	}

	public static FunctionalTerm objectPropertyAtom(final Object theProperty, final Term theSubject, final Term theObject) {
		return new FunctionalTerm(TermType.OBJECT_PROPERTY_ASSERTION, nameOf(theProperty), Arrays.asList(theSubject, theObject),
		                          expressionOf(theProperty));
	}

	public static FunctionalTerm objectPropertyVariableAtom(final Term theSubject, final Variable theProperty, final Term theObject) {
		return atom(TermType.FACT_OP_ASSERTION, "FACT", theSubject, theProperty, theObject);
	}

	public static FunctionalTerm dataPropertyAtom(final Object theProperty, final Term theSubject, final Term theValue) {
		return new FunctionalTerm(TermType.DATA_PROPERTY_ASSERTION, nameOf(theProperty), Arrays.asList(theSubject, theValue),
		                          expressionOf(theProperty));
	}

	public static FunctionalTerm dataPropertyVariableAtom(final Term theSubject, final Variable theProperty, final Term theValue) {
		return atom(TermType.FACT_DP_ASSERTION, "FACT", theSubject, theProperty, theValue);
	}

	public static FunctionalTerm sameAsAtom(final Term theFirst, final Term theSecond) {
		return atom(TermType.EQUALITY_PROPERTY, "EQUALS", theFirst, theSecond);
	}

	public static FunctionalTerm differentFromAtom(final Term theFirst, final Term theSecond) {
		return atom(TermType.INEQUALITY_PROPERTY, "DIFFERENT", theFirst, theSecond);
	}

	/**
	 * A SWRL built-in atom named by its predicate.
	 */
	public static FunctionalTerm builtInAtom(final Object thePredicate, final List<Term> theArgs) {
		return new FunctionalTerm(TermType.BUILT_IN, nameOf(thePredicate), theArgs);
	}

	/**
	 * The name of a model object: the IRI of an entity, otherwise its string form.
	 */
	static String nameOf(final Object theObject) {
		if (theObject instanceof Entity) {
			return ((Entity) theObject).getUri();
		}
		if (theObject instanceof Value) {
			return ((Value) theObject).stringValue();
		}
		return String.valueOf(theObject);
	}

	private static Expression expressionOf(final Object theObject) {
		return theObject instanceof Expression ? (Expression) theObject : null;
	}
}
