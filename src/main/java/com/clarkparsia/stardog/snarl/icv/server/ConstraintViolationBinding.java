package com.clarkparsia.stardog.snarl.icv.server;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.icv.AbstractConstraintViolation;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.snarl.icv.shared.ICVSNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;

import java.util.Collection;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * <p>A constraint violation received over SNARL: its bindings come with the {@link ICVSNARL.Violation} message.</p>
 */
final class ConstraintViolationBinding extends AbstractConstraintViolation<BindingSet> {

	/** the violation message */
	private final ICVSNARL.Violation mViolation;

	ConstraintViolationBinding(final Collection<URI> theActiveGraph, final Constraint theConstraint, final ICVSNARL.Violation theViolation) {
		super(theActiveGraph, theConstraint);

		mViolation = theViolation;
	}

	/**
	 * {@inheritDoc}
	 *
	 * The bindings are converted from the message on each call.
	 */
	@Override
	public Iteration<BindingSet, StardogException> getViolations() throws StardogException {
		return Iterations.toIteration(Converters.ToSesame.toBindingSets(mViolation.getBindingsList()).iterator());
	}
}
