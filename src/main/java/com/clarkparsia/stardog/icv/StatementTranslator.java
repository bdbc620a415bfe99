package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.terms.ClassExpression;
import com.clarkparsia.owl.model.core.terms.Literal;
import com.clarkparsia.owl.model.core.terms.TypedLiteral;
import com.clarkparsia.owl.model.core.terms.AnonymousIndividual;
import com.clarkparsia.owl.model.core.terms.Entity;
import com.clarkparsia.owl.model.core.terms.PlainLiteral;
import com.clarkparsia.owl.model.core.terms.Variable;
import com.clarkparsia.owl.model.core.Node;
import com.clarkparsia.owl.model.core.axioms.ClassAssertion;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyAssertion;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Maps;

import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;

/**
 * <p>Translates a term and bindings to a statement</p>
 */
final class StatementTranslator {

	/**
	 * Value factory for creates values
	 */
	private static final ValueFactory valueFactory = StardogValueFactory.instance();

	/**
	 * Term visitor used for translation
	 */
	private static final TermVisitor visitor = new TermVisitor();

	/**
	 * Convert the {@code theTerm} and {@code theBindings} to a statement.
	 *
	 * @param theTerm the term
	 * @param theBindings the bindings
	 * @return the statement
	 */
	public static final Statement toStatement(final Axiom theTerm, final BindingSet theBindings) {
		// The shared visitor holds per-call state (bindings and placeholder cache), so calls must
		// not overlap.
		synchronized (visitor) {
			return visitor.toStatement(theTerm, theBindings);
		}
	}

	private static class TermVisitor extends com.clarkparsia.owl.model.core.NodeVisitor<Statement> {
		private final Map<Variable, Value> termValues = Maps.newHashMap();

		private BindingSet bindings;

		Statement toStatement(final Axiom theTerm, final BindingSet theBindings) {
			bindings = theBindings;

			// Placeholders are numbered again from zero for each statement. Within one statement
			// the same primitive always maps to the same value.
			termValues.clear();

			return theTerm.accept(this);
		}

		@Override
		protected Statement defaultVisit(final Node theTerm) {
			throw new IllegalArgumentException("Unsupported term: " + theTerm);
		}

		/**
		 * Lookup order is cached placeholder, then the binding named by the variable, then a new
		 * placeholder. Only placeholders are cached, so the first unbound primitive gets x0, the
		 * next x1.
		 */
		private Value resolve(final Variable thePrimitive) {
			Value aValue = termValues.get(thePrimitive);

			if (aValue == null) {
				aValue = bindings.getValue(thePrimitive.getName());
			}

			if (aValue == null) {
				final String aName = "x" + termValues.size();
				// Individual variables get a URI such as urn:x0 so they can stand as a subject. Others
				// get a plain literal such as x0.
				aValue = (thePrimitive instanceof com.clarkparsia.owl.model.core.terms.Individual) ? valueFactory.createURI("urn:" + aName) : valueFactory.createLiteral(aName);
				termValues.put(thePrimitive, aValue);
			}

			return aValue;
		}

		private Value value(final Literal theLiteral) {
			if (theLiteral instanceof Variable) {
				return resolve((Variable) theLiteral);
			}
			else if (theLiteral instanceof PlainLiteral) {
				final String aLang = ((PlainLiteral) theLiteral).getLanguage();
				return aLang == null ? valueFactory.createLiteral(theLiteral.getLexicalForm()) : valueFactory.createLiteral(theLiteral.getLexicalForm(), aLang);
			}
			else {
				final URI aType = valueFactory.createURI(((TypedLiteral)theLiteral).getDatatype().getUri());
				return valueFactory.createLiteral(theLiteral.getLexicalForm(), aType);
			}
		}

		private Resource resource(final com.clarkparsia.owl.model.core.terms.Individual theIndividual) {
			if (theIndividual instanceof Variable) {
				return (Resource) resolve((Variable) theIndividual);
			}
			else if (theIndividual instanceof AnonymousIndividual) {
				return valueFactory.createBNode(((AnonymousIndividual) theIndividual).getId());
			}
			else {
				return valueFactory.createURI(((Entity) theIndividual).getUri());
			}
		}

		/**
		 * Accepted only for a named class; every other case throws.
		 */
		private URI uri(final ClassExpression theClass) {
			if (theClass instanceof Entity) {
				return valueFactory.createURI(((Entity) theClass).getUri());
			}
			
			throw new IllegalArgumentException();
		}
		
		private URI uri(final Entity theEntity) {
			return valueFactory.createURI(theEntity.getUri());
		}

		@Override
		public Statement visit(final DataPropertyAssertion theAssertion) {
			// Subject, predicate and object are each resolved against the current bindings, with
			// placeholders filling any that are unbound.
			Resource aS = resource(theAssertion.getSubject());
			URI aP = uri(theAssertion.getProperty());
			Value aO = value(theAssertion.getValue());

			return valueFactory.createStatement(aS, aP, aO);
		}

		@Override
		public Statement visit(final ObjectPropertyAssertion theAssertion) {
			Resource aS = resource(theAssertion.getSubject());
			URI aP = uri(theAssertion.getProperty());
			Resource aO = resource(theAssertion.getObject());

			return valueFactory.createStatement(aS, aP, aO);
		}

		@Override
		public Statement visit(final ClassAssertion theAssertion) {
			return valueFactory.createStatement(resource(theAssertion.getIndividual()), RDF.TYPE, uri(theAssertion.getClassExpression()));
		}
	}
}
