/*
 * Holds a built query plan: a root plan node, the variable information, the set of selected
 * variable ids and the query mapping dictionary of constants. PlanBuilder collects these parts,
 * and build() fills in defaults before calling the private constructor. copy() and the static copy
 * share every part with the source plan except the root.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.stardog.index.EmptyMappingDictionary;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.QueryMappingDictionary;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Represents a query plan.
 *
 */
public final class Plan implements Copyable<Plan> {

	public static final long NO_LIMIT = -1;

	private final PlanNode root;

	private final PlanVarInfo varInfo;

	private QueryMappingDictionary mappingDictionary;

	private final ImmutableSet<Integer> selectedVars;

	private Plan(PlanNode theNode, PlanVarInfo theVarInfo, Set<Integer> theSelectedVars, QueryMappingDictionary theDictionary) {
		this.root = theNode;
		this.varInfo = theVarInfo;
		// Copied into an immutable set, so later changes to the builder's set cannot reach this
		// plan.
		this.selectedVars = ImmutableSet.copyOf(theSelectedVars);
		this.mappingDictionary = theDictionary;
	}

	private Plan(final Plan thePlan) {
		this(thePlan, thePlan.root);
	}

	/**
	 * Shares var info, selected vars and dictionary with the source plan; only the root is
	 * swapped, and it is stored as given rather than copied.
	 */
	private Plan(final Plan thePlan, PlanNode node) {
		this.root = node;
		this.mappingDictionary = thePlan.mappingDictionary;
		this.varInfo = thePlan.varInfo;
		this.selectedVars = thePlan.selectedVars;
	}
	
	@Override
	public String toString() {
		return PlanUtil.toString(this);
	}

	/**
	 * @return the set of selected vars in this plan
	 */
	public Set<Integer> getSelectedVars() {
		return selectedVars;
	}

	/**
	 * @return the mapping dictionary containing constants in this plan
	 */
	public QueryMappingDictionary getQueryMappingDictionary() {
		return mappingDictionary;
	}

	/**
	 * @return the var information
	 */
	public PlanVarInfo getVarInfo() {
		return varInfo;
	}

	public PlanNode getNode() {
		return root;
	}

	@Override
	public Plan copy() {
		// The root node is reused as is, so both plans refer to the same node tree.
		return new Plan(this);
	}

	public static Plan copy(Plan thePlan, PlanNode n) {
		return new Plan(thePlan, n);
	}

	public static PlanBuilder builder() {
		return new PlanBuilder();
	}

	public static class PlanBuilder {
		private PlanNode root;
		private PlanVarInfo varInfo = null;
		private Set<Integer> selectedVars = Sets.newHashSet();
		private MappingDictionary dictionary = new EmptyMappingDictionary();

		public Plan build() {
			// A missing root becomes an empty node instead of failing.
			if (root == null) {
				root = PlanNodes.empty();
			}

			// No selected vars means every variable in the var info's index lookup is selected,
			// e.g. lookup keys {0, 1, 2} select all three, so info() must be called before build()
			// in this case.
			if (selectedVars == null || selectedVars.isEmpty()) {
				selectedVars = varInfo.getVarIndexLookup().keySet();
			}

			return new Plan(root, varInfo, selectedVars, QueryMappingDictionary.create(dictionary));
		}

		public PlanBuilder root(PlanNode theRoot) {
			this.root = theRoot;
			return this;
		}
		
		public PlanBuilder info(PlanVarInfo theVarInfo) {
			this.varInfo = theVarInfo;
			return this;
		}
		
		public PlanBuilder setSelectedVars(Set<Integer> theSelectedVars) {
			this.selectedVars = Sets.newHashSet(theSelectedVars);
			return this;
		}
		
		public PlanBuilder dictionary(MappingDictionary theDictionary) {
			this.dictionary = theDictionary;
			return this;
		}		
	}
}
