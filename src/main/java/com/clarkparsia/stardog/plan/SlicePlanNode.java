/*
 * Declares a single-child plan node that carries a Slice's offset and limit, with a builder that
 * sets those two values, cost, cardinality and the child.
 */
package com.clarkparsia.stardog.plan;

public interface SlicePlanNode extends Slice, UnaryPlanNode {

    public SlicePlanNode copy();

    @Override
    public SlicePlanNodeBuilder toBuilder();

    public interface SlicePlanNodeBuilder extends Slice, UnaryPlanNodeBuilder<SlicePlanNode> {

        public SlicePlanNodeBuilder offset(long offset);

        public SlicePlanNodeBuilder limit(long limit);

        public SlicePlanNodeBuilder setCost(final double cost);

        public SlicePlanNodeBuilder setCardinality(final double card);

        /**
         * setArg and arg both take the child node; both names are declared.
         */
        public SlicePlanNodeBuilder setArg(PlanNode node);

        public SlicePlanNodeBuilder arg(PlanNode node);
    }
}
