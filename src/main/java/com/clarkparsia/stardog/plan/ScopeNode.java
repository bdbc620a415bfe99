/*
 * Declares a plan node that groups scans, order nodes and other joined plan nodes under an empty
 * flag, with a builder to assemble it. Readers get each group alone or all of them at once through
 * getAllNodes. The builder adds, removes and clears these groups, merges other builders or nodes
 * through join, and exposes an optional filter; toBuilder and copy lead back from a node to a
 * builder or a duplicate.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.base.Optional;

/**
 * <p>
 * Contains an unordered list of {@link ScanNode}s
 * </p>
 */
public interface ScopeNode extends PlanNode {

    public ScopeNodeBuilder toBuilder();

    public ScopeNode copy();

    public boolean isEmpty();

    public Iterable<ScanNode> getScans();

    public Iterable<OrderPlanNode> getOrders();

    public Iterable<PlanNode> getJoined();

    public Iterable<PlanNode> getAllNodes();

    public interface ScopeNodeBuilder extends PlanNodeBuilder<ScopeNode> {

        public ScopeNodeBuilder setEmpty(boolean empty);

        public ScopeNodeBuilder addScan(ScanNode scan);

        public ScopeNodeBuilder addOrder(OrderPlanNode order);

        public ScopeNodeBuilder addScans(Iterable<ScanNode> scans);

        public ScopeNodeBuilder addOrders(Iterable<OrderPlanNode> orders);

        public ScopeNodeBuilder removeScan(ScanNode scan);

        public ScopeNodeBuilder removeJoin(PlanNode node);

        public Iterable<ScanNode> getScans();

        public Iterable<OrderPlanNode> getOrders();

        public Iterable<PlanNode> getAllNodes();

        public Iterable<PlanNode> getJoined();

        public boolean isEmpty();

        public ScopeNodeBuilder clearScans();

        public ScopeNodeBuilder clearJoins();

        public Optional<FilterPlanNode> getFilter();

        /**
         * join takes another builder, a batch of nodes or a single node, and each form returns a
         * builder so calls can be chained.
         */
        public ScopeNodeBuilder join(ScopeNodeBuilder other);

        public ScopeNodeBuilder join(Iterable<? extends PlanNode> nodes);

        public ScopeNodeBuilder join(PlanNode node);

        public ScopeNodeBuilder setCardinality(double cardinality);

        public ScopeNodeBuilder setCost(double cost);
    }
}
