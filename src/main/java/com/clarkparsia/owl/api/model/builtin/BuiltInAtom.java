/*
 * Built-in rule atom with the predicate at slot 0 and an argument list at slot 1. The list is
 * copied into an immutable list and order counts, so LESS_THAN(x, y) differs from LESS_THAN(y, x).
 */
package com.clarkparsia.owl.api.model.builtin;

import com.clarkparsia.owl.api.model.AbstractModelObject;
import com.clarkparsia.owl.api.model.expression.AtomArgument;
import java.util.List;

/**
 * <p>Rule atom: a built-in predicate over arguments.</p>
 */
public class BuiltInAtom extends AbstractModelObject {

	public BuiltInAtom(final BuiltInPredicate thePredicate, final List<AtomArgument> theArguments) {
		super(thePredicate, theArguments);
	}

	public BuiltInPredicate getPredicate() {
		return (BuiltInPredicate) getArgument(0);
	}

	@SuppressWarnings("unchecked")
	public List<AtomArgument> getArguments() {
		return (List<AtomArgument>) getArgument(1);
	}
}
