package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.ModelObject;

/**
 * <p>What can be an argument of a rule atom: individuals, data values and variables.</p>
 */
public interface AtomArgument extends ModelObject {
}
