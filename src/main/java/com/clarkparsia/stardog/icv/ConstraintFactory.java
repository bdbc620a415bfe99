package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.reasoning.blackout.ReasoningUtils;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build constraints from axiom graphs, statements or SPARQL select queries.
 */
public final class ConstraintFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConstraintFactory.class);

	private ConstraintFactory() {
	}

	/**
	 * Delegates to the graph form, so the same exactly-one rule applies.
	 */
	public static Constraint constraint(final Expression theAxiom) {
		return constraint(theAxiom.graph());
	}

	/**
	 * Return the {@link Constraint} which is represented by the provided graph
	 *
	 * @param theAxiom the RDF Graph of a constraint axiom
	 * @return the constraint representing the axiom
	 * @throws IllegalArgumentException if the provided graph does not contain one constraint (or it is
	 *                                  possible that it does but cannot be identified)
	 */
	public static Constraint constraint(final Graph theAxiom) {
		final Set<Constraint> aSet = constraints(theAxiom);

		// Exactly one constraint is required; an empty result also fails here, since unsupported
		// axioms are dropped by constraints().
		if (aSet.size() != 1) {
			throw new IllegalArgumentException("Cannot create Constraint Axiom from graph, multiple axioms are identified");
		}

		return aSet.iterator().next();
	}

	/**
	 * Return a {@link Constraint} which is represented by the triples provided.
	 *
	 * @param theAxiom the statements which make up the constraint
	 * @return the constraint represented by the statements
	 * @throws IllegalArgumentException if the statements cannot be identified as a constraint
	 */
	public static Constraint constraint(final Collection<Statement> theAxiom) {
		// The statements are copied into a new graph first, so the exactly-one rule applies to
		// them too.
		return constraint(Graphs.newGraph(theAxiom));
	}

	/**
	 * Return an unordered Set of the constraints defined in the passed in Graph.  Any Axioms not identified as having
	 * a {@link Constraint} representation will be filtered out of the return value.
	 *
	 * @param theAxiomGraph a graph containing one or more axioms
	 * @return the constraints represented by the axioms in the graph
	 */
	public static Set<Constraint> constraints(final Graph theAxiomGraph) {
		// Axioms are filtered first; each remaining axiom that fails to compile is logged and
		// skipped, so the result may be smaller than the input or empty.
		final Set aSet = Sets.filter(ReasoningUtils.convertToAxioms(theAxiomGraph), new TermPredicate());
		final Set<Constraint> aReturnSet = Sets.newHashSet();

		// The cast is unchecked because aSet is a raw Set.
		for (Axiom aAxiom : (Set<Axiom>) aSet) {
			try {
				aReturnSet.add(new AxiomConstraint(aAxiom));
			}
			catch (Exception caught) {
				// The stack trace goes to debug only; warn gets a one-line message.
				LOGGER.debug("Unsupported constraint: " + aAxiom + " " + aAxiom.getClass(), caught);
				LOGGER.warn("Unsupported constraint: " + aAxiom);
			}
		}

		return aReturnSet;
	}

	/**
	 * Return an unordered Set of the constraints defined in the passed in set of statements.  Any axioms not identified
	 * as having a {@link Constraint} representation will be filtered out of the return value.
	 *
	 * @param theAxiomStatements the statements which represent the constraints
	 * @return the constraints represented by the statements
	 */
	public static Set<Constraint> constraints(final Collection<Statement> theAxiomStatements) {
		return constraints(Graphs.newGraph(theAxiomStatements));
	}

	/**
	 * Return an custom {@link Constraint} which is represented by the provided query
	 *
	 * @param theQueryString the sparql query strings
	 * @return the constraint representing the axiom
	 * @throws StardogException if the query cannot be parsed
	 */
	public static Constraint constraint(final String theQueryString) throws StardogException {
		try {
			// Malformed text is rejected here, before the query type is checked.
			final ParsedQuery aQuery = new SPARQLParser().parseQuery(theQueryString, "http://api.rdfstore.example");

			// Only tuple (SELECT) queries are accepted; ASK, CONSTRUCT and DESCRIBE fail with
			// StardogException.
			SPARQLConstraint.QueryType type = SPARQLConstraint.QueryType.Select;

			if (aQuery instanceof ParsedTupleQuery) {
				return new SPARQLConstraint(theQueryString, type);
			}
			else {
				throw new StardogException("Currently, only SPARQL select queries are supported for user-defined integrity constraints");
			}
		}
		catch (MalformedQueryException e) {
			throw new StardogException("The SPARQL IC could not be parsed", e);
		}
	}

}
