/*
 * Declares a single-child sort node whose builder takes the integer key to sort on through sort
 * and the child through setArg.
 */
package com.clarkparsia.stardog.plan;

public interface SortPlanNode extends UnaryPlanNode {
    public SortPlanNode copy();

    public SortNodeBuilder toBuilder();


    public interface SortNodeBuilder extends UnaryPlanNodeBuilder<SortPlanNode> {
        public SortNodeBuilder setArg(PlanNode node);

        public SortNodeBuilder sort(int var);

        public SortNodeBuilder setCost(double cost);

        public SortNodeBuilder setCardinality(double card);
    }

}
