package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>
 * Retrieve the datatype of the first {@link ValueProvider} argument, as defined for the SPARQL 1.1 DATATYPE function. The following steps
 * are used to determine the datatype:
 * </p>
 * <ol>
 * 	<li>If the argument evaluates to {@code null}, {@code null} is returned.</li>
 * 	<li>If the argument is not a {@link Literal}, {@code null} is returned.</li>
 * 	<li>If the {@link Literal} is typed, the datatype URI is returned.</li>
 * 	<li>Otherwise, if the {@link Literal} is language tagged, {@code null} is returned.</li>
 * 	<li>Otherwise, {@link XMLSchema#STRING} is returned.</li>
 * </ol>
 * 
 */
public final class Datatype extends AbstractUnaryValueProvider {
	public Datatype(final ValueProvider source) {
		super(source);
	}

	Datatype(final Datatype other) {
		super(other);
	}

	@Override public String toString() {
		return "Datatype(" + getArg() + ')';
	}

	@Override public void accept(final ValueProviderVisitor valueProviderVisitor) {
		valueProviderVisitor.visit(this);
	}

	@Override public Value get() throws ValueProviderException {
		Value output;
		Value value = getArg().get();

		// A null argument gives a null result rather than an error.
		if (value == null) {
			output = null;
		}
		else if (value instanceof Literal) {
			Literal literal = (Literal)value;

			// A typed literal is checked before the language tag, so a literal with a datatype
			// always returns that datatype.
			if (literal.getDatatype() != null) {
				output = literal.getDatatype();
			}
			else if (literal.getLanguage() != null) {
				output = null;
			}
			else {
				// A plain literal with no language tag counts as xsd:string.
				output = XMLSchema.STRING;
			}
		}
		else {
			// URIs, blank nodes and other non-literals have no datatype.
			output = null;
		}

		return output;
	}

	@Override public ValueProvider copy() {
		return new Datatype(this);
	}

	@Override public boolean canEquals(final Object obj) {
		return (obj instanceof Datatype);
	}
}
