/*
 * Holds the parent link and the current solution for a node in an expression tree. The n-ary base
 * sets parents whenever arguments are assigned, and replaceWith uses that link to have the parent
 * swap this node for another.
 */
package com.clarkparsia.stardog.plan.filter;

/**
 * <p>Helpful base class implementation for ValueProviders</p>
 *
 *
 */
public abstract class AbstractValueProvider implements ValueProvider {
	private ValueSolution solution;
	private ValueProvider parent;

	protected AbstractValueProvider() {}
	/**
	 * A copy gets its own copy of the solution but no parent; the n-ary copy constructor then
	 * makes the copy the parent of its copied arguments.
	 */
	protected AbstractValueProvider(AbstractValueProvider toCopy) {
		if (toCopy.solution != null) {
			this.solution = toCopy.solution.copy();
		}
	}
	
	@Override
	public ValueProvider getParent() {
		return parent;
	}

	/**
	 * @see com.clarkparsia.stardog.plan.filter.ValueProvider#setParent(com.clarkparsia.stardog.plan.filter.ValueProvider)
	 */
	@Override
	public void setParent(ValueProvider parent) {
		this.parent = parent;
	}
	
	protected ValueSolution getSolution() {
		return solution;
	}

	public void setSolution(ValueSolution solution) {
		this.solution = solution;
	}
	
	@Override
	public boolean isTrue() throws ValueProviderException {
		return EvalUtil.bev(get());
	}
	
	
	public boolean canEquals(Object other) {
		return other instanceof AbstractValueProvider;
	}
	
	/**
	 * This only asks the other object's canEquals; subclasses add their own field comparisons on
	 * top.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (obj instanceof AbstractValueProvider) {
			AbstractValueProvider avp = (AbstractValueProvider) obj;
			return avp.canEquals(this);
		} else {
			return false;
		}
	}

	/**
	 * A root expression has no parent to update, so replacing it throws.
	 */
	@Override
	public void replaceWith(ValueProvider newSelf) {
		if (parent != null) {
			parent.replaceChildNode(this, newSelf);
		}
		else {
			throw new IllegalStateException("Expression has no parent");
		}
		
	}
}
