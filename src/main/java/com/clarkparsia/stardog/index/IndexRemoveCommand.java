/*
 * Removes statements from an index through an IndexWriter. Each statement from a StatementSource
 * has its subject, predicate, object and context turned into ids with the writer's mapping
 * dictionary, then one writer.remove call is made for it.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

/**
 * <p>Commands for removing individual statements from the index</p>
 *
 */
public final class IndexRemoveCommand implements IndexCommand<IndexWriter, Boolean> {

	private final StatementSource<? extends Exception> source;

	public IndexRemoveCommand(StatementSource<? extends Exception> src) {
		source = src;
	}

	@Override
	public Boolean apply(final IndexWriter writer) throws IndexException {
		try {
			final MappingDictionary mappings = writer.getMappings();

			StatementIteration it = null;

			try {
				it = source.statements();
				while (it.hasNext()) {
					Statement stmt = it.next();
					// context specified by the Statement if no context is defined by the command
					Resource context = stmt.getContext();
					// A context set on the source overrides the statement's own context for every
					// statement.
					if (source.getContext() != null) {
						context = source.getContext();
					}
					// When neither the source nor the statement gives a context, -1 is passed as
					// the context id.
					writer.remove(mappings.getID(stmt.getSubject()), mappings.getID(stmt.getPredicate()), mappings.getID(stmt.getObject()), context == null ? -1 : mappings.getID(context));
				}
			}
			finally {
				// Runs even if a lookup or remove fails partway, so the iteration is closed on
				// every path; statements already removed stay removed.
				Iterations.closeQuietly(it);
			}
			// Reached only after every statement in the source has been processed.
			return true;
		}
		catch (Exception e) {
			// Any failure is wrapped in IndexException, including a checked exception from the
			// source or an IndexException from the writer.
			throw new IndexException(e);
		}
	}
}
