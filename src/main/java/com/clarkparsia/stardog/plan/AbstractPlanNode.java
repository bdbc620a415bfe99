/*
 * Stores what every plan node shares: cost, cardinality and six sets of integer variable names
 * (subject, predicate, object, context, assured and all). The variable sets are fixed at
 * construction and shared by reference by the copy constructor, while cost and cardinality stay
 * mutable through setters that return the node for chaining. Equality and hashing here rest only
 * on getType, with canEquals letting each subclass turn a comparison down.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.collect.ImmutableSet;

/**
 *<p>
 * A common implementation for {@link PlanNode}.  Subclasses may want to consider overriding
 * {@link #getAssuredVars()} and {@link #getSortType()}, unless assigned variables for this node are non-optional and the node is not sorted.
 *</p>
 *
 */
public abstract class AbstractPlanNode implements PlanNode {
	/**
	 * The cost of processing this plan node.
	 */
	protected double mCost = Double.MAX_VALUE;

	/**
	 * The cardinality of the result set for this node.
	 */
	protected double mCardinality = UNKNOWN_CARDINALITY;

	/**
	 * ImmutableSet means copies that share these sets cannot change each other's variables.
	 */
	private final ImmutableSet<Integer> subjectVars;
	private final ImmutableSet<Integer> predicateVars;
	private final ImmutableSet<Integer> objectVars;
	private final ImmutableSet<Integer> contextVars;
	private final ImmutableSet<Integer> allVars;
	private final ImmutableSet<Integer> assuredVars;

	protected AbstractPlanNode(AbstractPlanNode pFrom) {
		mCost = pFrom.mCost;
		mCardinality = pFrom.mCardinality;
		this.subjectVars = pFrom.subjectVars;
		this.predicateVars = pFrom.predicateVars;
		this.objectVars = pFrom.objectVars;
		this.contextVars = pFrom.contextVars;
		this.allVars = pFrom.allVars;
		this.assuredVars = pFrom.assuredVars;
	}

	protected AbstractPlanNode(double cost, double cardinality,
	                           ImmutableSet<Integer> subjectVars, ImmutableSet<Integer> predicateVars,
	                           ImmutableSet<Integer> objectVars, ImmutableSet<Integer> contextVars,
	                           ImmutableSet<Integer> assuredVars, final ImmutableSet<Integer> allVars) {
		mCost = cost;
		mCardinality = cardinality;

		this.subjectVars = subjectVars;
		this.predicateVars = predicateVars;
		this.objectVars = objectVars;
		this.contextVars = contextVars;
		this.allVars = allVars;
		this.assuredVars = assuredVars;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Hashing only the type keeps nodes that equals accepts (same type) on the same hash;
		// subclasses that compare more fields add to it.
		return getType().hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (obj instanceof AbstractPlanNode) {
			AbstractPlanNode rhs = (AbstractPlanNode) obj;
			// The other node's canEquals is asked about this one, giving either side a way to
			// refuse; types are then compared by reference.
			return rhs.canEquals(this) && getType() == rhs.getType();
		}

		return false;
	}

	@Override
	public ImmutableSet<Integer> getAssuredVars() {
		return assuredVars;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getType().name();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortType getSortType() {
		// Nodes whose output is ordered override this.
		return SortType.UNSORTED;
	}

	@Override
	public ImmutableSet<Integer> getAllVars() {
		return allVars;
	}

	/**
	 * Called on the other object by equals, so a subclass returns whether obj is a kind of node it
	 * may be equal to.
	 */
	protected abstract boolean canEquals(Object obj);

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
	public PlanNode setCardinality(double pCardinality) {
		mCardinality = pCardinality;
		return this;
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
	public PlanNode setCost(double pCost) {
		mCost = pCost;

		// A negative cost falls back to Double.MAX_VALUE, the same as the unset default:
		// setCost(-1) leaves getCost() at Double.MAX_VALUE. Only this setter does so; constructors
		// store cost as given.
		if (mCost < 0) {
			mCost = Double.MAX_VALUE;
		}

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ImmutableSet<Integer> getSubjectVars() {
		return subjectVars;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ImmutableSet<Integer> getObjectVars() {
		return objectVars;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ImmutableSet<Integer> getPredicateVars() {
		return predicateVars;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ImmutableSet<Integer> getContextVars() {
		return contextVars;
	}
}
