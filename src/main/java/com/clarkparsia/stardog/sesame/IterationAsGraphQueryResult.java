/*
 * Exposes an Iteration of statements through the GraphQueryResult interface. hasNext, next and
 * close delegate to the wrapped iteration and rethrow any exception as QueryEvaluationException.
 * remove always throws. The supplied namespaces become a prefix-to-name map the first time
 * getNamespaces is called, and that map is reused on later calls.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.api.Namespaces;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;

/**
 * <p>An OpenRDF {@link GraphQueryResult} implementation wrapping an {@link Iteration} of {@link Statement} instances.</p>
 */
public class IterationAsGraphQueryResult implements GraphQueryResult {
	/**
	 * The iteration being wrapped by this instance.
	 */
	private final Iteration<Statement, ? extends Exception> iteration;

	private final Iterable<Namespace> namespaces;

	/**
	 * Lazily computed value of {@link #getNamespaces()}
	 */
	private Map<String, String> namespaceMap;

	public IterationAsGraphQueryResult(Iteration<Statement, ? extends Exception> theIteration) {
		// Without explicit namespaces, Namespaces.DEFAULT supplies the prefixes.
		this(theIteration, Namespaces.DEFAULT);
	}

	public IterationAsGraphQueryResult(Iteration<Statement, ? extends Exception> theIteration, Iterable<Namespace> theNamespaces) {
		iteration = theIteration;
		namespaces = theNamespaces;
	}

	@Override
	public Map<String, String> getNamespaces() {
		if (namespaceMap == null) {
			try {
				namespaceMap = Maps.newHashMap();
				// When two namespaces share a prefix, the one that comes later in iteration order
				// overwrites the earlier.
				for (Namespace aNS : namespaces) {
					namespaceMap.put(aNS.getPrefix(), aNS.getName());
				}
			}
			catch (Exception e) {
				// Any failure while reading the namespaces prints the stack trace and caches an
				// empty immutable map. Later calls then return that empty map instead of retrying.
				e.printStackTrace();
				namespaceMap = ImmutableMap.of();
			}
		}
		return namespaceMap;
	}

	@Override
	public void close() throws QueryEvaluationException {
		try {
			iteration.close();
		}
		catch (Exception e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		try {
			return iteration.hasNext();
		}
		catch (Exception e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public Statement next() throws QueryEvaluationException {
		try {
			return iteration.next();
		}
		catch (Exception e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public void remove() throws QueryEvaluationException {
		throw new UnsupportedOperationException();
	}
}
