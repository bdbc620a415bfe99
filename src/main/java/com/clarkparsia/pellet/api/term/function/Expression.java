package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.Term;

/**
 * <p>A term with a value: an entity, a variable or a function call.</p>
 */
public interface Expression extends Term {
}
