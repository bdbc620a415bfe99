package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>A variable standing for an object property.</p>
 */
public final class ObjectPropertyVariable extends AbstractModelObject implements ObjectPropertyExpression, ModelVariable {
}
