/*
 * Turns a ViolationQuery into SPARQL text in one pass over a shared StringBuilder. render writes
 * the SELECT line and one FROM per context, then lets a BodyRenderer walk the body inside WHERE.
 * BodyRenderer follows the FormulaVisitor dispatch: atoms reach defaultVisit as axioms, filters
 * get their own visit methods, and conjunctions use the inherited walk, so their members are
 * written one after another with no braces. The static helpers entity, term and literal turn OWL
 * terms into SPARQL tokens and throw IllegalArgumentException for anything they cannot write.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.Node;
import com.clarkparsia.owl.model.core.axioms.ClassAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyAssertion;
import com.clarkparsia.owl.model.core.terms.AnonymousIndividual;
import com.clarkparsia.owl.model.core.terms.Entity;
import com.clarkparsia.owl.model.core.terms.Individual;
import com.clarkparsia.owl.model.core.terms.Literal;
import com.clarkparsia.owl.model.core.terms.PlainLiteral;
import com.clarkparsia.owl.model.core.terms.TypedLiteral;
import com.clarkparsia.owl.model.core.terms.Variable;
import com.google.common.base.Strings;

import java.util.Iterator;

/**
 * <p>Writes a {@link ViolationQuery} as a SPARQL select query: the variables bound by its body are selected, each
 * context becomes a <code>FROM</code>, negations become <code>FILTER NOT EXISTS</code> and disjunctions
 * <code>UNION</code>s.</p>
 */
final class ViolationQueryRenderer {

	/**
	 * Render the query
	 *
	 * @param theQuery the query
	 * @return the SPARQL query string
	 */
	String render(final ViolationQuery theQuery) {
		final StringBuilder aBuilder = new StringBuilder("SELECT");

		for (Variable aVar : ConstraintCompiler.boundVariables(theQuery.getBody())) {
			aBuilder.append(" ?").append(aVar.getName());
		}
		aBuilder.append('\n');

		for (String aContext : theQuery.getContexts()) {
			aBuilder.append("FROM <").append(aContext).append(">\n");
		}

		aBuilder.append("WHERE {\n");
		// The body starts at depth 1, so its patterns sit one tab inside the WHERE braces.
		theQuery.getBody().accept(new BodyRenderer(aBuilder));
		aBuilder.append("}");

		return aBuilder.toString();
	}

	/**
	 * Writes the patterns of a formula, one per line, indented by their depth
	 */
	private static final class BodyRenderer extends FormulaVisitor {

		private final StringBuilder mBuilder;

		/**
		 * Current nesting level; group raises it for the lines inside its braces and lowers it
		 * again before the closing brace.
		 */
		private int mDepth = 1;

		BodyRenderer(final StringBuilder theBuilder) {
			mBuilder = theBuilder;
		}

		/**
		 * Writes the indentation and returns the builder, so each caller can append its pattern on
		 * the same line.
		 */
		private StringBuilder line() {
			return mBuilder.append(Strings.repeat("\t", mDepth));
		}

		/**
		 * Only atom axioms arrive here, since this class overrides every filter visit; an axiom
		 * that is not a class, object property or data property assertion throws.
		 */
		@Override
		protected void defaultVisit(final Node theNode) {
			if (theNode instanceof ClassAssertion) {
				final ClassAssertion aAtom = (ClassAssertion) theNode;
				line().append(term(aAtom.getIndividual())).append(" a ").append(entity(aAtom.getClassExpression())).append(" .\n");
			}
			else if (theNode instanceof ObjectPropertyAssertion) {
				final ObjectPropertyAssertion aAtom = (ObjectPropertyAssertion) theNode;
				line().append(term(aAtom.getSubject())).append(' ').append(entity(aAtom.getProperty())).append(' ').append(term(aAtom.getObject())).append(" .\n");
			}
			else if (theNode instanceof DataPropertyAssertion) {
				final DataPropertyAssertion aAtom = (DataPropertyAssertion) theNode;
				line().append(term(aAtom.getSubject())).append(' ').append(entity(aAtom.getProperty())).append(' ').append(literal(aAtom.getValue())).append(" .\n");
			}
			else {
				throw new IllegalArgumentException("Cannot render: " + theNode);
			}
		}

		@Override
		public void visit(final QueryFormula.Disjunction theFormula) {
			final Iterator<QueryFormula> aFormulas = theFormula.getFormulas().iterator();
			while (aFormulas.hasNext()) {
				group(aFormulas.next());
				// UNION goes between groups only, so members A and B give "{ A } UNION { B }" with
				// nothing after B.
				if (aFormulas.hasNext()) {
					line().append("UNION\n");
				}
			}
		}

		@Override
		public void visit(final QueryFormula.Negation theFormula) {
			line().append("FILTER NOT EXISTS\n");
			group(theFormula.getFormula());
		}

		@Override
		public void visit(final QueryFormula.Distinct theFormula) {
			final StringBuilder aFilter = new StringBuilder();
			// Every unordered pair is tested once, so n variables give n(n-1)/2 terms; for ?a, ?b,
			// ?c that is !sameTerm(?a, ?b) && !sameTerm(?a, ?c) && !sameTerm(?b, ?c).
			for (int i = 0; i < theFormula.getVariables().size(); i++) {
				for (int j = i + 1; j < theFormula.getVariables().size(); j++) {
					aFilter.append(aFilter.length() == 0 ? "" : " && ")
					       .append("!sameTerm(?").append(theFormula.getVariables().get(i).getName())
					       .append(", ?").append(theFormula.getVariables().get(j).getName()).append(")");
				}
			}
			line().append("FILTER (").append(aFilter).append(")\n");
		}

		@Override
		public void visit(final QueryFormula.DatatypeTest theFormula) {
			line().append("FILTER (datatype(?").append(theFormula.getVariable().getName()).append(") = ")
			      .append(entity(theFormula.getDatatype())).append(")\n");
		}

		@Override
		public void visit(final QueryFormula.OneOf theFormula) {
			final StringBuilder aFilter = new StringBuilder();
			for (Individual aInd : theFormula.getIndividuals()) {
				aFilter.append(aFilter.length() == 0 ? "" : " || ")
				       .append("sameTerm(?").append(theFormula.getVariable().getName()).append(", ").append(term(aInd)).append(")");
			}
			// An empty individual set gives FILTER (false), so no binding passes.
			line().append("FILTER (").append(aFilter.length() == 0 ? "false" : aFilter).append(")\n");
		}

		/**
		 * Write the formula as a group of its own, in braces
		 */
		private void group(final QueryFormula theFormula) {
			line().append("{\n");
			// The depth changes around the nested walk, so the closing brace lines up with its
			// opening brace.
			mDepth++;
			theFormula.accept(this);
			mDepth--;
			line().append("}\n");
		}
	}

	/**
	 * Only named entities can be written, as their URI in angle brackets.
	 */
	private static String entity(final Object theEntity) {
		if (theEntity instanceof Entity) {
			return "<" + ((Entity) theEntity).getUri() + ">";
		}

		throw new IllegalArgumentException("Not a named entity: " + theEntity);
	}

	/**
	 * A variable becomes ?name, an anonymous individual a blank node _:id, and any other
	 * individual goes to entity.
	 */
	private static String term(final Individual theIndividual) {
		if (theIndividual instanceof Variable) {
			return "?" + ((Variable) theIndividual).getName();
		}
		else if (theIndividual instanceof AnonymousIndividual) {
			return "_:" + ((AnonymousIndividual) theIndividual).getId();
		}

		return entity(theIndividual);
	}

	private static String literal(final Literal theLiteral) {
		if (theLiteral instanceof Variable) {
			return "?" + ((Variable) theLiteral).getName();
		}

		// Backslashes are escaped first so the backslashes added for quotes and line breaks are
		// not doubled; a"b\ becomes "a\"b\\".
		final String aLabel = "\"" + theLiteral.getLexicalForm().replace("\\", "\\\\").replace("\"", "\\\"")
		                                       .replace("\n", "\\n").replace("\r", "\\r") + "\"";

		if (theLiteral instanceof TypedLiteral) {
			return aLabel + "^^" + entity(((TypedLiteral) theLiteral).getDatatype());
		}

		// A literal that is not typed is read as plain, and the language tag is appended only when
		// there is one.
		final String aLang = ((PlainLiteral) theLiteral).getLanguage();
		return aLang == null ? aLabel : aLabel + "@" + aLang;
	}
}
