/*
 * Turns a set of explanation expressions into RDF and text: toGraph merges the graph of each
 * expression into one union graph, and toString converts that graph into axioms through
 * ReasoningUtils and prints them.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.Expression;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.Set;

import org.openrdf.model.Graph;

/**
 * <p>Various utility methods for creating Explanations</p>
 */
public final class ExplanationUtil {
	private ExplanationUtil() {
	}
	
	public static String toString(final Set<Expression> theExplanation) {
		final Iterable<Axiom> axioms = ReasoningUtils.convertToAxioms(toGraph(theExplanation));
		
		final StringBuilder builder = new StringBuilder();
		
		for (final Axiom axiom : axioms) {
			// One axiom per line, in the order convertToAxioms yields them.
			builder.append(axiom)
			       .append("\n");
		}
		
		// Trimming drops the newline after the last axiom.
		return builder.toString().trim();
	}
	
	
	public static Graph toGraph(final Set<Expression> theExplanation) {
		// The transform is lazy; each expression's graph is produced only when toArray copies them
		// for the union.
		final Iterable<Graph> graphs = Iterables.transform(theExplanation,
		                                                   new Function<Expression, Graph>() {
					                                           @Override
					                                           public Graph apply(final Expression theExpression) {
						                                           return theExpression.graph();
					                                           }
				                                           });

		return Graphs.union(Iterables.toArray(graphs, Graph.class));
	}
}
