/*
 * Gives named terms an identity based on class and name, and a visitor hook that routes to
 * defaultVisit.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;

/**
 * <p>Base of the named terms: equal when of the same class with the same name.</p>
 */
abstract class AbstractNamedTerm {

	private final String mName;

	AbstractNamedTerm(final String theName) {
		mName = theName;
	}

	public String getName() {
		return mName;
	}

	/**
	 * The cast holds because each shown subclass implements Term through Entity or Expression.
	 */
	public void accept(final BaseTermVisitorVoid theVisitor) {
		theVisitor.defaultVisit((com.clarkparsia.pellet.api.term.Term) this);
	}

	/**
	 * A matching name in a different subclass is unequal, so a NamedClass and a NamedDataProperty
	 * both named p differ.
	 */
	@Override
	public boolean equals(final Object theObj) {
		return theObj != null && theObj.getClass() == getClass() && mName.equals(((AbstractNamedTerm) theObj).mName);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + mName.hashCode();
	}

	@Override
	public String toString() {
		return mName;
	}
}
