package com.clarkparsia.owl.api.model;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Base of the classes of the model: an immutable object is equal to another of the same class with equal arguments.</p>
 */
public abstract class AbstractModelObject implements ModelObject {

	private final List<Object> mArguments;

	protected AbstractModelObject(final Object... theArguments) {
		ImmutableList.Builder<Object> aArgs = ImmutableList.builder();
		for (Object aArg : theArguments) {
			// collections of operands are kept as immutable copies; sets compare without order
			aArgs.add(aArg instanceof Set ? ImmutableSet.copyOf((Set<?>) aArg) : aArg instanceof List ? ImmutableList.copyOf((List<?>) aArg) : aArg);
		}
		mArguments = aArgs.build();
	}

	protected Object getArgument(final int theIndex) {
		return mArguments.get(theIndex);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}
		return mArguments.equals(((AbstractModelObject) theObj).mArguments);
	}

	@Override
	public int hashCode() {
		return 31 * getClass().getName().hashCode() + mArguments.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + Joiner.on(' ').join(mArguments) + ")";
	}
}
