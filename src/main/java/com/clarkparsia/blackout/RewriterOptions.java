package com.clarkparsia.blackout;

import com.clarkparsia.common.base.Option;
import com.clarkparsia.common.base.Options;

/**
 * <p>The options of the rewriter, as keys of {@link Options}. An instance also carries how many
 * joins to check for emptiness.</p>
 */
public final class RewriterOptions {

	/** Order the rewritten clauses */
	public static final Option<Boolean> SORT_RESULT = Option.create("blackout.sort.result", false);

	/** Keep only the clauses the query depends on */
	public static final Option<Boolean> DEPENDENCY_GRAPH_OPTIMIZATION = Option.create("blackout.dependency.graph", true);

	/** Drop clauses over atoms without data */
	public static final Option<Boolean> EMPTY_EDBS_OPTIMIZATION = Option.create("blackout.empty.edbs", true);

	/** Drop duplicate atoms from clause bodies */
	public static final Option<Boolean> REDUNDANT_ATOMS_OPTIMIZATION = Option.create("blackout.redundant.atoms", true);

	/** Drop query clauses subsumed by other query clauses */
	public static final Option<Boolean> QUERY_SUBSUMPTION_OPTIMIZATION = Option.create("blackout.query.subsumption", true);

	/** Time for saturation in milliseconds, -1 for none */
	public static final Option<Long> SATURATION_TIMEOUT = Option.create("blackout.saturation.timeout", -1L);

	/** Time for condensation in milliseconds, -1 for none */
	public static final Option<Long> CONDENSATION_TIMEOUT = Option.create("blackout.condensation.timeout", -1L);

	/** Time for all unfoldings in milliseconds */
	public static final Option<Long> UNFOLDING_TIMEOUT = Option.create("blackout.unfolding.timeout", 10000L);

	/** The most predicates to unfold */
	public static final Option<Integer> MAX_NUMBER_OF_PREDICATES_TO_UNFOLD = Option.create("blackout.unfolding.max.predicates", 0);

	/** Return the clauses as they were when unfolding cannot finish */
	public static final Option<Boolean> REVERT_IF_UNFOLDING_NOT_COMPLETED = Option.create("blackout.unfolding.revert", true);

	/** The default options: every key at its default value */
	public static final Options DEFAULT = Options.create();

	/** The most joins to check for emptiness */
	public int MAX_FOR_EMPTY_JOIN_CHECKS = 0;
}
