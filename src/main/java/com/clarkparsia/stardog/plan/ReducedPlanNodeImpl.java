/*
 * A plan node for a reduced operator wraps a single argument node and takes that argument's six
 * variable sets at construction, while asking the argument for its sort type on every call. Nodes
 * come from the package constructor or from the nested builder, whose arg, cost and cardinality
 * setters feed createNode. toBuilder refills a fresh builder from an existing node so it can be
 * changed and rebuilt.
 */
package com.clarkparsia.stardog.plan;

/**
 * Allows (but does not require) the removal of duplicate solutions of its argument; the argument's variables and sort order pass through.
 */
final class ReducedPlanNodeImpl extends AbstractUnaryPlanNode implements ReducedPlanNode {

	ReducedPlanNodeImpl(final PlanNode theArg, final double theCost, final double theCardinality) {
		// The variable sets are read from the argument once, here, and are not refreshed later.
		super(theArg, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(),
		      theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
	}

	private ReducedPlanNodeImpl(final ReducedPlanNodeImpl theNode) {
		super(theNode);
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Reduced;
	}

	@Override
	public SortType getSortType() {
		// The sort type is not stored, so it always follows whatever the argument currently
		// reports.
		return getArg().getSortType();
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ReducedPlanNode copy() {
		return new ReducedPlanNodeImpl(this);
	}

	@Override
	public ReducedPlanNodeBuilder toBuilder() {
		return new ReducedPlanNodeBuilderImpl().arg(getArg()).cost(getCost()).cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof ReducedPlanNodeImpl;
	}

	@Override
	public String toString() {
		return "Reduced(card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class ReducedPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<ReducedPlanNode> implements ReducedPlanNodeBuilder {
		@Override
		public ReducedPlanNodeBuilder arg(final PlanNode theArg) {
			setArg(theArg);
			return this;
		}

		@Override
		public ReducedPlanNodeBuilder cardinality(final double theCardinality) {
			setCardinality(theCardinality);
			return this;
		}

		@Override
		public ReducedPlanNodeBuilder cost(final double theCost) {
			setCost(theCost);
			return this;
		}

		@Override
		protected ReducedPlanNode createNode() {
			return new ReducedPlanNodeImpl(mArg, mCost, mCardinality);
		}
	}
}
