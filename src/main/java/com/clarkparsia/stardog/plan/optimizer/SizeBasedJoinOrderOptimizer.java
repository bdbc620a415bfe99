package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.spi.annotations.Default;
import com.google.inject.Inject;

import java.util.List;

/**
 * A join order optimizer which delegates to optimizers based on the size of the list of join candidates.
 */
final class SizeBasedJoinOrderOptimizer implements JoinOrderOptimizer {

	/**
	 * Created directly rather than injected.
	 */
	private final JoinOrderOptimizer largeListOptimizer = new LargeListJoinOrderOptimizer();
	private final JoinOrderOptimizer defaultOptimizer;

	@Inject
	SizeBasedJoinOrderOptimizer(@Default final JoinOrderOptimizer optimizer) {
		defaultOptimizer = optimizer;
	}

	@Override
	public PlanNode orderJoins(final List<PlanNode> nodes, final SelectivityStatistics statistics) {
		// More than 50 candidates go to the large-list optimizer; 50 or fewer go to the injected
		// default.
		if (nodes.size() > 50) {
			return largeListOptimizer.orderJoins(nodes, statistics);
		}
		return defaultOptimizer.orderJoins(nodes, statistics);
	}
}
