/*
 * A unary node that applies a MultiplexingProjection to its argument. Its variable sets are passed
 * through from the argument unchanged, whatever the projection contains. It reports the argument's
 * sort order unless the projection is multiplexed. copy() copies the projection with its own
 * copy(). The nested builder requires a projection in validate.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Projects the solutions of its argument through a {@link MultiplexingProjection}.
 */
final class ProjectionPlanNodeImpl extends AbstractUnaryPlanNode implements ProjectionPlanNode {
	private final MultiplexingProjection mProjection;

	ProjectionPlanNodeImpl(final PlanNode theArg, final MultiplexingProjection theProjection, final double theCost, final double theCardinality) {
		// The argument's variable sets are used unchanged; the projection does not affect them.
		super(theArg, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(),
		      theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
		mProjection = theProjection;
	}

	private ProjectionPlanNodeImpl(final ProjectionPlanNodeImpl theNode) {
		super(theNode);
		// The projection is duplicated through its copy(), so the copy does not share it with
		// theNode.
		mProjection = theNode.mProjection.copy();
	}

	@Override
	public MultiplexingProjection getProjection() {
		return mProjection;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Projection;
	}

	@Override
	public SortType getSortType() {
		// When isMultiplexed reports true the node claims no order; otherwise it reports the
		// argument's order.
		return mProjection.isMultiplexed() ? SortType.UNSORTED : getArg().getSortType();
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ProjectionPlanNode copy() {
		return new ProjectionPlanNodeImpl(this);
	}

	@Override
	public ProjectionPlanNodeBuilder toBuilder() {
		return new ProjectionPlanNodeBuilderImpl().projection(mProjection).arg(getArg()).cost(getCost()).cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof ProjectionPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		// Objects.equal also accepts a null projection here.
		return super.equals(theObj) && Objects.equal(mProjection, ((ProjectionPlanNodeImpl) theObj).mProjection);
	}

	@Override
	public int hashCode() {
		// This needs a non-null projection; nodes built through the builder always have one,
		// because validate requires it.
		return super.hashCode() + mProjection.hashCode();
	}

	@Override
	public String toString() {
		return "Projection(" + mProjection + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class ProjectionPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<ProjectionPlanNode> implements ProjectionPlanNodeBuilder {
		private MultiplexingProjection mProjection;

		@Override
		public ProjectionPlanNodeBuilder projection(final MultiplexingProjection theProjection) {
			mProjection = theProjection;
			return this;
		}

		@Override
		public MultiplexingProjection getProjection() {
			return mProjection;
		}

		@Override
		public ProjectionPlanNodeBuilder arg(final PlanNode theArg) {
			setArg(theArg);
			return this;
		}

		@Override
		public ProjectionPlanNodeBuilder cardinality(final double theCardinality) {
			setCardinality(theCardinality);
			return this;
		}

		@Override
		public ProjectionPlanNodeBuilder cost(final double theCost) {
			setCost(theCost);
			return this;
		}

		@Override
		protected void validate() {
			super.validate();
			// Runs after the base validation; a missing projection raises IllegalStateException.
			Preconditions.checkState(mProjection != null, "Projection nodes must have a projection");
		}

		@Override
		protected ProjectionPlanNode createNode() {
			return new ProjectionPlanNodeImpl(mArg, mProjection, mCost, mCardinality);
		}
	}
}
