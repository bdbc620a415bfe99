/*
 * Fixes an n-ary provider at three arguments. It checks the list size and the index before it
 * delegates to the base, which keeps each child's parent link, and the accessors map to positions
 * 0, 1 and 2.
 */
package com.clarkparsia.stardog.plan.filter;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * <p>
 * Base implementation for a ternary ValueProvider
 * </p>
 *
 *
 */
public abstract class AbstractTernaryValueProvider extends AbstractNaryValueProvider implements TernaryValueProvider {

	protected AbstractTernaryValueProvider(List<ValueProvider> args) {
		super(args);
	}
	
	/**
	 * The base copy constructor calls setArgs, which dispatches to the override here, so the
	 * copied list must hold three elements or an IllegalArgumentException is thrown.
	 */
	protected AbstractTernaryValueProvider(AbstractNaryValueProvider toCopy) {
		super(toCopy);
	}

	@Override
	public void setArg(ValueProvider arg, int index) {
		Preconditions.checkPositionIndex(index, 3, "TernaryValueProviders can only have 2 arguments");
		super.setArg(arg, index);
	}

	@Override
	public void setArgs(List<ValueProvider> args) {
		Preconditions.checkArgument(args.size() == 3, "TernaryValueProviders must have 2 arguments");
		super.setArgs(args);
	}

	/**
	 * This goes through this class's setArg, so the index check applies.
	 */
	@Override
	public void setFirstArg(ValueProvider first) {
		this.setArg(first, 0);
	}

	@Override
	public void setSecondArg(ValueProvider second) {
		this.setArg(second, 1);
	}

	@Override
	public void setThirdArg(ValueProvider third) {
		this.setArg(third, 2);
	}

	@Override
	public ValueProvider getFirstArg() {
		return getArgs().get(0);
	}

	@Override
	public ValueProvider getSecondArg() {
		return getArgs().get(1);
	}

	@Override
	public ValueProvider getThirdArg() {
		return getArgs().get(2);
	}
}
