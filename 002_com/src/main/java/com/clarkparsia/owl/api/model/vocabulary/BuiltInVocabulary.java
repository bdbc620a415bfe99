package com.clarkparsia.owl.api.model.vocabulary;

import com.clarkparsia.owl.api.model.builtin.BuiltInPredicate;

/**
 * <p>The SWRL built-ins (http://www.w3.org/2003/11/swrlb#) of comparison and arithmetic.</p>
 */
public enum BuiltInVocabulary implements BuiltInPredicate {
	EQUAL("equal"),
	NOT_EQUAL("notEqual"),
	LESS_THAN("lessThan"),
	LESS_THAN_OR_EQUAL("lessThanOrEqual"),
	GREATER_THAN("greaterThan"),
	GREATER_THAN_OR_EQUAL("greaterThanOrEqual"),
	ADD("add"),
	SUBTRACT("subtract"),
	MULTIPLY("multiply"),
	DIVIDE("divide");

	private final String mName;

	BuiltInVocabulary(final String theLocalName) {
		mName = "http://www.w3.org/2003/11/swrlb#" + theLocalName;
	}

	@Override
	public String getName() {
		return mName;
	}
}
