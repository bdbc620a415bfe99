package com.clarkparsia.reasoner.core.query;

/**
 * <p>Answers {@link Query}s over a knowledge base.</p>
 */
public interface QueryEngine {

	/**
	 * @return the answers of the query; for a query without variables one empty answer if it is entailed
	 * and none otherwise
	 */
	Iterable<Binding> execute(Query theQuery);
}
