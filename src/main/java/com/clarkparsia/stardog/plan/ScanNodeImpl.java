/*
 * A scan plan node holds a pattern of subject, predicate, object and optional context variables,
 * the index order it reads, the graph identifiers it reads and a sort type. Its variable sets come
 * from vars, which keeps only unbound, addressable variables. The sort type is either given or
 * derived by sortType from the first unbound field of the index order. The nested builder gathers
 * the same parts, requires subject, predicate and object in validate and hands them to the
 * constructor, and toBuilder copies a node back into a builder while keeping its stored sort type.
 */
package com.clarkparsia.stardog.plan;

import java.util.Arrays;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.Variable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Reads the statements matching a triple or quad pattern from one index order.
 */
final class ScanNodeImpl extends AbstractPlanNode implements ScanNode {
	private final Variable mSubject;

	private final Variable mPredicate;

	private final Variable mObject;

	private final Variable mContext;

	private final IndexOrder mOrder;

	/**
	 * copy() clones this array so a copied node has its own, but getNamedGraphs returns it
	 * directly.
	 */
	private final long[] mNamedGraphs;

	/**
	 * Fixed at construction; when null is passed in, it is derived from the order and pattern
	 * instead.
	 */
	private final SortType mSortType;

	ScanNodeImpl(final Variable theSubject, final Variable thePredicate, final Variable theObject, final Variable theContext,
	             final IndexOrder theOrder, final long[] theNamedGraphs, final SortType theSortType, final double theCost, final double theCardinality) {
		// Assured vars and all vars get the same set, every unbound addressable position; for (?s,
		// constant, ?o) with no context both are {s, o}.
		super(theCost, theCardinality, vars(theSubject), vars(thePredicate), vars(theObject), vars(theContext),
		      vars(theSubject, thePredicate, theObject, theContext), vars(theSubject, thePredicate, theObject, theContext));
		mSubject = theSubject;
		mPredicate = thePredicate;
		mObject = theObject;
		mContext = theContext;
		mOrder = theOrder;
		mNamedGraphs = theNamedGraphs;
		// A non-null sort type is kept as given without checking it against the index order; the
		// builder's order() clears it so that a changed order is derived again.
		mSortType = theSortType != null ? theSortType : sortType(theOrder, theSubject, thePredicate, theObject, theContext);
	}

	private ScanNodeImpl(final ScanNodeImpl theNode) {
		super(theNode);
		mSubject = theNode.mSubject;
		mPredicate = theNode.mPredicate;
		mObject = theNode.mObject;
		mContext = theNode.mContext;
		mOrder = theNode.mOrder;
		mNamedGraphs = theNode.mNamedGraphs.clone();
		mSortType = theNode.mSortType;
	}

	/**
	 * The names of the given variables that have no value and can be addressed in a solution.
	 */
	static ImmutableSet<Integer> vars(final Variable... theVars) {
		ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
		for (Variable aVar : theVars) {
			// Null positions such as an absent context, bound variables and non-addressable names
			// add nothing, and a variable used in two positions appears once because the result is
			// a set.
			if (aVar != null && !aVar.hasValue() && Variable.isAddressableName(aVar.getName())) {
				aBuilder.add(aVar.getName());
			}
		}
		return aBuilder.build();
	}

	/**
	 * The scan is sorted on the variable of the first position of its index order that holds no
	 * constant.
	 */
	static SortType sortType(final IndexOrder theOrder, final Variable theSubject, final Variable thePredicate,
	                         final Variable theObject, final Variable theContext) {
		// Without an index order nothing can be said about the output order.
		if (theOrder == null) {
			return SortType.UNSORTED;
		}
		// Example: for fields P, O, S with a constant predicate and an unbound ?o, P is skipped
		// and the scan is sorted on the name of o.
		for (IndexOrder.Field aField : theOrder.getFields()) {
			Variable aVar = aField == IndexOrder.Field.S ? theSubject
			                : aField == IndexOrder.Field.P ? thePredicate
			                : aField == IndexOrder.Field.O ? theObject
			                : theContext;
			if (aVar == null) {
				// no context in the pattern: the default graph, read as if constant
				continue;
			}
			if (!aVar.hasValue()) {
				// Only the first unbound field counts; if it is not addressable the scan is
				// unsorted, even when a later field is addressable.
				return Variable.isAddressableName(aVar.getName()) ? new SortType(aVar.getName()) : SortType.UNSORTED;
			}
		}
		// Reached when every position in the order is constant or absent.
		return SortType.UNSORTED;
	}

	@Override
	public long[] getNamedGraphs() {
		return mNamedGraphs;
	}

	@Override
	public Variable getSubject() {
		return mSubject;
	}

	@Override
	public Variable getPredicate() {
		return mPredicate;
	}

	@Override
	public Variable getObject() {
		return mObject;
	}

	@Override
	public Variable getContext() {
		return mContext;
	}

	@Override
	public IndexOrder getOrder() {
		return mOrder;
	}

	@Override
	public boolean isTripleScan() {
		// All four scan-kind checks return false when there is no index order.
		return mOrder != null && mOrder.isTertiary();
	}

	@Override
	public boolean isBinaryScan() {
		return mOrder != null && mOrder.isBinary();
	}

	@Override
	public boolean isUnaryScan() {
		return mOrder != null && mOrder.isUnary();
	}

	@Override
	public boolean isContextScan() {
		return mOrder != null && mOrder.isContext();
	}

	@Override
	public SortType getSortType() {
		return mSortType;
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Scan;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ScanNode copy() {
		return new ScanNodeImpl(this);
	}

	@Override
	public ScanNodeBuilder toBuilder() {
		ScanNodeBuilderImpl aBuilder = new ScanNodeBuilderImpl();
		aBuilder.subject(mSubject).predicate(mPredicate).object(mObject).context(mContext).order(mOrder).activeGraph(mNamedGraphs)
		        .setCost(getCost()).setCardinality(getCardinality());
		// Assigned after order(), which resets the sort type to null, so the node's stored sort
		// type survives the round trip.
		aBuilder.mSortType = mSortType;
		return aBuilder;
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof ScanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (!super.equals(theObj)) {
			return false;
		}
		ScanNodeImpl aOther = (ScanNodeImpl) theObj;
		// The sort type is not compared, and hashCode also leaves it out, so two scans differing
		// only in sort type are equal and hash alike.
		return Objects.equal(mSubject, aOther.mSubject) && Objects.equal(mPredicate, aOther.mPredicate)
		       && Objects.equal(mObject, aOther.mObject) && Objects.equal(mContext, aOther.mContext)
		       && mOrder == aOther.mOrder && Arrays.equals(mNamedGraphs, aOther.mNamedGraphs);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + Objects.hashCode(mSubject, mPredicate, mObject, mContext, mOrder) + Arrays.hashCode(mNamedGraphs);
	}

	@Override
	public String toString() {
		return "Scan[" + mOrder + "](" + mSubject + ", " + mPredicate + ", " + mObject + (mContext != null ? ", " + mContext : "")
		       + ") card=" + getCardinality() + " cost=" + getCost();
	}

	static final class ScanNodeBuilderImpl extends AbstractPlanNodeBuilder<ScanNode> implements ScanNodeBuilder {
		private Variable mSubject;

		private Variable mPredicate;

		private Variable mObject;

		private Variable mContext;

		private IndexOrder mOrder;

		// a scan that names no graphs reads the default graph, as an index iterator does
		private long[] mNamedGraphs = new long[] { -1L };

		@Override
		public ScanNodeBuilder subject(final Variable theSubject) {
			mSubject = theSubject;
			return this;
		}

		@Override
		public ScanNodeBuilder predicate(final Variable thePredicate) {
			mPredicate = thePredicate;
			return this;
		}

		@Override
		public ScanNodeBuilder object(final Variable theObject) {
			mObject = theObject;
			return this;
		}

		@Override
		public ScanNodeBuilder context(final Variable theContext) {
			mContext = theContext;
			return this;
		}

		@Override
		public ScanNodeBuilder order(final IndexOrder theOrder) {
			mOrder = theOrder;
			// With the sort type cleared, createNode passes null and the constructor derives it
			// from the new order, unless fixSortType is called afterwards.
			mSortType = null;
			return this;
		}

		/**
		 * Fixes the sort type to the one given by the current pattern and index order.
		 */
		@Override
		public ScanNodeBuilder fixSortType() {
			// Computed from the fields set so far, so call it after subject, predicate, object,
			// context and order; later changes to those fields leave this value as it is.
			mSortType = ScanNodeImpl.sortType(mOrder, mSubject, mPredicate, mObject, mContext);
			return this;
		}

		@Override
		public ScanNodeBuilder activeGraph(final long... theActiveGraph) {
			// A null argument yields an empty array, not the single -1 default; other arrays are
			// cloned, so later changes by the caller do not reach the builder.
			mNamedGraphs = theActiveGraph == null ? new long[0] : theActiveGraph.clone();
			return this;
		}

		@Override
		public ScanNodeBuilder bgp(final Variable theSubject, final Variable thePredicate, final Variable theObject) {
			return subject(theSubject).predicate(thePredicate).object(theObject);
		}

		@Override
		public ScanNodeBuilder bgp(final Variable theSubject, final Variable thePredicate, final Variable theObject, final Variable theGraph) {
			// Passing a null graph clears any context set earlier.
			return bgp(theSubject, thePredicate, theObject).context(theGraph);
		}

		@Override
		public Variable getContext() {
			return mContext;
		}

		@Override
		public long[] getNamedGraphs() {
			return mNamedGraphs;
		}

		@Override
		public Variable getObject() {
			return mObject;
		}

		@Override
		public IndexOrder getOrder() {
			return mOrder;
		}

		@Override
		public Variable getPredicate() {
			return mPredicate;
		}

		@Override
		public Variable getSubject() {
			return mSubject;
		}

		@Override
		public SortType getSortType() {
			// Reports what the built node would get, the fixed value or one derived from the
			// current fields, without storing it.
			return mSortType != null ? mSortType : ScanNodeImpl.sortType(mOrder, mSubject, mPredicate, mObject, mContext);
		}

		@Override
		public ScanNodeBuilder setCardinality(final double theCardinality) {
			super.setCardinality(theCardinality);
			return this;
		}

		@Override
		public ScanNodeBuilder setCost(final double theCost) {
			super.setCost(theCost);
			return this;
		}

		@Override
		protected void validate() {
			super.validate();
			// Context and index order may stay null; only the three triple positions are required.
			Preconditions.checkState(mSubject != null && mPredicate != null && mObject != null, "Scan nodes need a subject, predicate and object");
		}

		@Override
		protected ScanNode createNode() {
			// A null sort type here leaves the derivation to the constructor.
			return new ScanNodeImpl(mSubject, mPredicate, mObject, mContext, mOrder, mNamedGraphs, mSortType, mCost, mCardinality);
		}
	}
}
