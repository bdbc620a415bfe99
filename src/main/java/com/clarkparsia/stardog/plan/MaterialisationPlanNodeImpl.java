/*
 * A unary node that materialises its argument, or reuses the result of a source materialisation.
 * The constructor passes every variable set of the argument through the column mapping, and
 * equality covers the source and the mapping. An empty mapping keeps the variable sets and the
 * argument's sort order; any other mapping makes the node unsorted. The nested builder holds a
 * finished source node or a source builder, but not both. It resolves one into the other when
 * asked, and validate takes the argument from the source when no argument was given.
 */
package com.clarkparsia.stardog.plan;

import java.util.Map;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * Materialises the result of its argument. A node with a source reuses the result of the source
 * materialisation, moving each column key of the mapping to the column it maps to.
 */
final class MaterialisationPlanNodeImpl extends AbstractUnaryPlanNode implements MaterialisationPlanNode {
	/**
	 * Source materialisation whose result is reused, or null; toString shows "reuse" and the
	 * mapping only when it is set.
	 */
	private final MaterialisationPlanNode mSource;

	/**
	 * Renames columns from keys to values; columns that are not keys keep their number.
	 */
	private final ImmutableMap<Integer, Integer> mMapping;

	MaterialisationPlanNodeImpl(final PlanNode theArg, final MaterialisationPlanNode theSource, final ImmutableMap<Integer, Integer> theMapping,
	                            final double theCost, final double theCardinality) {
		super(theArg, theCost, theCardinality, map(theArg.getSubjectVars(), theMapping), map(theArg.getPredicateVars(), theMapping),
		      map(theArg.getObjectVars(), theMapping), map(theArg.getContextVars(), theMapping),
		      map(theArg.getAssuredVars(), theMapping), map(theArg.getAllVars(), theMapping));
		mSource = theSource;
		mMapping = theMapping;
	}

	/**
	 * The source and the mapping are shared with theNode; the mapping is an ImmutableMap.
	 */
	private MaterialisationPlanNodeImpl(final MaterialisationPlanNodeImpl theNode) {
		super(theNode);
		mSource = theNode.mSource;
		mMapping = theNode.mMapping;
	}

	/**
	 * Each variable is replaced by its mapped column when it is a key, and kept otherwise. For
	 * example, {1,2} with {1→5} becomes {5,2}. Two columns that end up the same collapse into one
	 * in the built set, so {1,2} with {1→2} gives {2}.
	 */
	private static ImmutableSet<Integer> map(final ImmutableSet<Integer> theVars, final Map<Integer, Integer> theMapping) {
		if (theMapping.isEmpty()) {
			return theVars;
		}
		ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
		for (Integer aVar : theVars) {
			aBuilder.add(theMapping.containsKey(aVar) ? theMapping.get(aVar) : aVar);
		}
		return aBuilder.build();
	}

	@Override
	public Map<Integer, Integer> getVarMapping() {
		return mMapping;
	}

	@Override
	public MaterialisationPlanNode getSource() {
		return mSource;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Materialisation;
	}

	@Override
	public SortType getSortType() {
		// A sort key names a column, and a renamed column would no longer match it, so any
		// non-empty mapping reports UNSORTED.
		return mMapping.isEmpty() ? getArg().getSortType() : SortType.UNSORTED;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public MaterialisationPlanNode copy() {
		return new MaterialisationPlanNodeImpl(this);
	}

	@Override
	public Builder toBuilder() {
		return new MaterialisationPlanNodeBuilderImpl().arg(getArg()).source(mSource).mapping(mMapping).cost(getCost()).cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof MaterialisationPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		// The source is compared null-safely, since a node without reuse has a null source.
		return super.equals(theObj) && Objects.equal(mSource, ((MaterialisationPlanNodeImpl) theObj).mSource)
		       && mMapping.equals(((MaterialisationPlanNodeImpl) theObj).mMapping);
	}

	@Override
	public int hashCode() {
		// The source is left out of the hash but is included in equals; equal nodes still hash
		// alike.
		return super.hashCode() + mMapping.hashCode();
	}

	@Override
	public String toString() {
		return "Materialise(" + (mSource == null ? "" : "reuse " + mMapping) + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class MaterialisationPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<MaterialisationPlanNode> implements Builder {
		private MaterialisationPlanNode mSource;

		/**
		 * The two source() setters each clear the other field, so at most one of mSource and
		 * mSourceBuilder is set.
		 */
		private Builder mSourceBuilder;

		private Map<Integer, Integer> mMapping = ImmutableMap.of();

		@Override
		public Builder arg(final PlanNode theArg) {
			setArg(theArg);
			return this;
		}

		@Override
		public MaterialisationPlanNode getSource() {
			// A set node is returned as it is. Otherwise the source builder's build() is called on
			// every call, including from validate and createNode.
			return mSource != null || mSourceBuilder == null ? mSource : mSourceBuilder.build();
		}

		@Override
		public Builder getSourceBuilder() {
			// A source given as a finished node is turned into a new builder with toBuilder() on
			// each call.
			return mSourceBuilder != null || mSource == null ? mSourceBuilder : mSource.toBuilder();
		}

		@Override
		public Builder mapping(final Map<Integer, Integer> theMapping) {
			// The map is kept by reference until createNode copies it, so changes to it before
			// build() still count.
			mMapping = theMapping;
			return this;
		}

		@Override
		public Builder source(final MaterialisationPlanNode theSource) {
			mSource = theSource;
			mSourceBuilder = null;
			return this;
		}

		@Override
		public Builder source(final Builder theSource) {
			mSourceBuilder = theSource;
			mSource = null;
			return this;
		}

		@Override
		public Builder cardinality(final double theSizeEstimate) {
			setCardinality(theSizeEstimate);
			return this;
		}

		@Override
		public Builder cost(final double theCostEstimate) {
			setCost(theCostEstimate);
			return this;
		}

		@Override
		public Map<Integer, Integer> getVarMapping() {
			return mMapping;
		}

		@Override
		protected void validate() {
			if (mArg == null && getSource() != null) {
				// a reusing node reads the source's result; its argument is the source's argument
				mArg = getSource().getArg();
			}
			// The argument is filled in before the base validation runs, so that validation sees
			// it.
			super.validate();
		}

		@Override
		protected MaterialisationPlanNode createNode() {
			// ImmutableMap.copyOf fixes the mapping at build time; later changes to the builder's
			// map do not reach the node.
			return new MaterialisationPlanNodeImpl(mArg, getSource(), ImmutableMap.copyOf(mMapping), mCost, mCardinality);
		}
	}
}
