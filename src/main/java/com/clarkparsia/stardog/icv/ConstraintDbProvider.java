/*
 * Creates a constraint store per tenant, backed by the system index. Each call opens a new index
 * connection and wraps it in an IndexConstraintDb, along with a context URI for the tenant and a
 * limit from the injected provider. Guice supplies both providers through the private constructor.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import org.openrdf.model.URI;

public final class ConstraintDbProvider {

	private final Provider<Index> indexProvider;

	private final Provider<ICVLimit> limitProvider;

	@Inject
	private ConstraintDbProvider(@Named("system.index") final Provider<Index> theIndex,
								 Provider<ICVLimit> theLimitProvider) {
		indexProvider = theIndex;
		limitProvider = theLimitProvider;
	}

	public ConstraintDb openConstraintDb(String theTenantId) throws StardogAuthenticationException, StardogAuthorizationException, StardogException {
		try {
			final URI aContext = StardogValueFactory.instance().createURI("http://icv.stardog.com/" + theTenantId);

			return new IndexConstraintDb(indexProvider.get().openConnection(), aContext, limitProvider.get());
		}
		catch (IndexException e) {
			// Rethrows the exception unchanged only if it is a StardogException, a
			// RuntimeException or an Error; anything else is wrapped on the next line.
			Throwables.propagateIfPossible(e, StardogException.class);

			throw new StardogException(e);
		}
	}
}
