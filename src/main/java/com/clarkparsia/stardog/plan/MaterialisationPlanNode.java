package com.clarkparsia.stardog.plan;

import java.util.Map;

/**
 * <p>Plan node type that indicates some subtree should be materialised before evaluation continues.</p>
 */
public interface MaterialisationPlanNode extends UnaryPlanNode {

	interface Builder extends UnaryPlanNodeBuilder<MaterialisationPlanNode> {
		Builder arg(PlanNode node);

		MaterialisationPlanNode getSource();

		Builder getSourceBuilder();

		Builder mapping(Map<Integer, Integer> mapping);

		/**
		 * The source can be given either as a finished node or as a builder.
		 */
		Builder source(MaterialisationPlanNode source);

		Builder source(Builder source);

		/**
		 * Both setters take estimates, not measured values.
		 */
		Builder cardinality(double sizeEstimate);

		Builder cost(double costEstimate);

		Map<Integer, Integer> getVarMapping();
	}

	Map<Integer, Integer> getVarMapping();

	MaterialisationPlanNode getSource();

	/**
	 * Get a builder that can be used to construct a new instance of this materialisation node
	 * @return the builder
	 */
	Builder toBuilder();
}
