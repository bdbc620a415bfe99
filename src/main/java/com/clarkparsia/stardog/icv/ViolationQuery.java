package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * <p>The query compiled from a constraint axiom by {@link ConstraintCompiler}: its answers are the violations of the
 * axiom. {@link ViolationQueryRenderer} writes it as SPARQL, over the contexts added to it.</p>
 */
final class ViolationQuery {

	private final Axiom mAxiom;

	private final QueryFormula mBody;

	private final Set<String> mContexts = Sets.newLinkedHashSet();

	ViolationQuery(final Axiom theAxiom, final QueryFormula theBody) {
		mAxiom = theAxiom;
		mBody = theBody;
	}

	/**
	 * The axiom this query was compiled from.
	 */
	Axiom getAxiom() {
		return mAxiom;
	}

	QueryFormula getBody() {
		return mBody;
	}

	/**
	 * Adds a context (a named graph URI, or one of the special contexts) the query is evaluated over.
	 */
	void addContext(final String theContext) {
		mContexts.add(theContext);
	}

	Set<String> getContexts() {
		return Collections.unmodifiableSet(mContexts);
	}
}
