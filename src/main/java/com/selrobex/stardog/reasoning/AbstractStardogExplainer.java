/*
 * Collects explanation settings through chained calls into one Options object and passes it, with
 * the expression fixed at construction, to the subclass's proofs(E, Options). Each setter
 * overwrites the earlier value for its option and returns this. Settings persist across later
 * proofs() and proof() calls on the same instance.
 */
package com.selrobex.stardog.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.stardog.StardogException;
import com.google.common.collect.Iterables;
import com.stardog.stark.IRI;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * <p>Base implementation of the StardogExplainer which handles all the basic settings and limits exposed
 * by the API, as well as passing those settings along to the underlying explainer implementation</p>
 */
public abstract class AbstractStardogExplainer<E> implements StardogExplainer {

	/**
	 * Accumulates every setting made through the fluent methods and is shared by all calls on this
	 * explainer.
	 */
	private final Options mOptions = Options.create();

	private final E mExpression;

	protected AbstractStardogExplainer(E theExpression) {
		mExpression = theExpression;
	}

	@Override
    public StardogExplainer countLimit(int theLimit) {
		mOptions.set(ReasonerExplainerOptions.COUNT_LIMIT, theLimit);

		return this;
	}

	@Override
    public StardogExplainer timeLimit(long theLimit, TimeUnit theUnit) {
		// Stored in milliseconds, e.g. timeLimit(2, SECONDS) records 2000.
		mOptions.set(ReasonerExplainerOptions.TIME_LIMIT_MS, theUnit.toMillis(theLimit));

		return this;
	}

	@Override
    public StardogExplainer computeNamedGraphs() {
		mOptions.set(ReasonerExplainerOptions.COMPUTE_NAMED_GRAPHS, true);

		return this;
	}

	@Override
    public StardogExplainer mergeExplanations() {
		mOptions.set(ReasonerExplainerOptions.MERGE_EXPLANATIONS, true);

		return this;
	}

	@Override
    public StardogExplainer activeGraphs(Collection<IRI> theActiveGraphs) {
		mOptions.set(ReasonerExplainerOptions.ACTIVE_GRAPHS, theActiveGraphs);

		return this;
	}

	@Override
    public Iterable<Proof> proofs() throws StardogException {
		return proofs(mExpression, mOptions);
	}

	@Override
    public Proof proof() throws StardogException {

		// Writes the limit of 1 into the shared mOptions, so it stays in effect for later proofs()
		// calls; an empty result gives null.
		countLimit(1);
		return Iterables.getFirst(proofs(mExpression, mOptions), null);

	}

    protected abstract Iterable<Proof> proofs(E theExpression, Options theOptions) throws StardogException;
}
