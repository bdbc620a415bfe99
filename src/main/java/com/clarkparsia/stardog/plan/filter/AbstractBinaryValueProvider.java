/*
 * Fixes an n-ary provider at two arguments. The constructor wraps both arguments in a list, and
 * the setters check the size or index before they delegate to the n-ary base, which also keeps the
 * parent links. The accessors read positions 0 and 1, and equality and hashing add these two
 * arguments on top of the base checks.
 */
package com.clarkparsia.stardog.plan.filter;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>
 * Base implementation for a binary ValueProvider
 * </p>
 *
 *
 */
public abstract class AbstractBinaryValueProvider extends AbstractNaryValueProvider implements BinaryValueProvider {

	/**
	 * The base constructor calls setArgs, which dispatches to the override below, so the size
	 * check also runs during construction; this two-element list passes it.
	 */
	public AbstractBinaryValueProvider(ValueProvider arg1, ValueProvider arg2) {
		super(Lists.newArrayList(arg1, arg2));
	}
	
	protected AbstractBinaryValueProvider(AbstractBinaryValueProvider toCopy) {
		super(toCopy);
	}

	@Override
	public void setArg(ValueProvider arg, int index) {
		// A negative index or one above 2 throws IndexOutOfBoundsException before any parent link
		// is changed.
		Preconditions.checkPositionIndex(index, 2, "BinaryValueProviders can only have 2 arguments");
		super.setArg(arg, index);
	}

	@Override
	public void setArgs(List<ValueProvider> args) {
		Preconditions.checkArgument(args.size() == 2, "BinaryValueProviders must have 2 arguments");
		super.setArgs(args);
	}
	
	@Override
	public void setFirstArg(ValueProvider first) {
		super.setArg(first, 0);
	}
	
	@Override
	public void setSecondArg(ValueProvider second) {
		super.setArg(second, 1);
	}
	
	@Override
	public ValueProvider getSecondArg() {
		return getArgs().get(1);
	}
	
	@Override
	public ValueProvider getFirstArg() {
		return getArgs().get(0);
	}
	
	@Override
	public void setSolution(ValueSolution solution) {
		super.setSolution(solution);
	}
	
	@Override
	public boolean canEquals(Object other) {
		return other instanceof AbstractBinaryValueProvider;
	}
	
	/**
	 * Both arguments must match, and then super.equals compares the whole list and asks the other
	 * object's canEquals.
	 */
	@Override
    public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		else if (o == null) {
			return false;
		}
		else if (o instanceof AbstractBinaryValueProvider) {	
	        final AbstractBinaryValueProvider other = (AbstractBinaryValueProvider)o;
	        return Objects.equal(getFirstArg(), other.getFirstArg()) &&
	        	   Objects.equal(getSecondArg(), other.getSecondArg()) &&
	        	   super.equals(o);
		}
		else {
			return false;
		}
	}
	
    /**
     * Equal providers have equal arguments, so adding both argument hashes to the base hash keeps
     * this consistent with equals.
     */
    public int hashCode() {
        return super.hashCode() + 
        	   (getFirstArg() == null ? 0 : this.getFirstArg().hashCode()) +
        	   (getSecondArg() == null ? 0 : this.getSecondArg().hashCode());
    }
}
