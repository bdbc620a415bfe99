package com.clarkparsia.blackout;

/**
 * <p>
 *     A checker for determining whether or not the predicate, <code>rel</code>
 *     has any triples in the underlying data source.  If there can be triples,
 *     the predicate should return <code>false</code>, otherwise it must return <code>true</code>.
 *
 * </p>
 */
@FunctionalInterface
public interface EmptyPredicateChecker {

	/**
	 *
	 * @param rel the relation (property name) to test
	 * @return <code>true</code> if the underlying data source cannot contain triples with that predicate
	 */
	public boolean isEmpty(final String rel);
}
