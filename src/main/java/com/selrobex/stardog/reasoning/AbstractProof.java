/*
 * Supplies the shared behaviour of proof nodes: equality and hashing based on the converted Pellet
 * axiom, the node type and the children, text rendering through ProofWriter, and collection of
 * expressions or statements from a proof tree. Each getExpressions and getStatements variant pairs
 * a type filter with one of two extraction functions and hands both to collectResults, which walks
 * the tree breadth-first from this node. Subclasses supply the node data and getAxiom.
 */
package com.selrobex.stardog.reasoning;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.stardog.stark.Axiom;
import com.stardog.stark.IRI;
import com.stardog.stark.Namespace;
import com.stardog.stark.Statement;
import com.stardog.stark.Values;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * <p>Abstract base implementation of {@link Proof}.  This class adds the default implementations of the methods
 * {@link #hashCode()} and {@link #equals(Object)}  which ensures all subclass implementations of the interface behave
 * consistently in all use cases.  In addition, there are also a number of helper methods used to implement
 * {@link #getExpressions()} and {@link #getStatements()}.</p>
 *
 */
abstract class AbstractProof implements Proof {

	/**
	 * Default filter for the no-argument collectors, matching only nodes of type ASSERTED.
	 */
	private static final Predicate<Proof> ASSERTED_NODES = filterNodes(ProofType.ASSERTED);

	/**
	 * Turns one node's expression into statements; with no named graphs the expression's own
	 * statements are returned unchanged.
	 */
	private static final Function<Proof, Iterator<Statement>> STMT_FUNC = theNode -> {
        final Set<IRI> aNamedGraphs = theNode.getNamedGraphs();

        if (aNamedGraphs.isEmpty()) {
            return theNode.getExpression().iterator();
        }

        // Otherwise each statement is repeated once per named graph with that graph as its
        // context, so an expression of 2 statements in graphs g1 and g2 yields 4 statements,
        // grouped by graph.
        final List<Iterator<Statement>> aIterators = Lists.newArrayList();

        for (final IRI aNamedGraph : aNamedGraphs) {
            aIterators.add(Iterators.transform(theNode.getExpression().iterator(),
                (aStatement) -> Values.statement(aStatement.subject(), aStatement.predicate(), aStatement.object(), aNamedGraph)));
        }

        // A single graph needs no concatenation, so its iterator is returned directly.
        return aIterators.size() == 1
                ? aIterators.get(0)
                : Iterators.concat(aIterators.iterator());
	};

	/**
	 * Yields the node's whole expression as one element rather than splitting it into statements.
	 */
	private static final Function<Proof,Iterator<Axiom>> EXPR_FUNC = theNode -> {
        return Iterators.singletonIterator(theNode.getExpression());
	};

	/**
	 * Get the corresponding Pellet Axiom for this proof node.
	 *
	 * @return Pellet Axiom
	 */
	protected abstract com.clarkparsia.pellet.api.term.axiom.Axiom getAxiom();

	@Override
    public Iterable<Axiom> getExpressions() {
		return collectResults(ASSERTED_NODES, EXPR_FUNC);
	}

	@Override
    public Iterable<Statement> getStatements() {
		return collectResults(ASSERTED_NODES, STMT_FUNC);
	}

	@Override
    public Iterable<Axiom> getExpressions(final ProofType theStatus) {
		return collectResults(filterNodes(theStatus), EXPR_FUNC);
	}

	@Override
    public Iterable<Statement> getStatements(final ProofType theStatus) {
		return collectResults(filterNodes(theStatus), STMT_FUNC);
	}

	/**
	 * Breadth-first walk that starts with this node itself; the filter only decides whether a node
	 * contributes results, while every node's children are queued regardless, so matching nodes
	 * below non-matching ones are still found.
	 */
	private <T> List<T> collectResults(final Predicate<Proof> theFilter, final Function<Proof,Iterator<T>> theFunction) {
        final List<T> aResult = Lists.newArrayList();

        final Queue<Proof> aQueue = Queues.newArrayDeque();
		aQueue.add(this);
        while (!aQueue.isEmpty()) {
            final Proof aNode = aQueue.remove();

            if (theFilter.test(aNode)) {
				Iterators.addAll(aResult, theFunction.apply(aNode));
			}

			// Only getChildren is followed, so alternate proofs are not visited; there is no
			// visited set, so a node reachable along two paths contributes twice.
			Iterables.addAll(aQueue, aNode.getChildren());
		}

		return aResult;
	}

	private static Predicate<Proof> filterNodes(final ProofType theStatus) {
		return theNode -> theNode.getType() == theStatus;
	}

	/**
	 * Uses only the axiom and type; equals also compares children, so nodes that are equal still
	 * get equal hash codes.
	 */
	@Override
    public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getAxiom() == null) ? 0 : getAxiom().hashCode());
		result = prime * result + ((getType() == null) ? 0 : getType().hashCode());
		return result;
	}

	@Override
    public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
        // The test is on AbstractProof rather than the concrete class, so nodes of different
        // subclasses are compared by the same three parts.
        if (obj instanceof AbstractProof) {
          final AbstractProof other = (AbstractProof) obj;
          return Objects.equal(getAxiom(), other.getAxiom()) && getType() == other.getType() && getChildren().equals(other.getChildren());
        }
        return false;
	}

	@Override
    public String toString(final Iterable<Namespace> theNamespaces) {
		return ProofWriter.toString(theNamespaces, this);
	}

	@Override
    public String toString() {
		return ProofWriter.toString(this);
	}
}
