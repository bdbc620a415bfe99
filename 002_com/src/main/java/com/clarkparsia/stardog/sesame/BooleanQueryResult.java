package com.clarkparsia.stardog.sesame;

import org.openrdf.query.QueryResult;

/**
 * <p>
 * Stardog specialized query result for a {@link org.openrdf.query.Query} that results in a boolean value
 * </p>
 */
public interface BooleanQueryResult extends QueryResult<Boolean>
{
}
