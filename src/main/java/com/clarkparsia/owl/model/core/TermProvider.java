package com.clarkparsia.owl.model.core;

import com.clarkparsia.owl.model.core.terms.Term;

/**
 * <p>Hands out the terms that readers create, so that equal terms can be shared.</p>
 */
public interface TermProvider {

	/**
	 * @param theTerm a term
	 * @return the term equal to the given one that this provider handed out first, or the given one
	 */
	<T extends Term> T get(final T theTerm);
}
