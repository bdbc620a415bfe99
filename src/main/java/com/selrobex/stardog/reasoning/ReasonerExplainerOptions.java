package com.selrobex.stardog.reasoning;

import com.selrobex.common.base.Option;
import com.selrobex.stardog.ContextSets;
import com.stardog.stark.IRI;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * <p>Options that apply to {@link ReasonerExplainer}
 * </p>
 *
 */
public interface ReasonerExplainerOptions {

	/**
	 * Used as the default of COUNT_LIMIT.
	 */
	public static final int DEFAULT_COUNT_LIMIT = 10;
	
	/**
	 * In seconds. TIME_LIMIT_MS converts it, so its default is 30000 milliseconds.
	 */
	public static final int DEFAULT_TIME_LIMIT_SEC = 30;

	/**
	 * The max number of explanations to produce
	 */
	public static final Option<Integer> COUNT_LIMIT = Option.create("explanations.limit.count", DEFAULT_COUNT_LIMIT);
	
	/**
	 * The max time (in milliseconds) to spend searching for explanations
	 */
	public static final Option<Long> TIME_LIMIT_MS = Option.create("explanations.limit.time", TimeUnit.SECONDS.toMillis(DEFAULT_TIME_LIMIT_SEC));
	
	/**
	 * Whether or not to merge the computed explanations before returning them. If true, redundant parts of the explanations will be merged,
	 * otherwise {@link ReasonerExplainer} will search for different branches based on alternate reasoning paths.
	 */
	public static final Option<Boolean> MERGE_EXPLANATIONS = Option.create("explanations.merge", false);
	
	/**
	 * If <code>true</code>, then named graph information will be computed and included in the proof returned by {@link ReasonerExplainer}.
	 *此设定如果为true, 则返回的Proof中会包含每个statement所在的named graph信息
	 */
	public static final Option<Boolean> COMPUTE_NAMED_GRAPHS = Option.create("explanations.compute.named.graphs", false);

	/**
	 * A collection of named graphs specifying what statements {@link ReasonerExplainer} will consider when building an explanation.
	 * 产生explanation时，那些named graphs会被考虑进去
	 */
	public static final Option<Collection<IRI>> ACTIVE_GRAPHS = Option.create("explanations.active.named.graphs", ContextSets.ALL);
}
