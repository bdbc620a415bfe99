/*
 * Client-side ICV connection that forwards constraint operations over SNARL. Constraint changes,
 * clearing, listing, validation, violation lookup and conversion each go to an ICVSNARLClient
 * built from the wrapped connection's client, and every call passes the connection's context.
 * Listing, validation, violation lookup and conversion first check that the connection is open,
 * while handleConstraintChange and clearConstraints do not.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.impl.Change;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.clarkparsia.stardog.snarl.client.SNARLConnection;
import com.clarkparsia.stardog.snarl.icv.client.ICVClientImpl;
import com.clarkparsia.stardog.snarl.icv.client.ICVSNARLClient;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation of ICV specific methods for the {@link ConnectionView}
 */
final class ICValidatorConnection extends AbstractICVConnection implements ICVConnection {

	private static final Logger LOG = LoggerFactory.getLogger(ICValidatorConnection.class);

	/**
	 * Created once in the constructor; every server call goes through it.
	 */
	private final ICVSNARLClient client;

	ICValidatorConnection(final SNARLConnection conn) {
		super(conn);
		client = new ICVClientImpl(conn.getClient());
	}

	/**
	 * Calls the superclass getConnection, not the override at the bottom of this class, which
	 * delegates back here; the cast holds because the constructor only accepts a SNARLConnection.
	 */
	protected SNARLConnection snarlConnection() {
		return (SNARLConnection) super.getConnection();
	}

	@Override
	protected void handleConstraintChange(final Change<StatementSource<?>> change) throws StardogException {
		try {
			if (change.isRemove()) {
				client.removeConstraints(snarlConnection().getContext(), (StatementSource)change.getChange());
			}
			else {
				client.addConstraints(snarlConnection().getContext(), (StatementSource)change.getChange());
			}
		}
		finally {
			StatementSources.closeQuietly(change.getChange());
		}
	}

	@Override
	public void clearConstraints() throws StardogException {
		client.clearConstraints(snarlConnection().getContext());
	}

	@Override
	public Set<Constraint> getConstraints() throws StardogException {
		assertOpen("Cannot get constraints from a closed connection");
		// The client's result is copied into a new HashSet, so the caller gets a set of its own.
		return Sets.newHashSet(client.getConstraints(snarlConnection().getContext()));
	}

	@Override
	public final boolean isValid(final Collection<URI> contextURIs, final Constraint ... constraints) throws StardogException {
		assertOpen("Cannot validate a closed connection");
		return client.isValid(snarlConnection().getContext(), contextURIs, constraints);
	}

	@Override
	public final Iteration<ConstraintViolation<BindingSet>, StardogException> getViolationBindings(final Collection<URI> contextURIs, final Constraint ... constraints) throws StardogException {
		assertOpen("Cannot validate a closed connection");
		return client.getViolationBindings(snarlConnection().getContext(), contextURIs, constraints);
	}

	@Override
	public String convertConstraint(final Collection<URI> contextURIs, final Constraint constraint) throws StardogException {
		assertOpen("Closed connection");
		return client.convertConstraint(snarlConnection().getContext(), contextURIs, constraint);
	}


	@Override
	protected Connection getConnection() {
		// Narrows the inherited accessor to the SNARL connection that was passed to the
		// constructor.
		return snarlConnection();
	}
}
