package com.clarkparsia.stardog.plan;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Stack;

/**
 * <p>
 * An abstract visitor that keeps track of its parent plan nodes and provides utility methods to inspect the current
 * parent 
 * </p>
 */
public abstract class ParentAwarePlanNodeVisitor implements PlanNodeVisitor {
	
	/**
	 * The stack of parent nodes.
	 */
	private final Stack<PlanNode> parents = new Stack<>();
	
	/**
	 * <p>
	 * Determine if any of the visitor's current parents satisfy the provided predicate.
	 * </p>
	 * 
	 * @param thePredicate the parent predicate
	 * @return <code>true</code> if any parent is true
	 */
	protected final boolean anyParent(Predicate<PlanNode> thePredicate) {
		// False when there are no parents yet.
		return Iterables.any(parents, thePredicate);
	}
	
	/**
	 * <p>
	 * Determine if all of the visitor's current parents satisfy the provided predicate.
	 * </p>
	 * 
	 * @param thePredicate the parent predicate
	 * @return <code>true</code> if all parents are true
	 */
	protected final boolean allParents(Predicate<PlanNode> thePredicate) {
		// True when there are no parents yet, because no parent fails the test.
		return Iterables.all(parents, thePredicate);
	}
	
	/**
	 * <p>
	 * Return the first parent node that satisfies the provided predicate.
	 * </p>
	 * 
	 * @param thePredicate the parent predicate
	 * @return the first parent node (by stack order) that is true
	 */
	protected final Optional<PlanNode> findParent(Predicate<PlanNode> thePredicate) {
		// A Stack iterates from the bottom, so this returns the outermost matching ancestor, not
		// the nearest one.
		return Iterables.tryFind(parents, thePredicate);
	}
	
	/**
	 * <p>
	 * Return the current parent of the visitor, or <code>null</code> if no parent node exists.
	 * </p>
	 * 
	 * @return the parent plan node, or <code>null</code> if this visitor has no parent to visit
	 */
	protected final PlanNode getParent() {
		// Returns null on an empty stack, so this is safe to call at the root.
		return parents.isEmpty() ? null : parents.peek();
	}
	
	/**
	 * <p>
	 * Set the current parent node of the visitor.
	 * </p>
	 * 
	 * @param theParent the plan node
	 * @return the node that was set as the current parent
	 */
	protected final PlanNode currentParent(PlanNode theParent) {
		// Each push must be paired with a resetParent once the children are visited, or later
		// checks see stale ancestors.
		return parents.push(theParent);
	}
	
	/**
	 * Remove the current parent, returning it, or <code>null</code> if there is none.
	 */
	protected final PlanNode resetParent() {
		// Popping an empty stack gives null instead of throwing.
		return parents.isEmpty() ? null : parents.pop();
	}
}
