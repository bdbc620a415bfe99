/*
 * Declares a plan node holding a fixed table of bindings, where each binding maps integer variable
 * ids to RDF values and getVars lists the ids the table covers. Its builder takes the variables
 * and the bindings together in one setBindings call, with cost and cardinality set separately.
 */
package com.clarkparsia.stardog.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.google.common.collect.ImmutableSet;

import org.openrdf.model.Value;

public interface ValuesPlanNode extends PlanNode {


    public ImmutableSet<IntObjectMap<Value>> getBindings();

    public ImmutableSet<Integer> getVars();

    public ValuesPlanNodeBuilder toBuilder();

    public ValuesPlanNode copy();

    public interface ValuesPlanNodeBuilder extends PlanNodeBuilder<ValuesPlanNode> {

        public Iterable<IntObjectMap<Value>> getBindings();

        public Iterable<Integer> getVars();

        public ValuesPlanNodeBuilder setBindings(final Iterable<Integer> vars, final Iterable<IntObjectMap<Value>> bindings);

        public ValuesPlanNodeBuilder setCardinality(final double cardinality);

        public ValuesPlanNodeBuilder cardinality(final double cardinality);

        public ValuesPlanNodeBuilder setCost(final double cost);
    }
}
