/*
 * Fixes an n-ary provider at one argument, kept at position 0 of the base list. The setters check
 * the size and the index, and equality and hashing add that argument on top of the base checks.
 */
package com.clarkparsia.stardog.plan.filter;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>
 * Implementation for abstract unary value providers.
 * </p>
 *
 *
 */
public abstract class AbstractUnaryValueProvider extends AbstractNaryValueProvider implements UnaryValueProvider {

	public AbstractUnaryValueProvider(ValueProvider arg) {
		super(Lists.<ValueProvider>newArrayList(arg));
	}
	
	protected AbstractUnaryValueProvider(AbstractUnaryValueProvider toCopy) {
		super(toCopy);
	}

	@Override
	public void setArg(ValueProvider arg, int index) {
		Preconditions.checkPositionIndex(index, 1, "UnaryValueProviders can only have 2 arguments");
		super.setArg(arg, index);
	}

	@Override
	public void setArgs(List<ValueProvider> args) {
		Preconditions.checkArgument(args.size() == 1, "UnaryValueProviders must have 2 arguments");
		super.setArgs(args);
	}
	
	/**
	 * This replaces the whole list with a new one-element list rather than setting index 0. The
	 * base setArgs then clears the old argument's parent link and sets the new one. The size check
	 * is bypassed, but the list always holds exactly one element.
	 */
	@Override
	public void setArg(ValueProvider arg) {
		super.setArgs(Lists.<ValueProvider>newArrayList(arg));
	}

	@Override
	public ValueProvider getArg() {
		return getArgs().get(0);
	}
	
	public void setSolution(ValueSolution solution) {
		super.setSolution(solution);
	}
	
	@Override
	public boolean canEquals(Object other) {
		return other instanceof AbstractUnaryValueProvider;
	}
	
	/**
	 * The cast to the interface is safe only after the instanceof check on this class;
	 * super.equals then compares the argument lists and the other object's canEquals.
	 */
	@Override
    public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		else if (o == null) {
			return false;
		}
		else if (o instanceof AbstractUnaryValueProvider) {	
	        final UnaryValueProvider other = (UnaryValueProvider)o;
	        return Objects.equal(getArg(), other.getArg()) &&
	        	   super.equals(o);
		}
		else {
			return false;
		}
	}
	
    public int hashCode() {
        return super.hashCode() + 
        	   (getArg() == null ? 0 : this.getArg().hashCode());
    }
}
