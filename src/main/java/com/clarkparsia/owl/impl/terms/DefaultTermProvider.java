package com.clarkparsia.owl.impl.terms;

import com.clarkparsia.owl.model.core.TermProvider;
import com.clarkparsia.owl.model.core.terms.Term;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * <p>Term provider which keeps the first instance of each term it sees and returns it for every equal term.</p>
 */
public final class DefaultTermProvider implements TermProvider {

	private final Map<Term, Term> mTerms = Maps.newHashMap();

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T extends Term> T get(final T theTerm) {
		Term aTerm = mTerms.get(theTerm);

		if (aTerm == null) {
			mTerms.put(theTerm, theTerm);
			return theTerm;
		}

		return (T) aTerm;
	}
}
