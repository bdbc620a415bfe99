/*
 * Gathers static constructors for every kind of model term, so axioms can be written as chained
 * builder calls. Each call returns a new object. Because terms compare by class and name, two
 * calls with the same arguments give equal terms, while namedClass("a") and classVariable("a")
 * differ. Several factories return a supertype, so callers see only the builders of that level.
 */
package com.clarkparsia.reasoner.core.model;

import com.clarkparsia.reasoner.core.model.entities.DataProperty;
import com.clarkparsia.reasoner.core.model.entities.DataVariable;
import com.clarkparsia.reasoner.core.model.entities.ObjectProperty;
import com.clarkparsia.reasoner.core.model.entities.ObjectVariable;
import com.clarkparsia.reasoner.core.model.expression.AnonymousIndividual;
import com.clarkparsia.reasoner.core.model.expression.ClassExpression;
import com.clarkparsia.reasoner.core.model.expression.ClassVariable;
import com.clarkparsia.reasoner.core.model.expression.DataPropertyExpression;
import com.clarkparsia.reasoner.core.model.expression.DataRange;
import com.clarkparsia.reasoner.core.model.expression.Datatype;
import com.clarkparsia.reasoner.core.model.expression.DatatypeVariable;
import com.clarkparsia.reasoner.core.model.expression.Individual;
import com.clarkparsia.reasoner.core.model.expression.IndividualVariable;
import com.clarkparsia.reasoner.core.model.expression.Literal;
import com.clarkparsia.reasoner.core.model.expression.LiteralTerm;
import com.clarkparsia.reasoner.core.model.expression.LiteralVariable;
import com.clarkparsia.reasoner.core.model.expression.NamedClass;
import com.clarkparsia.reasoner.core.model.expression.NamedIndividual;
import com.clarkparsia.reasoner.core.model.expression.ObjectPropertyVariable;

/**
 * <p>Factory methods of the terms of the reasoner's model, the starting points of the fluent axiom
 * builders, e.g. <code>Expressions.namedClass(a).subClassOf(Expressions.classVariable("x"))</code>.</p>
 */
public final class Expressions {

	private Expressions() {
	}

	public static NamedClass namedClass(final String theIri) {
		return new NamedClass(theIri);
	}

	/**
	 * Returned as ClassExpression, which still offers subClassOf and the other class axiom
	 * builders; isVariable reports true.
	 */
	public static ClassExpression classVariable(final String theName) {
		return new ClassVariable(theName);
	}

	public static ObjectProperty objectProperty(final String theIri) {
		return new ObjectProperty(theIri);
	}

	/**
	 * Builds the concrete ObjectVariable, the same type ModelFactory.objectVariable returns, but
	 * typed as ObjectPropertyVariable.
	 */
	public static ObjectPropertyVariable objectPropertyVariable(final String theName) {
		return new ObjectVariable(theName);
	}

	/**
	 * Gives an object equal to ModelFactory.dataProperty with the same IRI, because both build a
	 * DataProperty.
	 */
	public static DataProperty dataProperty(final String theIri) {
		return new DataProperty(theIri);
	}

	public static DataPropertyExpression dataPropertyVariable(final String theName) {
		return new DataVariable(theName);
	}

	public static Datatype datatype(final String theIri) {
		return new Datatype(theIri);
	}

	public static DataRange datatypeVariable(final String theName) {
		return new DatatypeVariable(theName);
	}

	public static NamedIndividual namedIndividual(final String theIri) {
		return new NamedIndividual(theIri);
	}

	/**
	 * The id becomes the name, so the term prints as _:id rather than in angle brackets.
	 */
	public static AnonymousIndividual anonymousIndividual(final String theId) {
		return new AnonymousIndividual(theId);
	}

	/**
	 * Typed as Individual, which gives access to the type and property value builders for query
	 * atoms.
	 */
	public static Individual individualVariable(final String theName) {
		return new IndividualVariable(theName);
	}

	/**
	 * Passes null for the language; langLiteral passes null for the datatype and plainLiteral
	 * passes null for both, so these factories set at most one of the two.
	 */
	public static Literal typedLiteral(final String theLabel, final Datatype theDatatype) {
		return new Literal(theLabel, theDatatype, null);
	}

	public static Literal langLiteral(final String theLabel, final String theLanguage) {
		return new Literal(theLabel, null, theLanguage);
	}

	public static Literal plainLiteral(final String theLabel) {
		return new Literal(theLabel, null, null);
	}

	public static LiteralTerm literalVariable(final String theName) {
		return new LiteralVariable(theName);
	}
}
