/*
 * Represents an EXISTS filter as a leaf expression that carries a query plan subtree instead of
 * child expressions, so whatever evaluates EXISTS has to read the plan through getNode. Equality
 * and hashing follow the plan node. A copy holds the same node object, so changes made inside that
 * node show through every copy, while setNode rebinds just one instance.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.filter.AbstractValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

/**
 * <p>
 * Holds the pattern {@link #getNode()} of an EXISTS expression. Evaluating this provider directly always returns {@link Values#FALSE}.
 * </p>
 *
 */
public final class Exists extends AbstractValueProvider {
	private PlanNode node;

	public Exists(final PlanNode node) {
		this.node = node;
	}

	protected Exists(final Exists src) {
		super(src);
		node = src.node;

	}

	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#toString()
	 */
	public String toString() {
		final String formatedPlan = PlanUtil.toString(node).trim();
		// A multi-line plan puts the closing brace on its own line. A plan that prints as Scan
		// gives Exists { Scan }.
		return "Exists { " + formatedPlan + (formatedPlan.contains("\n") ? "\n" : " ") + "}";
	}

	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#canEquals(java.lang.Object)
	 */
	@Override
	public boolean canEquals(final Object obj) {
		return (obj instanceof Exists);
	}

	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		if (obj instanceof Exists) {
			final Exists other = (Exists) obj;
			// Uses instanceof rather than canEquals, and checks the nodes before deferring to the
			// parent's equality.
			return node.equals(other.node) && super.equals(obj);
		}
		else return false;
	}

	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only the node feeds the hash, in line with equals comparing nodes.
		return node.hashCode();
	}

	public PlanNode getNode() {
		return node;
	}


	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#accept(com.clarkparsia.stardog.plan.filter.ValueProviderVisitor)
	 */
	@Override public void accept(final ValueProviderVisitor v) {
		v.visit(this);
	}

	@Override public Value get() throws ValueProviderException {
		return Values.FALSE;
	}

	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#replaceChildNode(com.clarkparsia.stardog.plan.filter.ValueProvider, com.clarkparsia.stardog.plan.filter.ValueProvider)
	 */
	@Override
	public void replaceChildNode(ValueProvider oldNode,
			ValueProvider replacement) {
		/* do nothing */
	}

	/**
	 * @see com.clarkparsia.common.base.Copyable#copy()
	 */
	@Override
	public Exists copy() {
		return new Exists(this);
	}

	/**
     * @param node
	 */
	public void setNode(final PlanNode node) {
		// Rebinds only this instance; copies made earlier keep the old node.
		this.node = node;
	}
}
