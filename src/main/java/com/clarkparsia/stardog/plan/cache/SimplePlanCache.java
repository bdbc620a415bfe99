/*
 * Caches each rewritten plan under a form of its original plan whose constants are swapped for
 * placeholders by ReplaceConstantsNodeVisitor, so queries that differ only in constants can reuse
 * one rewrite. Entries are grouped by the plan's variable count, newest first. lookup normalises
 * the incoming plan with a fresh visitor and takes the first stored plan that equals it. It then
 * runs that same visitor in reverse over the cached rewrite, putting the incoming query's
 * constants back in.
 */
package com.clarkparsia.stardog.plan.cache;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.filter.expr.ReplaceConstantsNodeVisitor;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Simple plan cache that does a comparison between plans.</p>
 *
 */
public final class SimplePlanCache implements PlanCache {

	/**
	 * Key is the number of variables in the original plan; each list is replaced whole and never
	 * changed after being put, so a lookup iterating an older list is unaffected by later adds.
	 */
	private Map<Integer, List<Pair<Plan, Plan>>> cache = Collections.synchronizedMap(new HashMap<Integer, List<Pair<Plan,Plan>>>(10));

	@Override
	public void add(final Plan thePlan, final Plan theRewritten) {
		final ReplaceConstantsNodeVisitor aVisitor = new ReplaceConstantsNodeVisitor();

		thePlan.getNode().accept(aVisitor);
		final PlanNode aCacheNode = aVisitor.getNode();
		// The same visitor then visits the rewritten plan, so its value map growing past this size
		// means the rewrite has constants the original lacked, and such a pair is not cached.
		final int aPlanParamSize = aVisitor.getValueMap().size();

		theRewritten.getNode().accept(aVisitor);
		final PlanNode aRewrittenNode = aVisitor.getNode();

		// can't do this for rewritten queries that introduce parameters
		if (aVisitor.getValueMap().size() == aPlanParamSize) {
			addEntry(thePlan.getVarInfo().getNumVariables(), Pair.create(Plan.copy(thePlan, aCacheNode), Plan.copy(theRewritten, aRewrittenNode)));
		}
	}

	@Override
	public void clear() {
		cache.clear();
	}

	private synchronized void addEntry(final int theNumVariables, final Pair<Plan, Plan> thePair) {
		final List<Pair<Plan,Plan>> aEntries = cache.get(theNumVariables);
		final List<Pair<Plan,Plan>> aNewEntries = aEntries == null ? new ArrayList<Pair<Plan, Plan>>() : new ArrayList<Pair<Plan, Plan>>(aEntries);

		// Caps each bucket at 15: index 14 holds the oldest entry because new ones go in at the
		// front, so a full list drops it and stays at 15 after the add.
		if (aNewEntries.size() >= 15) {
			aNewEntries.remove(14);
		}

		aNewEntries.add(0, thePair);

		cache.put(theNumVariables, aNewEntries);
	}

    @Override
    public Optional<Plan> lookup(final Plan thePlan) {
        final List<Pair<Plan,Plan>> aEntries = cache.get(thePlan.getVarInfo().getNumVariables());

        if (aEntries == null) {
            return Optional.absent();
        }

		final ReplaceConstantsNodeVisitor aVisitor = new ReplaceConstantsNodeVisitor();
        // make a copy of the plan and replace the constants with unique "pointers" to the constant
		thePlan.getNode().accept(aVisitor);

        final Plan aCacheQueryPlan = Plan.copy(thePlan, aVisitor.getNode());

        for (final Pair<Plan, Plan> aEntry : aEntries) {
            if (matchesPlan(aEntry.first, aCacheQueryPlan)) {
                return Optional.of(restorePlan(aEntry.second, thePlan, aVisitor));
            }
        }

        return Optional.absent();
    }

	/**
	 * Reverse mode uses the constants the visitor collected from the incoming plan, and the result
	 * takes that plan's dictionary and variable info instead of the cached plan's.
	 */
	private Plan restorePlan(Plan theRewrittenPlan, Plan theOriginalPlan, ReplaceConstantsNodeVisitor theVisitor) {
		theVisitor.setReverse(true);
		theRewrittenPlan.getNode().accept(theVisitor);

		PlanNode aNode = theVisitor.getNode();
		return Plan.builder().dictionary(theOriginalPlan.getQueryMappingDictionary()).root(aNode).info(theOriginalPlan.getVarInfo()).build();
	}

    private boolean matchesPlan(final Plan thePlanA, final Plan thePlanB) {
        return matchesNode(thePlanA.getNode(), thePlanB.getNode());
    }

    private boolean matchesNode(final PlanNode theNodeA, final PlanNode theNodeB) {
        return theNodeA.equals(theNodeB);
    }
}
