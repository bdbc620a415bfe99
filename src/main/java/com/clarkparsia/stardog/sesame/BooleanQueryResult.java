package com.clarkparsia.stardog.sesame;

/**
 * <p>
 * Stardog specialized query result for a {@link org.openrdf.query.Query} that results in a boolean value
 * </p>
 */
public interface BooleanQueryResult extends com.clarkparsia.openrdf.query.BooleanQueryResult
{
}
