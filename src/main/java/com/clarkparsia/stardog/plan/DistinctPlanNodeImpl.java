/*
 * Defines a plan node for duplicate removal and its builder. The constructor hands every variable
 * set of the argument to the base unchanged. The copy constructor defers entirely to the base,
 * since the node holds no state of its own, and equality relies on the base plus canEquals. The
 * builder only forwards arg, cost and cardinality to the base setters.
 */
package com.clarkparsia.stardog.plan;

/**
 * Removes duplicate solutions of its argument; the argument's variables and sort order pass through.
 */
final class DistinctPlanNodeImpl extends AbstractUnaryPlanNode implements DistinctPlanNode {

	DistinctPlanNodeImpl(final PlanNode theArg, final double theCost, final double theCardinality) {
		super(theArg, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(),
		      theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
	}

	private DistinctPlanNodeImpl(final DistinctPlanNodeImpl theNode) {
		super(theNode);
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Distinct;
	}

	@Override
	public SortType getSortType() {
		return getArg().getSortType();
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DistinctPlanNode copy() {
		return new DistinctPlanNodeImpl(this);
	}

	@Override
	public DistinctPlanNodeBuilder toBuilder() {
		// The new builder takes the same argument instance, not a copy, together with this node's
		// cost and cardinality.
		return new DistinctPlanNodeBuilderImpl().arg(getArg()).cost(getCost()).cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		// Only another DistinctPlanNodeImpl qualifies for equality.
		return theObj instanceof DistinctPlanNodeImpl;
	}

	@Override
	public String toString() {
		return "Distinct(card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class DistinctPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<DistinctPlanNode> implements DistinctPlanNodeBuilder {
		@Override
		public DistinctPlanNodeBuilder arg(final PlanNode theArg) {
			setArg(theArg);
			return this;
		}

		@Override
		public DistinctPlanNodeBuilder cardinality(final double theCardinality) {
			setCardinality(theCardinality);
			return this;
		}

		@Override
		public DistinctPlanNodeBuilder cost(final double theCost) {
			setCost(theCost);
			return this;
		}

		@Override
		protected DistinctPlanNode createNode() {
			// Builds from whatever arg, cost and cardinality the fluent setters last stored.
			return new DistinctPlanNodeImpl(mArg, mCost, mCardinality);
		}
	}
}
