package com.clarkparsia.owl.api.model.vocabulary;

import com.clarkparsia.owl.api.model.builtin.BuiltInPredicate;

/**
 * <p>The SWRL built-ins (http://www.w3.org/2003/11/swrlb#) of comparison and arithmetic.</p>
 */
public enum BuiltInVocabulary implements BuiltInPredicate {
	EQUAL,
	NOT_EQUAL,
	LESS_THAN,
	LESS_THAN_OR_EQUAL,
	GREATER_THAN,
	GREATER_THAN_OR_EQUAL,
	ADD,
	SUBTRACT,
	MULTIPLY,
	DIVIDE
}
