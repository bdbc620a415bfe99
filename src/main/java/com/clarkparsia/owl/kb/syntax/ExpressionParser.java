/*
 * Turns text into one of the four expression kinds. Each parser only reduces the text to an IRI
 * and picks the kind. No check is made that the IRI is well formed or that such an entity exists.
 */
package com.clarkparsia.owl.kb.syntax;

import com.clarkparsia.owl.kb.syntax.expr.ClassExpression;
import com.clarkparsia.owl.kb.syntax.expr.DataPropertyExpression;
import com.clarkparsia.owl.kb.syntax.expr.IndividualExpression;
import com.clarkparsia.owl.kb.syntax.expr.ObjectPropertyExpression;

/**
 * <p>Reads expressions from their text: an IRI, bare or in angle brackets.</p>
 */
public final class ExpressionParser {

	private ExpressionParser() {
	}

	public static ClassExpression parseClass(final String theText) {
		return new ClassExpression(iri(theText));
	}

	public static ObjectPropertyExpression parseObjectProperty(final String theText) {
		return new ObjectPropertyExpression(iri(theText));
	}

	public static DataPropertyExpression parseDataProperty(final String theText) {
		return new DataPropertyExpression(iri(theText));
	}

	public static IndividualExpression parseIndividual(final String theText) {
		return new IndividualExpression(iri(theText));
	}

	private static String iri(final String theText) {
		// Trimming first lets surrounding spaces pass: "  <urn:A> " becomes "<urn:A>" and then
		// "urn:A". Text with only one bracket, such as "<urn:A", is kept as it is.
		final String aText = theText.trim();
		return aText.startsWith("<") && aText.endsWith(">") ? aText.substring(1, aText.length() - 1) : aText;
	}
}
