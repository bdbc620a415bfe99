/*
 * A data value with a datatype: the lexical form is argument 0 and the Datatype argument 1,
 * printed as quoted text, then ^^, then the datatype.
 */
package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A literal with a datatype.</p>
 */
public final class TypedLiteral extends Literal {

	public TypedLiteral(final String theLexicalForm, final Datatype theDatatype) {
		super(theLexicalForm, theDatatype);
	}

	public Datatype getDatatype() {
		return (Datatype) getArgument(1);
	}

	@Override
	public String toString() {
		return "\"" + getLexicalForm() + "\"^^" + getDatatype();
	}
}
