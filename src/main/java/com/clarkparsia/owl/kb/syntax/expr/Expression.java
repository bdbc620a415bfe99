package com.clarkparsia.owl.kb.syntax.expr;

/**
 * <p>Base of the expressions of the knowledge base's syntax: a named class, property or individual,
 * identified by its kind (its class) and its IRI. Its string form is the IRI.</p>
 */
public abstract class Expression {

	private final String mIri;

	protected Expression(final String theIri) {
		mIri = theIri;
	}

	public String getIri() {
		return mIri;
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj != null && getClass() == theObj.getClass() && mIri.equals(((Expression) theObj).mIri);
	}

	@Override
	public int hashCode() {
		return 31 * getClass().hashCode() + mIri.hashCode();
	}

	@Override
	public String toString() {
		return mIri;
	}
}
