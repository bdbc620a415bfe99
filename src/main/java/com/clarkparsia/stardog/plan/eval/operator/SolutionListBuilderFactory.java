/*
 * Supplies a new builder for assembling a solution list.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface SolutionListBuilderFactory {

	SolutionList.Builder create();
}
