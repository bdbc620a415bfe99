/*
 * Adapts a GraphQueryResult into a StatementIteration. computeNext pulls one statement at a time
 * from the wrapped result, rewrites it into a fixed context when one is set, and returns endOfData
 * once the result is exhausted. Namespaces are turned from the result's prefix-to-name map into
 * Namespace objects on first request and then cached in namespaceList. Query evaluation failures
 * surface as StardogException, and close hands the wrapped result to AdunaIterations.closeQuietly.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.openrdf.util.AdunaIterations;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;

/**
 * <p>Convenience class that wraps a QueryResult and provides the Namespace support for round-tripping Stardog-based
 * {@link GraphQueryResult} objects.</p>
 *
 * @see StatementIteration
 */
public final class GraphQueryResultIteration extends AbstractIteration<Statement, StardogException> implements StatementIteration<StardogException> {

	/**
	 * The actual query result implementation wrapped.
	 */
	private final GraphQueryResult result;

	/**
	 * The default context in which derived {@link Statement}s exist
	 */
	private final Resource context;

	/**
	 * Lazily computed value of {@link #namespaces()}
	 */
	private List<Namespace> namespaceList = null;

	/**
	 * One shared factory instance builds both the rewritten statements and the Namespace objects.
	 */
	private final StardogValueFactory valueFactory = StardogValueFactory.instance();

	public GraphQueryResultIteration(GraphQueryResult result) {
		// A null context means statements pass through with whatever context they already carry.
		this(result, null);
	}

	public GraphQueryResultIteration(GraphQueryResult result, final Resource theContext) {
		this.result = result;
		this.context = theContext;
	}

	@Override
	public Iterable<Namespace> namespaces() {
		// The list is filled only once, so later changes to the result's namespace map do not show
		// up in it.
		if (namespaceList == null) {
			namespaceList = Lists.newArrayListWithCapacity(result.getNamespaces().size());

			for (Map.Entry<String, String> stringStringEntry : result.getNamespaces().entrySet()) {
				namespaceList.add(valueFactory.createNamespace(stringStringEntry.getKey(), stringStringEntry.getValue()));
			}
		}

		return namespaceList;
	}

	@Override
	public Statement computeNext() throws StardogException {
		try {
			if (result.hasNext()) {
				Statement aStmt = result.next();

				// Rewriting happens only for a non-null context that is not the very object
				// Contexts.DEFAULT, because the comparison uses ==. For example, with context g,
				// the statement (s, p, o, c1) is returned as (s, p, o, g).
				if ((context != null) && (context != Contexts.DEFAULT)) {
					return valueFactory.createStatement(aStmt.getSubject(),
				                                        aStmt.getPredicate(),
				                                        aStmt.getObject(),
				                                        context);
				}
				else {
					return aStmt;
				}
			}
			else {
				return endOfData();
			}
		}
		catch (QueryEvaluationException e) {
			// Wrapping keeps the iteration's declared exception type while preserving the original
			// cause.
			throw new StardogException(e);
		}
	}

	@Override
	public void close() throws StardogException {
		AdunaIterations.closeQuietly(result);
	}
}
