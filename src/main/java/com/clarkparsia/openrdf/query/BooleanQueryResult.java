package com.clarkparsia.openrdf.query;

import org.openrdf.query.QueryResult;

/**
 * <p>The result of an ASK query: a {@link QueryResult} with exactly one boolean.</p>
 */
public interface BooleanQueryResult extends QueryResult<Boolean> {
}
