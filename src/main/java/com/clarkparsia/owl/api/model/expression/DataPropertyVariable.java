package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>A variable standing for a data property.</p>
 */
public final class DataPropertyVariable extends AbstractModelObject implements DataPropertyExpression, ModelVariable {
}
