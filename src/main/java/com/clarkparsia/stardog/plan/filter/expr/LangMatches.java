/*
 * Evaluates SPARQL langMatches over two argument providers, the first giving a language tag and
 * the second a language range, and returns a boolean literal. Both arguments are evaluated on
 * every get call before any null check.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractBinaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import java.util.Locale;

import org.openrdf.model.Value;

public final class LangMatches extends AbstractBinaryValueProvider {

	public LangMatches(ValueProvider first, ValueProvider second) {
		super(first, second);
	}
	
	LangMatches(LangMatches p) {
		super(p);
	}

	@Override
	public String toString() {
		return "LangMatches(" + getFirstArg() + ", " + getSecondArg() + ")";
	}
	
	@Override
	public void accept(ValueProviderVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public Value get() throws ValueProviderException {
		Value lang1 = getFirstArg().get();
		Value lang2 = getSecondArg().get();
		
		// Two unbound arguments count as a match, while exactly one unbound argument is a mismatch
		// rather than an error.
		if (lang1 == null && lang2 == null) {
			return Values.TRUE;
		}
		
		if ((lang1 == null && lang2 != null) ||
			(lang1 != null && lang2 == null)) {
			return Values.FALSE;
		}
		
		// The comparison ignores case. "*" matches any non-empty tag. Otherwise a prefix followed by
		// a hyphen counts, so tag "EN-us" against range "en" is true.
		String tag = lang1.stringValue().toLowerCase(Locale.ROOT);
		String range = lang2.stringValue().toLowerCase(Locale.ROOT);
		// Example: tag "en" against range "en-US" gives false, because only the tag may carry the
		// extra hyphenated part; an empty tag against "*" also gives false.
		return (tag.equals(range) || (range.equals("*") && tag.length() > 0) ||
				tag.startsWith(range + "-"))? Values.TRUE : Values.FALSE;
	}

	@Override
	public LangMatches copy() {
		return new LangMatches(this);
	}

	@Override
	public boolean canEquals(Object other) {
		return other instanceof LangMatches;
	}
}
