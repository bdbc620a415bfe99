package com.clarkparsia.stardog.plan.cache;

import com.clarkparsia.stardog.plan.Plan;
import com.google.common.base.Optional;

/**
 * <p>Cache to retrieve a plan that may have been used before, prior to generating the plan.  Note: just retrieves the rewritten plan.</p>
 *
 */
public interface PlanCache {
	/**
	 * Look up a plan for the specified query plan.  Returns the rewritten/optimized version that has been stored
	 *
	 * @param thePlan the plan to look up
	 * @return an optional plan representing the provided plan, or {@link Optional#absent()} if one could not be located
	 */
	Optional<Plan> lookup(Plan thePlan);

	/**
	 * Add an entry into the plan cache
	 *
	 * @param thePlan the plan to cache
	 * @param theRewritten the rewritten plan for the plan
	 */
	void add(Plan thePlan, Plan theRewritten);

	/**
	 * Clear all entries from the plan cache
	 */
	void clear();
}
