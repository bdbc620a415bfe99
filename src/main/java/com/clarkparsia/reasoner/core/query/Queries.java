package com.clarkparsia.reasoner.core.query;

/**
 * <p>Entry points for making {@link Query}s.</p>
 */
public final class Queries {

	private Queries() {
	}

	public static QueryBuilder builder() {
		return QueryBuilder.create();
	}
}
