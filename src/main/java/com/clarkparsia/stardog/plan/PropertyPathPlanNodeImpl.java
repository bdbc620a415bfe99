/*
 * A plan node for a property path, holding a path plan together with start, end and optional
 * context variables. Its variable sets come only from those variables, not from the path plan. The
 * start is a subject, the end an object and the context a context; there are no predicate
 * variables, and all three are assured. The sort type is stored as given, not derived. The nested
 * builder starts with minimum length 1, no active graphs, no filtered values and UNSORTED, and
 * validate requires a path, a start and an end.
 */
package com.clarkparsia.stardog.plan;

import java.util.Arrays;
import java.util.Set;

import com.clarkparsia.stardog.index.Variable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Matches the nodes connected by {@link #getMinLength()} or more repetitions of a path plan whose
 * solutions bind the start and end of one step.
 */
final class PropertyPathPlanNodeImpl extends AbstractPlanNode implements PropertyPathPlanNode {
	/**
	 * Plan for a single step of the path, reporting the start and end of that step.
	 */
	private final PlanNode mPath;

	private final Variable mStart;

	private final Variable mEnd;

	/**
	 * Graph variable of the path; it may be null, since validate does not require it.
	 */
	private final Variable mContext;

	private final long mMinLength;

	/**
	 * Active graph IDs; the builder stores a clone of the array it is given, while the getter
	 * returns this array itself.
	 */
	private final long[] mActiveGraph;

	/**
	 * Set of filtered values; copies of the node share it.
	 */
	private final Set<Long> mFilteredValues;

	/**
	 * Sort order fixed by the builder; getSortType returns it unchanged.
	 */
	private final SortType mSortType;

	PropertyPathPlanNodeImpl(final PlanNode thePath, final Variable theStart, final Variable theEnd, final Variable theContext, final long theMinLength,
	                         final long[] theActiveGraph, final Set<Long> theFilteredValues, final SortType theSortType,
	                         final double theCost, final double theCardinality) {
		// The predicate set is empty because the path plan's own variables are not exposed; start,
		// end and context form both the assured set and the full set.
		super(theCost, theCardinality, ScanNodeImpl.vars(theStart), ImmutableSet.<Integer>of(), ScanNodeImpl.vars(theEnd), ScanNodeImpl.vars(theContext),
		      ScanNodeImpl.vars(theStart, theEnd, theContext), ScanNodeImpl.vars(theStart, theEnd, theContext));
		mPath = thePath;
		mStart = theStart;
		mEnd = theEnd;
		mContext = theContext;
		mMinLength = theMinLength;
		mActiveGraph = theActiveGraph;
		mFilteredValues = theFilteredValues;
		mSortType = theSortType;
	}

	private PropertyPathPlanNodeImpl(final PropertyPathPlanNodeImpl theNode) {
		super(theNode);
		// The path plan and the active graph array are duplicated. The variables, the filtered
		// values and the sort type are shared with theNode.
		mPath = theNode.mPath.copy();
		mStart = theNode.mStart;
		mEnd = theNode.mEnd;
		mContext = theNode.mContext;
		mMinLength = theNode.mMinLength;
		mActiveGraph = theNode.mActiveGraph.clone();
		mFilteredValues = theNode.mFilteredValues;
		mSortType = theNode.mSortType;
	}

	@Override
	public Variable getPathStart() {
		return mStart;
	}

	@Override
	public Variable getPathEnd() {
		return mEnd;
	}

	@Override
	public long getMinLength() {
		return mMinLength;
	}

	@Override
	public PlanNode getPath() {
		return mPath;
	}

	@Override
	public long[] getActiveGraph() {
		return mActiveGraph;
	}

	@Override
	public Variable getContext() {
		return mContext;
	}

	@Override
	public Set<Long> getFilteredValues() {
		return mFilteredValues;
	}

	/**
	 * A path whose start is a variable can be evaluated sorted on the start.
	 */
	@Override
	public boolean isSortable() {
		// Unlike the builder's version, this assumes a non-null start, which validate guarantees
		// for built nodes.
		return !mStart.hasValue() && Variable.isAddressableName(mStart.getName());
	}

	@Override
	public SortType getSortType() {
		return mSortType;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.PropertyPath;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public PropertyPathPlanNode copy() {
		return new PropertyPathPlanNodeImpl(this);
	}

	@Override
	public PropertyPathPlanNodeBuilder toBuilder() {
		return new PropertyPathPlanNodeBuilderImpl().path(mPath).pathStart(mStart).pathEnd(mEnd).context(mContext).minLength(mMinLength)
		                                            .activeGraph(mActiveGraph).filter(mFilteredValues).sort(mSortType)
		                                            .cost(getCost()).cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof PropertyPathPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		// The sort type is not compared, so two nodes that differ only in sort order are equal.
		if (!super.equals(theObj)) {
			return false;
		}
		PropertyPathPlanNodeImpl aOther = (PropertyPathPlanNodeImpl) theObj;
		return Objects.equal(mPath, aOther.mPath) && Objects.equal(mStart, aOther.mStart) && Objects.equal(mEnd, aOther.mEnd)
		       && Objects.equal(mContext, aOther.mContext) && mMinLength == aOther.mMinLength
		       && Arrays.equals(mActiveGraph, aOther.mActiveGraph) && Objects.equal(mFilteredValues, aOther.mFilteredValues);
	}

	@Override
	public int hashCode() {
		// The active graph and the filtered values are left out of the hash; equal nodes still
		// hash alike.
		return super.hashCode() + Objects.hashCode(mPath, mStart, mEnd, mContext, mMinLength);
	}

	@Override
	public String toString() {
		return "PropertyPath(" + mStart + " -> " + mEnd + " min=" + mMinLength + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class PropertyPathPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<PropertyPathPlanNode> implements PropertyPathPlanNodeBuilder {
		private PlanNode mPath;

		private Variable mStart;

		private Variable mEnd;

		private Variable mContext;

		private long mMinLength = 1;

		private long[] mActiveGraph = new long[0];

		private Set<Long> mFilteredValues = ImmutableSet.of();

		PropertyPathPlanNodeBuilderImpl() {
			// The inherited sort type starts as UNSORTED, so a builder with no sort() call builds
			// an unsorted path.
			mSortType = SortType.UNSORTED;
		}

		@Override
		public long getMinLength() {
			return mMinLength;
		}

		@Override
		public PropertyPathPlanNodeBuilder minLength(final long theLength) {
			mMinLength = theLength;
			return this;
		}

		@Override
		public PlanNode getPath() {
			return mPath;
		}

		@Override
		public PropertyPathPlanNodeBuilder path(final PlanNode thePath) {
			mPath = thePath;
			return this;
		}

		@Override
		public Variable getPathStart() {
			return mStart;
		}

		@Override
		public PropertyPathPlanNodeBuilder pathStart(final Variable theStart) {
			mStart = theStart;
			return this;
		}

		@Override
		public Variable getPathEnd() {
			return mEnd;
		}

		@Override
		public PropertyPathPlanNodeBuilder pathEnd(final Variable theEnd) {
			mEnd = theEnd;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder activeGraph(final long... theGraph) {
			// A null array becomes an empty one, and any other array is cloned, so later changes
			// by the caller do not reach the builder.
			mActiveGraph = theGraph == null ? new long[0] : theGraph.clone();
			return this;
		}

		@Override
		public long[] getActiveGraph() {
			return mActiveGraph;
		}

		@Override
		public PropertyPathPlanNodeBuilder context(final Variable theContext) {
			mContext = theContext;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder cardinality(final double theCardinality) {
			setCardinality(theCardinality);
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder cost(final double theCost) {
			setCost(theCost);
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder filter(final Set<Long> theValues) {
			// A null set is stored as an empty set; a non-null set is kept by reference.
			mFilteredValues = theValues == null ? ImmutableSet.<Long>of() : theValues;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder sort(final SortType theType) {
			// A null sort type is stored as UNSORTED, so built nodes never report a null sort
			// type.
			mSortType = theType == null ? SortType.UNSORTED : theType;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder unsort() {
			return sort(SortType.UNSORTED);
		}

		@Override
		public boolean isSortable() {
			// The null check is needed here because the start may not be set yet while the builder
			// is in use.
			return mStart != null && !mStart.hasValue() && Variable.isAddressableName(mStart.getName());
		}

		@Override
		protected void validate() {
			super.validate();
			// Runs after the base validation; the context is not checked, so a path without a
			// graph variable is valid.
			Preconditions.checkState(mPath != null && mStart != null && mEnd != null, "Property paths need a path, a start and an end");
		}

		@Override
		protected PropertyPathPlanNode createNode() {
			// The builder's active graph array is passed without another clone; the node clones it
			// only in its copy constructor.
			return new PropertyPathPlanNodeImpl(mPath, mStart, mEnd, mContext, mMinLength, mActiveGraph, mFilteredValues, mSortType, mCost, mCardinality);
		}
	}
}
