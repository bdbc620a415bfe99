/*
 * Copies option values onto an explainer and returns that same explainer. The count limit, the
 * time limit (read as milliseconds) and the active graphs are always passed on. The merge and
 * named-graph switches are called only when their options are true.
 */
package com.selrobex.stardog.reasoning;

import com.selrobex.common.base.Options;

import java.util.concurrent.TimeUnit;

/**
 * <p>Utility class providing helper methods for using Options with
 * {@link StardogExplainer}
 * </p>
 *
 */
@Deprecated
public class StardogExplainerOptions {
	private StardogExplainerOptions() {
		throw new AssertionError();
	}

	public static StardogExplainer configure(final StardogExplainer theExplainer, final Options theOptions) {
		theExplainer.countLimit(theOptions.get(ReasonerExplainerOptions.COUNT_LIMIT));
		theExplainer.timeLimit(theOptions.get(ReasonerExplainerOptions.TIME_LIMIT_MS), TimeUnit.MILLISECONDS);

		if (theOptions.is(ReasonerExplainerOptions.MERGE_EXPLANATIONS)) {
			theExplainer.mergeExplanations();
		}

		if (theOptions.is(ReasonerExplainerOptions.COMPUTE_NAMED_GRAPHS)) {
			theExplainer.computeNamedGraphs();
		}

		theExplainer.activeGraphs(theOptions.get(ReasonerExplainerOptions.ACTIVE_GRAPHS));

		return theExplainer;
	}
}
