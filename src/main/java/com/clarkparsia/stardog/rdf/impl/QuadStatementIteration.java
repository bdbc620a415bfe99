package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * <p>Implementation of {@link StatementIteration} which iterates over {@link Quad}s in the database and exposes them as {@link LazyStatement}s, resolving
 * the node ids of the quad against the given mapping dictionary.</p>
 */
public final class QuadStatementIteration extends AbstractIteration<Statement, Exception> implements StatementIteration<Exception> {

	/**
	 * The quads that are being iterated over
	 */
	private Iterator<Quad> quads;

	/**
	 * The dictionary used to resolve quad ids
	 */
	private MappingDictionary dictionary;

	/**
	 * Create a new statement iteration which returns {@link Statement}s for all of the {@link Quad}s in {@code iter}.
	 *
	 * @param iter the iteration of quads
	 * @param dictionary the dictionary used to resolve quad ids
	 */
	public QuadStatementIteration(final Iterator<Quad> iter, final MappingDictionary dictionary) {
		this.quads = iter;
		this.dictionary = dictionary;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Namespace> namespaces() {
		return ImmutableList.of();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Statement computeNext() throws Exception {
		// The quads are turned into statements lazily, one at a time as they are requested.
		if (!quads.hasNext()) {
			return endOfData();
		}
		else {
			Quad quad = quads.next();
			
			// The quad's context id is passed through as-is; -1 there means the statement has no
			// context.
			return new LazyStatement(dictionary, quad.getX(), quad.getY(), quad.getZ(), quad.getContext());
		}
	}
}
