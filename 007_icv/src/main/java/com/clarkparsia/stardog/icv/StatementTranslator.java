package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.terms.ClassExpression;
import com.clarkparsia.a.b.b.a.P;
import com.clarkparsia.a.b.b.a.ag;
import com.clarkparsia.owl.model.core.terms.Literal;
import com.clarkparsia.owl.model.core.terms.TypedLiteral;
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
		private final Map<ag, Value> termValues = Maps.newHashMap();

		private BindingSet bindings;

		Statement toStatement(final Axiom theTerm, final BindingSet theBindings) {
			bindings = theBindings;

			// Placeholders are numbered again from zero for each statement. Within one statement
			// the same primitive always maps to the same value.
			termValues.clear();

			return (Statement) theTerm.a(this);
		}

		@Override
		protected Statement defaultVisit(final Node theTerm) {
			throw new IllegalArgumentException("Unsupported term: " + theTerm);
		}

		/**
		 * Lookup order is cached placeholder, then the binding named by a_(), then a new
		 * placeholder. Only placeholders are cached, so the first unbound primitive gets x0, the
		 * next x1.
		 */
		private Value resolve(final ag thePrimitive) {
			Value aValue = termValues.get(thePrimitive);

			if (aValue == null) {
				aValue = bindings.getValue(thePrimitive.a_());
			}

			if (aValue == null) {
				final String aName = "x" + termValues.size();
				// Instances of i get a URI such as urn:x0 so they can stand as a subject. Others
				// get a plain literal such as x0.
				aValue = (thePrimitive instanceof com.clarkparsia.owl.model.core.terms.Individual) ? valueFactory.createURI("urn:" + aName) : valueFactory.createLiteral(aName);
				termValues.put(thePrimitive, aValue);
			}

			return aValue;
		}

		private Value value(final Literal theAS) {
			if (theAS.c()) {
				return resolve((ag) theAS);
			}
			else if (theAS.b()) {
				return valueFactory.createLiteral(theAS.a());
			}
			else {
				final URI aType = valueFactory.createURI(((TypedLiteral)theAS).a().a_());
				return valueFactory.createLiteral(theAS.a(), aType);
			}
		}

		private Resource resource(final com.clarkparsia.owl.model.core.terms.Individual theI) {
			if (theI.c()) {
				return (Resource) resolve((ag) theI);
			}
			else if (theI.b()) {
				return valueFactory.createBNode(theI.a_());
			}
			else {
				return valueFactory.createURI(theI.a_());
			}
		}

		/**
		 * Accepted only when c() is false and a() is true; every other case throws.
		 */
		private URI uri(final ClassExpression theI) {
			if (theI.c()) {
				throw new IllegalArgumentException();
			}
			else if (theI.a()) {
				return valueFactory.createURI(((com.clarkparsia.owl.model.core.terms.Entity)theI).a_());
			}
			
			throw new IllegalArgumentException();
		}
		
		private URI uri(final P theI) {
			if (theI.a()) {
				return valueFactory.createURI(((com.clarkparsia.owl.model.core.terms.Entity)theI).a_());
			}
			
			throw new IllegalArgumentException();
		}

		@Override
		public Statement visit(final DataPropertyAssertion theLevel) {
			// Subject, predicate and object are each resolved against the current bindings, with
			// placeholders filling any that are unbound.
			Resource aS = resource(theLevel.b());
			URI aP = uri(theLevel.a());
			Value aO = value(theLevel.a());

			return valueFactory.createStatement(aS, aP, aO);
		}

		@Override
		public Statement visit(final ObjectPropertyAssertion theRole) {
			Resource aS = resource(theRole.b());
			URI aP = uri(theRole.a());
			Resource aO = resource(theRole.a());

			return valueFactory.createStatement(aS, aP, aO);
		}

		@Override
		public Statement visit(final ClassAssertion theO) {
			return valueFactory.createStatement(resource(theO.a()), RDF.TYPE, uri(theO.a()));
		}
	}
}
