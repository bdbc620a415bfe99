/*
 * Decorates a SNARLConnection with reasoning calls while passing everything else through to it.
 * Explanations and consistency checks go to a reasoning client built on the wrapped connection's
 * client, with that connection's current context. A base connection without reasoning is created
 * lazily on the same client and remade whenever it is found closed.
 */
package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.stardog.ContextSets;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.impl.DelegatingConnection;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.clarkparsia.stardog.reasoning.blackout.ReasoningUtils;

import java.util.Collection;
import java.util.Set;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;

/**
 * <p>
 * Adds reasoning to a {@link SNARLConnection}.  This is used both for remote and embedded connections.
 * </p>
 */
final class SNARLReasoningConnection extends DelegatingConnection implements ReasoningConnection {

	private final ReasoningClient reasoningClient;

	/**
	 * Held so repeated calls reuse one non-reasoning connection instead of building a new context
	 * each time.
	 */
	private Connection cachedConnection;

	public SNARLReasoningConnection(SNARLConnection theConnection) {
		super(theConnection);

		reasoningClient = new SNARLReasoningClient(theConnection.getClient());
	}

	public Connection getBaseConnection() throws StardogException {
		if (cachedConnection == null || !cachedConnection.isOpen()) {
			cachedConnection = getConnection().withoutReasoning();
		}

		return cachedConnection;
	}

	@Override
	protected SNARLConnection getConnection() {
		return (SNARLConnection) super.getConnection();
	}

	@Override
	public Set<Expression> explain(Statement stmt) throws StardogException {
		// The context is read at call time, so an explanation sees the wrapped connection's
		// current transaction state.
		return reasoningClient.explain(getConnection().getContext(), stmt);
	}

	@Override
	public Set<Expression> explain(final Expression theExpression) throws StardogException {
		return reasoningClient.explain(getConnection().getContext(), theExpression);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isConsistent() throws StardogException {
		return isConsistent(ContextSets.ALL);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isConsistent(Collection<URI> contexts) throws StardogException {
		return reasoningClient.isConsistent(getConnection().getContext(), contexts);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSatisfiable(URI concept) throws StardogException {
		// The concept counts as satisfiable exactly when the ask query built for it returns false.
		return !query(ReasoningUtils.getSatisfiabilityQuery(concept)).executeAsk();
	}
}
