package com.clarkparsia.stardog.reasoning;

/**
 * The levels of reasoning a connection can be opened with. The ordinal is written to the
 * transaction log of a reasoner branch, so the order of the constants is part of that format.
 */
public enum ReasoningType {
	NONE, RDFS, QL, RL, EL, DL
}
