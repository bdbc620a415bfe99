/*
 * Gives validators a default context. The context-free overloads of convertConstraint, isValid and
 * getViolationBindings forward to their context-aware overloads with ContextSets.ALL. Subclasses
 * supply assertOpen and those context-aware methods.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.ContextSets;
import com.clarkparsia.stardog.StardogException;

import org.openrdf.query.BindingSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An abstract base implementation of an {@link ICValidator}</p>
 */
public abstract class AbstractICValidator implements ICValidator {
	/**
	 * Static and created for this class, so subclasses log under this class's name, not their own.
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractICValidator.class);

	protected abstract void assertOpen(final String theMsg) throws StardogException;

	/**
	 * Does nothing by default, so no presence check happens unless a subclass overrides it.
	 */
	protected void assertContainsConstraint(final Constraint... theConstraints) throws StardogException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String convertConstraint(final Constraint theConstraint) throws StardogException {
		return convertConstraint(ContextSets.ALL, theConstraint);
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isValid(final Constraint... theConstraint) throws StardogException {
		return isValid(ContextSets.ALL, theConstraint);
	}

	/**
	 * {@inheritDoc}
	 */
	public final Iteration<ConstraintViolation<BindingSet>, StardogException> getViolationBindings(final Constraint ... theConstraint) throws StardogException {
		return getViolationBindings(ContextSets.ALL, theConstraint);
	}

}
