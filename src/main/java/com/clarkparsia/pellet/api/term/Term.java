package com.clarkparsia.pellet.api.term;

import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;

/**
 * <p>A term of a query or knowledge base: an entity, variable, function call, or an atom made of terms.</p>
 */
public interface Term {

	void accept(final BaseTermVisitorVoid theVisitor);
}
