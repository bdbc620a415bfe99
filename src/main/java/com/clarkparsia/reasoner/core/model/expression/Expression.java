package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>Base of the terms of the reasoner's model: named entities, variables and literals. A term is
 * immutable and identified by its kind (its class) and its name: an IRI, a variable name, a blank
 * node id or a literal's label.</p>
 */
public abstract class Expression {

	private final String mName;

	protected Expression(final String theName) {
		mName = theName;
	}

	/**
	 * @return the IRI, variable name, node id or label of this term
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return true if this term is a variable, to be bound by query answers
	 */
	public boolean isVariable() {
		return false;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}
		return mName.equals(((Expression) theObj).mName);
	}

	@Override
	public int hashCode() {
		return 31 * getClass().hashCode() + mName.hashCode();
	}

	/**
	 * Variables render as <code>?name</code>, entities as <code>&lt;iri&gt;</code>.
	 */
	@Override
	public String toString() {
		return isVariable() ? "?" + mName : "<" + mName + ">";
	}
}
