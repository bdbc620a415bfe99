package com.clarkparsia.owl.model.core;

import com.clarkparsia.owl.model.core.terms.Entity;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * <p>Base of every object of the OWL structural model: terms, class expressions and axioms. A node is
 * immutable; it is made of an ordered list of arguments (entities, literals, other nodes, sets of nodes),
 * and two nodes are equal when they are of the same class and have equal arguments.</p>
 */
public abstract class Node {

	private final List<Object> mArguments;

	private final int mHashCode;

	protected Node(final Object... theArguments) {
		ImmutableList.Builder<Object> aArgs = ImmutableList.builder();
		for (Object aArg : theArguments) {
			// sets of operands are kept as immutable copies, so equality does not depend on their order
			aArgs.add(aArg instanceof Set ? ImmutableSet.copyOf((Set<?>) aArg) : aArg);
		}
		mArguments = aArgs.build();
		mHashCode = 31 * getClass().hashCode() + mArguments.hashCode();
	}

	protected Object getArgument(final int theIndex) {
		return mArguments.get(theIndex);
	}

	/**
	 * Visit this node; the nodes without a visit method of their own go to the visitor's default.
	 *
	 * @param theVisitor the visitor
	 * @return what the visitor returns
	 */
	public <R> R accept(final NodeVisitor<R> theVisitor) {
		return theVisitor.defaultVisit(this);
	}

	/**
	 * Adds the entities this node mentions, at any depth, to the given set.
	 *
	 * @param theEntities the set to fill
	 */
	public void collectEntities(final Set<Entity> theEntities) {
		for (Object aArg : mArguments) {
			collect(aArg, theEntities);
		}
	}

	private static void collect(final Object theArg, final Set<Entity> theEntities) {
		if (theArg instanceof Entity) {
			theEntities.add((Entity) theArg);
		}
		else if (theArg instanceof Node) {
			((Node) theArg).collectEntities(theEntities);
		}
		else if (theArg instanceof Iterable) {
			for (Object aObj : (Iterable<?>) theArg) {
				collect(aObj, theEntities);
			}
		}
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}
		return mArguments.equals(((Node) theObj).mArguments);
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	/**
	 * Functional syntax: the class name followed by the arguments, e.g. <code>SubClassOf(&lt;urn:A&gt; &lt;urn:B&gt;)</code>.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + Joiner.on(' ').join(mArguments) + ")";
	}
}
