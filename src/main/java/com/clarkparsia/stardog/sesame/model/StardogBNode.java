/*
 * A blank node identified only by its ID string. It equals any BNode with the same ID, its hash is
 * the ID's hash computed once at construction, and toString puts "_:" in front of the ID.
 */
package com.clarkparsia.stardog.sesame.model;

import org.openrdf.model.BNode;

/**
 * <p>
 * A blank node value.
 * </p>
 *
 */
final class StardogBNode extends StardogResource implements StardogValue, BNode {
	/**
	 * The ID this node represents
	 */
	private final String mId;

	/**
	 * This node's hash code
	 */
	private final int mHashCode;

	StardogBNode(String id) {
		mId = id;
		// A null id fails here with NullPointerException, so every instance has a non-null ID for
		// equals and toString.
		mHashCode = id.hashCode();
	}

	@Override
	public String getID() {
		return mId;
	}

	@Override
	public String stringValue() {
		return mId;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (o instanceof BNode) {
			return ((BNode) o).getID().equals(mId);
		}

		return false;
	}

	@Override
	public String toString() {
		return "_:" + mId;
	}
}
