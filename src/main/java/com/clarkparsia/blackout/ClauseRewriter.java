package com.clarkparsia.blackout;

import com.clarkparsia.common.base.Options;

import java.util.Set;

/**
 * <p>One step of the rewriting of a clause set.</p>
 */
interface ClauseRewriter {

	public Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions) throws IllegalRewritingException;
}
