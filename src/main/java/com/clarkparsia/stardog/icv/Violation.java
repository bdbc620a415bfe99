package com.clarkparsia.stardog.icv;

import com.clarkparsia.common.base.Copyable;

import org.openrdf.model.Graph;

/**
 * <p>In Stardog, a violation is when data is contradictory in some way; e.g., when the data is inconsistent with a provided constraint.</p>
 *
 * <p>A way this could happen is if a particular pair of values were expected to have the same value, e.g., a cardinality constraint on a tuple of (subject, predicate) would
 * have a violation if this tuple is larger than the constraint would allow for, e.g, 2 results for a functional property.</p>
 *
 * <p>A violation will have two datasets, the expected triples (e.g, what the data <em>should</em> look like), and the violating data (e.g., what triples were <em>actually</em>
 * found), the union of this will produce a full triple set. The violation will only contain the triples actually causing hte violation, not all the previous data.
 */
public interface Violation extends Copyable<Violation> {
	/**
	 * Return the data of the violation.  The returned {@link Graph} contains the data that is actually present in the database.  It will not contain all of the data of the database, but just the data that violated the constraint.
	 * @return a graph of the actual data of the constraint violation
	 */
	public Graph getViolatingStatements();

	/**
	 * Return the data of the violation, as it should look in order not to violate the constraint.  In many cases this may be less data than was present in the database, but due to the use of SPARQL queries, it may include additional data, which was inferred as necessary to show what the data should have looked like.
	 * @return a graph of the actual data as it should have looked in order not to violate the constraint.
	 */
	public Graph getExpectedStatements();
}
