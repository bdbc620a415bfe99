/*
 * A scope plan node collects scans, order nodes and other joined nodes with no join order among
 * them, plus a flag marking the scope as empty. Its six variable sets are unions of the matching
 * sets of every member, gathered by collect over all three lists. The nested builder flattens
 * nodes as they are joined: scans go to the scan set, nested scopes are merged member by member,
 * an EmptyNode sets the flag, a SingletonNode is dropped, and any other node goes to the joined
 * set. The order set is filled only by addOrder, addOrders and merging another scope builder.
 */
package com.clarkparsia.stardog.plan;

import java.util.Set;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

/**
 * An unordered inner join of scans, orders and other nodes, which the optimizer orders into a join
 * tree. An empty scope has no solutions.
 */
final class ScopeNodeImpl extends AbstractPlanNode implements ScopeNode {
	private final ImmutableList<ScanNode> mScans;

	private final ImmutableList<OrderPlanNode> mOrders;

	private final ImmutableList<PlanNode> mJoined;

	private final boolean mEmpty;

	ScopeNodeImpl(final ImmutableList<ScanNode> theScans, final ImmutableList<OrderPlanNode> theOrders, final ImmutableList<PlanNode> theJoined,
	              final boolean theEmpty, final double theCost, final double theCardinality) {
		// The lists are concatenated into one view so that collect can walk every member for each
		// of the six kinds.
		this(Iterables.concat(theScans, theOrders, theJoined), theScans, theOrders, theJoined, theEmpty, theCost, theCardinality);
	}

	private ScopeNodeImpl(final Iterable<? extends PlanNode> theAll, final ImmutableList<ScanNode> theScans, final ImmutableList<OrderPlanNode> theOrders,
	                      final ImmutableList<PlanNode> theJoined, final boolean theEmpty, final double theCost, final double theCardinality) {
		super(theCost, theCardinality, collect(theAll, 0), collect(theAll, 1), collect(theAll, 2), collect(theAll, 3), collect(theAll, 4),
		      collect(theAll, 5));
		mScans = theScans;
		mOrders = theOrders;
		mJoined = theJoined;
		mEmpty = theEmpty;
	}

	/**
	 * theKind picks the set: 0 subject, 1 predicate, 2 object, 3 context, 4 assured, any other
	 * value all variables; a scan with subject vars {1} and a joined node with {1, 2} give {1, 2}.
	 */
	private static ImmutableSet<Integer> collect(final Iterable<? extends PlanNode> theNodes, final int theKind) {
		ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
		for (PlanNode aNode : theNodes) {
			aBuilder.addAll(theKind == 0 ? aNode.getSubjectVars()
			                : theKind == 1 ? aNode.getPredicateVars()
			                : theKind == 2 ? aNode.getObjectVars()
			                : theKind == 3 ? aNode.getContextVars()
			                : theKind == 4 ? aNode.getAssuredVars()
			                : aNode.getAllVars());
		}
		return aBuilder.build();
	}

	@Override
	public boolean isEmpty() {
		return mEmpty;
	}

	@Override
	public Iterable<ScanNode> getScans() {
		return mScans;
	}

	@Override
	public Iterable<OrderPlanNode> getOrders() {
		return mOrders;
	}

	@Override
	public Iterable<PlanNode> getJoined() {
		return mJoined;
	}

	@Override
	public Iterable<PlanNode> getAllNodes() {
		// A new list is built on each call, in the order scans, orders, joined.
		return ImmutableList.<PlanNode>builder().addAll(mScans).addAll(mOrders).addAll(mJoined).build();
	}

	@Override
	public OperatorType getType() {
		return OperatorType.Scope;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ScopeNode copy() {
		// The new scope reuses the same immutable lists, so its members are the same instances and
		// are not copied.
		return new ScopeNodeImpl(mScans, mOrders, mJoined, mEmpty, getCost(), getCardinality());
	}

	@Override
	public ScopeNodeBuilder toBuilder() {
		return new ScopeNodeBuilderImpl().addScans(mScans).addOrders(mOrders).join(mJoined).setEmpty(mEmpty)
		                                 .setCost(getCost()).setCardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof ScopeNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (!super.equals(theObj)) {
			return false;
		}
		ScopeNodeImpl aOther = (ScopeNodeImpl) theObj;
		// Members are compared as one set, so neither their order nor which of the three lists
		// holds them matters; hashCode uses the same set to stay consistent.
		return mEmpty == aOther.mEmpty && Sets.newHashSet(getAllNodes()).equals(Sets.newHashSet(aOther.getAllNodes()));
	}

	@Override
	public int hashCode() {
		return super.hashCode() + Sets.newHashSet(getAllNodes()).hashCode();
	}

	@Override
	public String toString() {
		return "Scope(" + (mEmpty ? "empty " : "") + getAllNodes() + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class ScopeNodeBuilderImpl extends AbstractPlanNodeBuilder<ScopeNode> implements ScopeNodeBuilder {
		/**
		 * Linked hash sets keep insertion order for the built lists and hold a node that is added
		 * twice only once.
		 */
		private final Set<ScanNode> mScans = Sets.newLinkedHashSet();

		private final Set<OrderPlanNode> mOrders = Sets.newLinkedHashSet();

		private final Set<PlanNode> mJoined = Sets.newLinkedHashSet();

		private boolean mEmpty = false;

		@Override
		public ScopeNodeBuilder setEmpty(final boolean theEmpty) {
			mEmpty = theEmpty;
			return this;
		}

		@Override
		public ScopeNodeBuilder addScan(final ScanNode theScan) {
			mScans.add(theScan);
			return this;
		}

		@Override
		public ScopeNodeBuilder addOrder(final OrderPlanNode theOrder) {
			mOrders.add(theOrder);
			return this;
		}

		@Override
		public ScopeNodeBuilder addScans(final Iterable<ScanNode> theScans) {
			Iterables.addAll(mScans, theScans);
			return this;
		}

		@Override
		public ScopeNodeBuilder addOrders(final Iterable<OrderPlanNode> theOrders) {
			Iterables.addAll(mOrders, theOrders);
			return this;
		}

		@Override
		public ScopeNodeBuilder removeScan(final ScanNode theScan) {
			mScans.remove(theScan);
			return this;
		}

		@Override
		public ScopeNodeBuilder removeJoin(final PlanNode theNode) {
			// The node is removed from both the joined and the order sets, since it may sit in
			// either; scans are removed only through removeScan.
			mJoined.remove(theNode);
			mOrders.remove(theNode);
			return this;
		}

		@Override
		public Iterable<ScanNode> getScans() {
			// Snapshot copies, so a caller may iterate them while changing this builder, as
			// join(ScopeNodeBuilder) does with another builder.
			return ImmutableList.copyOf(mScans);
		}

		@Override
		public Iterable<OrderPlanNode> getOrders() {
			return ImmutableList.copyOf(mOrders);
		}

		@Override
		public Iterable<PlanNode> getAllNodes() {
			return ImmutableList.<PlanNode>builder().addAll(mScans).addAll(mOrders).addAll(mJoined).build();
		}

		@Override
		public Iterable<PlanNode> getJoined() {
			return ImmutableList.copyOf(mJoined);
		}

		@Override
		public boolean isEmpty() {
			return mEmpty;
		}

		@Override
		public ScopeNodeBuilder clearScans() {
			mScans.clear();
			return this;
		}

		@Override
		public ScopeNodeBuilder clearJoins() {
			// Orders are cleared along with joined nodes, while scans are kept.
			mJoined.clear();
			mOrders.clear();
			return this;
		}

		/**
		 * The filter among the joined nodes, if there is one.
		 */
		@Override
		public Optional<FilterPlanNode> getFilter() {
			// Returns the first filter in insertion order; scans and order nodes are not searched.
			for (PlanNode aNode : mJoined) {
				if (aNode instanceof FilterPlanNode) {
					return Optional.of((FilterPlanNode) aNode);
				}
			}
			return Optional.absent();
		}

		@Override
		public ScopeNodeBuilder join(final ScopeNodeBuilder theOther) {
			addScans(theOther.getScans());
			addOrders(theOther.getOrders());
			Iterables.addAll(mJoined, theOther.getJoined());
			// Merging an empty scope makes this one empty; nothing here resets the flag short of
			// setEmpty(false).
			mEmpty |= theOther.isEmpty();
			return this;
		}

		@Override
		public ScopeNodeBuilder join(final Iterable<? extends PlanNode> theNodes) {
			for (PlanNode aNode : theNodes) {
				join(aNode);
			}
			return this;
		}

		@Override
		public ScopeNodeBuilder join(final PlanNode theNode) {
			if (theNode instanceof ScanNode) {
				addScan((ScanNode) theNode);
			}
			else if (theNode instanceof ScopeNode) {
				// The nested scope's members are flattened into this builder rather than kept as
				// one joined node, and its cost and cardinality are not carried over.
				join(((ScopeNode) theNode).toBuilder());
			}
			else if (theNode instanceof EmptyNode) {
				mEmpty = true;
			}
			else if (!(theNode instanceof SingletonNode)) {
				// A SingletonNode reaches none of the branches, so it adds nothing to the builder.
				mJoined.add(theNode);
			}
			return this;
		}

		@Override
		public ScopeNodeBuilder setCardinality(final double theCardinality) {
			super.setCardinality(theCardinality);
			return this;
		}

		@Override
		public ScopeNodeBuilder setCost(final double theCost) {
			super.setCost(theCost);
			return this;
		}

		@Override
		protected ScopeNode createNode() {
			// The sets are copied into lists at build time, so later changes to the builder do not
			// affect the built node.
			return new ScopeNodeImpl(ImmutableList.copyOf(mScans), ImmutableList.copyOf(mOrders), ImmutableList.copyOf(mJoined), mEmpty, mCost,
			                         mCardinality);
		}
	}
}
