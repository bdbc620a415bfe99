/*
 * Implements the sort plan node: it stores one integer sort key over a single child and passes the
 * child's subject, predicate, object, context, assured and all-variable sets up unchanged. The
 * nested builder collects key, child, cost and cardinality, checks in validate that a key was
 * given, then createNode constructs the node. toBuilder goes the other way, seeding a fresh
 * builder from the node's key, child and costs. The hash comes from the operator type and key and
 * is fixed at construction, while equals also needs the same class and super.equals.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

final class SortPlanNodeImpl extends AbstractUnaryPlanNode implements SortPlanNode {
    private final int sortKey;

    private final int hash;

    /**
     * Copy Constructor
     */
    protected SortPlanNodeImpl(final SortPlanNodeImpl that) {
        super(that);
        this.sortKey = that.sortKey;
        this.hash = that.hash;
    }

    SortPlanNodeImpl(final int sortKey, final PlanNode arg, final double cost, final double cardinality) {
        super(arg, cost, cardinality,
              arg.getSubjectVars(),
              arg.getPredicateVars(),
              arg.getObjectVars(),
              arg.getContextVars(),
              arg.getAssuredVars(),
              arg.getAllVars());
        this.sortKey = sortKey;
        // The child plays no part in the hash, so sorts on the same key over different children
        // hash alike.
        this.hash = Objects.hashCode(getType(), sortKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperatorType getType() {
        return OperatorType.Sort;
    }

    @Override
    public SortPlanNode.SortNodeBuilder toBuilder() {
        // getSortType wraps sortKey in a one-key SortType, so getSingleSortKey gives the same key
        // back: a node with key 3 yields a builder with sort(3).
        return new SortNodeBuilderImpl()
                .sort(getSortType().getSingleSortKey())
                .setArg(getArg())
                .setCost(getCost())
                .setCardinality(getCardinality());
    }

    @Override
    public SortPlanNode copy() {
        return new SortPlanNodeImpl(this);
    }

    @Override
    public void accept(final PlanNodeVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        return "Sort(key=" + sortKey + " card=" + getCardinality() + " cost=" + getCost() + ")";
    }

    @Override
    public SortType getSortType() {
        return new SortType(sortKey);
    }

    @Override
    protected boolean canEquals(final Object that) {
        return that instanceof SortPlanNodeImpl;
    }

    @Override
    public boolean equals(final Object that) {
        if (this == that) return true;
        // An exact class match is required, so an instance of any subclass never equals this one.
        if (that == null || getClass() != that.getClass()) return false;
        if (!super.equals(that)) return false;
        final SortPlanNodeImpl other = (SortPlanNodeImpl) that;
        return sortKey == other.sortKey;

    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    public static final class SortNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<SortPlanNode> implements SortPlanNode.SortNodeBuilder {
        /**
         * -1 marks a key that was never set, and validate rejects it; since SortType.UNSORTED also
         * uses -1, the unsorted key cannot build a sort node.
         */
        private int sortKey = -1;

        @Override
        public SortPlanNode.SortNodeBuilder setArg(final PlanNode node) {
            super.setArg(node);
            return this;
        }

        @Override
        public SortNodeBuilder sort(final int sort) {
            this.sortKey = sort;
            return this;
        }

        @Override
        public SortNodeBuilder setCardinality(double card) {
            return (SortNodeBuilder) super.setCardinality(card);
        }

        @Override
        public SortNodeBuilder setCost(double cost) {
            return (SortNodeBuilder) super.setCost(cost);
        }

        @Override
        protected void validate() {
            super.validate();
            // Parent checks run first; Guava's checkState then throws IllegalStateException when
            // sort was never called.
            Preconditions.checkState(sortKey != -1, "You must specify a sort key for a sort node");
        }

        @Override
        protected SortPlanNode createNode() {
            // mArg, mCost and mCardinality are inherited builder fields filled by setArg, setCost
            // and setCardinality.
            return new SortPlanNodeImpl(sortKey, mArg, mCost, mCardinality);
        }
    } // SortNodeBuilderImpl
}
