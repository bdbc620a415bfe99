package com.clarkparsia.stardog.plan;

/**
 * <p>Base support for a PlanNodeBuilder</p>
 *
 */
public abstract class AbstractPlanNodeBuilder<T extends PlanNode> implements PlanNodeBuilder<T> {

	/**
	 * The cost of processing this plan node.
	 */
	protected double mCost = Double.MAX_VALUE;

	/**
	 * The cardinality of the result set for this node.
	 */
	protected double mCardinality = PlanNode.UNKNOWN_CARDINALITY;

	/**
	 * Stays null until a subclass sets it, so getSortType may return null.
	 */
	protected SortType mSortType = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNodeBuilder<T> setCost(double pCost) {
		// Unlike AbstractPlanNode.setCost, a negative cost is stored unchanged here.
		mCost = pCost;

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNodeBuilder<T> setCardinality(double pCardinality) {
		mCardinality = pCardinality;

		return this;
	}

	@Override
	public PlanNodeBuilder<T> cost(double theCost) {
		return setCost(theCost);
	}

	@Override
	public PlanNodeBuilder<T> cardinality(double theCardinality) {
		return setCardinality(theCardinality);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getCardinality() {
		return mCardinality;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getCost() {
		return mCost;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortType getSortType() {
		return mSortType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final T build() {
		// validate always runs first, so createNode may rely on checked state. A failed check
		// throws and no node is created.
		validate();

		return createNode();
	}

	/**
	 * Create the actual instance of the PlanNode during the {@link #build()} operation.
	 *
	 * @return the node created by the build
	 */
	protected abstract T createNode();

	/**
	 * Validate the state of the builder before a node is created.
	 */
	protected void validate() {

	}
}
