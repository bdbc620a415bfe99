package com.clarkparsia.openrdf.util;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.ImmutableGraph;
import com.google.common.base.Preconditions;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Utility class for building RDF expressions.</p>
 *
 */
public class Expression {
	/**
	 * The root of this expression, may be null if this is multiple triples.
	 */
	private final Resource root;

	/**
	 * Graph of this expression.
	 */
	private final Graph graph = Graphs.newGraph();

	Expression(final Resource theRoot) {
		root = theRoot;
	}

	/**
	 * A root exists only when the graph holds exactly one statement. Empty or multi-statement
	 * graphs leave it null, so addProperty and addNested then throw IllegalStateException. The
	 * statements are added to this expression's own graph.
	 */
	Expression(final Graph theGraph) {
		graph.addAll(theGraph);

		if(theGraph.size() == 1) {
			root = theGraph.iterator().next().getSubject();
		}
		else {
			root = null;
		}
	}

	/**
	 * Returns the backing graph that holds this expression
	 *
	 * @return this obj's backing graph
	 */
	public Graph graph() {
		// Callers get the graph through ImmutableGraph.of, while the builder methods below change
		// graph directly.
		return ImmutableGraph.of(graph);
	}

	/**
	 * Only statements are taken over; this expression's root stays as it was.
	 */
	Expression merge(final Expression theObj) {
		graph.addAll(theObj.graph);

		return this;
	}

	Expression addStatement(final Resource theSub, final URI thePred, final Value theObj) {
		graph.add(theSub, thePred, theObj);

		return this;
	}

	Expression addProperty(final URI thePred, final Value theValue) {
		Preconditions.checkState(root != null, "Cannot add statements to an expression without a root");

		graph.add(root, thePred, theValue);

		return this;
	}

	Resource getRoot() {
		return root;
	}

	Expression addNested(final URI thePred, final Expression theNested) {
		Preconditions.checkState(root != null, "Cannot add statements to an expression without a root");

		// The link to the nested root is added first, then its statements are merged in; theNested
		// itself is left unchanged.
		addProperty(thePred, theNested.getRoot());
		merge(theNested);

		return this;
	}
}
