package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.ModelObject;

/**
 * <p>An expression of the model: a class, property or individual.</p>
 */
public interface Expression extends ModelObject {
}
