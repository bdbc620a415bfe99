/*
 * Holds the violated constraint and the contexts where the violation was found, and leaves
 * getViolations to subclasses, which choose the element type T.
 */
package com.clarkparsia.stardog.icv;

import java.util.Collection;

import org.openrdf.model.URI;

public abstract class AbstractConstraintViolation<T> implements ConstraintViolation<T> {

	protected final Constraint mConstraint;

	/**
	 * Stored as given; getActiveGraph returns this same collection.
	 */
	protected final Collection<URI> mActiveGraph;

	public AbstractConstraintViolation(Collection<URI> theActiveGraph, Constraint theConstraint) {
		mConstraint = theConstraint;
		mActiveGraph = theActiveGraph;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Constraint getConstraint() {
		return mConstraint;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<URI> getActiveGraph() {
		return mActiveGraph;
	}

}
