package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>The xsd:string cast: the lexical form of a literal, or the string of an IRI, typed xsd:string. Blank nodes cannot
 * be cast.</p>
 */
public final class StringCast extends AbstractFunction {

	public StringCast() {
		super(XMLSchema.STRING.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "xsd:string";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Value aValue = theArgs[0];

		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;

			// an xsd:string literal is returned unchanged
			if (XMLSchema.STRING.equals(aLiteral.getDatatype())) {
				return aLiteral;
			}

			// the lexical form is copied as it stands, so "01"^^xsd:integer becomes "01"
			return StardogValueFactory.instance().createLiteral(aLiteral.getLabel(), XMLSchema.STRING);
		}
		else if (aValue instanceof URI) {
			return StardogValueFactory.instance().createLiteral(aValue.stringValue(), XMLSchema.STRING);
		}

		throw new FunctionEvaluationException("Invalid argument to xsd:string cast function: " + aValue);
	}
}
