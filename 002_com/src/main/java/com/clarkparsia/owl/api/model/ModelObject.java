package com.clarkparsia.owl.api.model;

import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

/**
 * <p>An object of the OWL model: an expression, axiom, rule atom or variable.</p>
 */
public interface ModelObject {

	/**
	 * Visit this object; the objects without a visit method of their own go to the visitor's default.
	 */
	void accept(final ModelVisitorAdapter theVisitor);
}
