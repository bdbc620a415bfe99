/*
 * Implements the consistency command on a reasoning connection. It checks either the whole
 * database or only the named graphs the user listed, and prints the result as 1 for consistent and
 * 0 for inconsistent. Context strings that cannot be turned into URIs are reported and skipped.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.clarkparsia.stardog.cli.ConsistencyCmd;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;

import org.openrdf.model.URI;

final class ConsistencyImpl extends StardogReasoningConnCmd<ConsistencyCmd> {

	@Inject
	ConsistencyImpl(PasswordReader reader) {
		super(ConsistencyCmd.class, reader);
	}

	@Override
	protected void executeReasoning(ConsistencyCmd cli, ReasoningConnection conn) throws StardogException {
		Collection<URI> resources = Sets.newHashSet();

		if (cli.isContexts()) {
			for (String s : cli.getContexts()) {
				try {
					// A context that cannot be converted is reported and dropped, so one bad entry
					// does not stop the others from being checked.
					resources.add(Values.uri(s));
				}
				catch (Exception e) {
					System.out.println(get("consistency.error.context.invalid", s ));
				}
			}
		}

		// If every given context was invalid, the set is empty and the check silently covers the
		// whole database instead.
		boolean isConsistent = resources.isEmpty() ? conn.isConsistent() : conn.isConsistent(resources);

        System.out.println(get("consistency.result", isConsistent ? 1 : 0));
	}

}
