/*
 * Holds a SPARQL query string and its query form as a constraint. statements writes it as RDF: a
 * fresh blank node typed as the ontology's Constraint class, carrying the query as a literal; the
 * query form is not written. Equality and hashing use both the query text and the form.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import org.openrdf.model.BNode;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;

final class SPARQLConstraint extends AbstractConstraint implements Constraint {

	/**
	 * Value factory for creates values
	 */
	private static final ValueFactory valueFactory = StardogValueFactory.instance();

	/**
	 * the constraint
	 */
	private final String query;

	/**
	 * the type of the constraint query
	 */
	private final QueryType queryType;

	/**
	 * Create a new SPARQLConstraint
	 * @param theConstraint
	 */
	SPARQLConstraint(final String theConstraint, final QueryType theQueryType) {
		Preconditions.checkNotNull(theConstraint);
		Preconditions.checkNotNull(theQueryType);

		query = theConstraint;
		queryType = theQueryType;
	}

	@Override
	Set<Statement> statements() {
		final Set<Statement> set = Sets.newHashSet();
		// A new blank node is made on each call, so two calls return statement sets that are not
		// equal.
		final BNode node = valueFactory.createBNode();
		
		set.add(valueFactory.createStatement(node, ICVVocab.ontology().query, valueFactory.createLiteral(query)));
		set.add(valueFactory.createStatement(node, RDF.TYPE, ICVVocab.ontology().Constraint));
		
		return set;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
					  .addValue(query)
					  .toString();
	}

	@Override
	String asString() {
		return query;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final SPARQLConstraint that = (SPARQLConstraint) obj;

		if (!query.equals(that.query)) {
			return false;
		}
		
		return queryType == that.queryType;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals, which compares the same two fields.
		return query.hashCode() + queryType.hashCode();
	}

	@Override
	public SPARQLConstraint copy() {
		// Both fields are final and immutable, so the copy equals the original.
		return new SPARQLConstraint(query, queryType);
	}

	enum QueryType {
		Select, Ask, Construct;
	}
}
