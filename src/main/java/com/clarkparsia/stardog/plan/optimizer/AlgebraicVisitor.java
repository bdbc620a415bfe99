/*
 * Expands a query plan tree into a list of alternatives called scopes. Each scope is a set of leaf
 * nodes (scans or empty nodes) that must all hold together. A union keeps both sides' alternatives
 * side by side, while a join pairs every left alternative with every right one. Each visit
 * overwrites the shared scopes field, so a parent must read it after each child's accept and
 * before visiting the next child. Scans are passed through rewriteScan using the joinKeys map,
 * which a join fills for its subtree only. Call getScopes after accept; it drops every alternative
 * that contains an empty node.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.BasePlanNodeVisitor;
import com.clarkparsia.stardog.plan.EmptyNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AlgebraicVisitor extends BasePlanNodeVisitor {

	/** join key variables mapped to the variable that replaces them in scans */
	private Map<Integer, Integer> joinKeys = Maps.newHashMap();

	/** sets of nodes, one for each alternative produced by unions */
	private List<Set<PlanNode>> scopes = Lists.newArrayList();

	/**
	 * Filters the list in place before returning it, so calling it again returns the same, already
	 * filtered, list.
	 */
	public List<Set<PlanNode>> getScopes() {
		removeEmptyScopes();
		return scopes;
	}

	public void visit(ScanNode theNode) {
		// A scan is a single alternative holding just the possibly rewritten scan.
		scopes = Lists.newArrayListWithExpectedSize(1);
		scopes.add(Collections.<PlanNode>singleton(rewriteScan(theNode)));
	}

	/**
	 * Example: 2 left alternatives and 3 right ones give 2 × 3 = 6 scopes, each the union of one
	 * left set with one right set.
	 */
	public void visit(JoinPlanNode theNode) {
		int oldKey = -1;
		int origKey = -1;
		int newKey = -1;

		if (theNode.getJoinKey() != JoinPlanNode.NO_JOIN_KEY) {
			origKey = theNode.getJoinKey();
			newKey = theNode.getJoinKey();
			if (origKey != newKey) {
				if (joinKeys.containsKey(newKey)) {
					oldKey = joinKeys.get(newKey);
				}
				joinKeys.put(newKey, origKey);
			}
		}

		theNode.getLeft().accept(this);
		// Kept aside because visiting the right child replaces the scopes field.
		List<Set<PlanNode>> leftScopes = scopes;

		theNode.getRight().accept(this);
		List<Set<PlanNode>> rightScopes = scopes;

		scopes = Lists.newArrayListWithExpectedSize(leftScopes.size() * rightScopes.size());

		for (int i = 0; i < leftScopes.size(); i++) {
			for (int j = 0; j < rightScopes.size(); j++) {
				// Guava's Sets.union yields an unmodifiable view over both sets rather than a
				// copy.
				scopes.add(Sets.union(leftScopes.get(i), rightScopes.get(j)));
			}
		}

		// Restores any earlier mapping for this key, or removes it, so the entry only applies to
		// scans inside this join.
		if (oldKey >= 0) {
			joinKeys.put(newKey, oldKey);
		}
		else {
			joinKeys.remove(newKey);
		}
	}

	public void visit(UnionPlanNode theNode) {
		theNode.getLeft().accept(this);
		List<Set<PlanNode>> left = scopes;

		theNode.getRight().accept(this);
		List<Set<PlanNode>> right = scopes;

		// Example: 2 left and 1 right alternatives give 3 scopes, left ones first.
		scopes = Lists.newArrayListWithExpectedSize(left.size() + right.size());

		scopes.addAll(left);
		scopes.addAll(right);
	}

	public void visit(EmptyNode theNode) {
		scopes = Lists.newArrayListWithExpectedSize(1);
		// Empty nodes are kept as scopes of their own so that getScopes can discard them later.
		scopes.add(Sets.<PlanNode>newHashSet(theNode));
	}

	/**
	 * Remove from the list of scopes any scope that contains an empty node, as
	 * we cannot expect it to produce any bindings.
	 */
	private void removeEmptyScopes() {
		Iterator<Set<PlanNode>> it = scopes.iterator();

		while (it.hasNext()) {
			// Breaks after removal because the scope is already gone and a second remove on the
			// iterator would throw IllegalStateException.
			for (PlanNode node : it.next()) {
				if (node.getType() == OperatorType.Empty) {
					it.remove();
					break;
				}
			}
		}
	}

	/**
	 * Returns the same node when no join key is mapped or none of the scan's assured variables is
	 * a key; otherwise it builds a new scan that copies order, named graphs and cardinality.
	 */
	private PlanNode rewriteScan(ScanNode theNode) {
		if (joinKeys.isEmpty()) {
			return theNode;
		}

		Set<Integer> intersection = Sets.intersection(joinKeys.keySet(), theNode.getAssuredVars());

		if (intersection.isEmpty()) {
			return theNode;
		}

		Variable sub = null;
		Variable pred = null;
		Variable obj = null;
		Variable ctx = null;

		for (Map.Entry<Integer, Integer> e : joinKeys.entrySet()) {
			sub = replaceVariable(theNode.getSubject(), e.getValue(), e.getKey());
			pred = replaceVariable(theNode.getPredicate(), e.getValue(), e.getKey());
			obj = replaceVariable(theNode.getObject(), e.getValue(), e.getKey());
			ctx = replaceVariable(theNode.getContext(), e.getValue(), e.getKey());
		}

		return PlanNodes.scan().order(theNode.getOrder()).subject(sub).predicate(pred).object(obj).context(ctx).activeGraph(theNode.getNamedGraphs()).cardinality(theNode.getCardinality()).build();
	}

	private Variable replaceVariable(Variable thePattern, int theVar, int theJoinKey) {
		// Substitutes only an unbound variable whose name equals the join key; null positions,
		// bound values and other variables are returned unchanged.
		return thePattern != null && thePattern.getName() == theJoinKey && !thePattern.hasValue() ? new Variable(theVar) : thePattern;
	}
}
