package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.reasoner.core.query.Query;

/**
 * <p>A query over the reasoner's model made from triple patterns, with what kinds of patterns it
 * uses: schema (T-Box) patterns, instance patterns, and patterns that can only be answered
 * opaquely (variable predicates or classes). Nothing in the program reads these parts, so none is
 * kept.</p>
 */
public final class ReasoningQuery {

	public ReasoningQuery(final Query theQuery, final boolean theTBoxUsed, final boolean theTypeUsed, final boolean theOpaqueUsed) {
	}
}
