/*
 * Turns a query plan into another plan using index data from the given reader.
 */
package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.Plan;

public interface Rewriter {
	public Plan rewrite(final IndexReader theReader, final Plan thePlan) throws ReasoningException;
}
