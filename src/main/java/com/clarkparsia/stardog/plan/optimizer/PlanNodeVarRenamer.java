/*
 * Rewrites a query plan so that variable ids listed in an old-to-new mapping are replaced by their
 * new ids, and other ids are left as they are. Each transform overload rebuilds its node through
 * toBuilder and lets the superclass handle child nodes via unaryVisit, binaryVisit or
 * super.transform. It then renames what the node itself holds. Expressions are rewritten by
 * VarBindingRenamer, which swaps variable references inside a ValueProvider tree through
 * replaceWith. Variable positions go through VariableRenamer, and bare int ids go through
 * VarIdMapper or direct map lookups, all reading the one immutable mapping given to the
 * constructor.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.BindPlanNode;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.GroupPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.OrderBy;
import com.clarkparsia.stardog.plan.OrderPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.ReasoningNodeBuilder;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.SortPlanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.ValuesPlanNode;
import com.clarkparsia.stardog.plan.aggregates.Aggregate;
import com.clarkparsia.stardog.plan.aggregates.AggregateFunction;
import com.clarkparsia.stardog.plan.filter.BaseValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.filter.expr.DefaultVarBindingProvider;
import com.clarkparsia.stardog.plan.filter.expr.FastVarBindingProvider;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingProvider;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Value;

public final class PlanNodeVarRenamer extends TransformingPlanNodeVisitor {
    /**
     * Visitor run over expressions (bind values, filter and join conditions, order keys, aggregate
     * expressions) to swap mapped variable references.
     */
    private final VarBindingRenamer bindingVisitor;
    private final VariableRenamer variableRenamer;
    /**
     * Old id to new id; an id absent from the map is kept as is.
     */
    private final Map<Integer,Integer> varMapping;

    /**
     * The field and both helpers are backed by the same map, so the three renaming paths agree on
     * every id.
     */
    public PlanNodeVarRenamer(final ImmutableMap<Integer, Integer> varMapping) {
        this.varMapping = varMapping;
        this.bindingVisitor = new VarBindingRenamer(varMapping);
        this.variableRenamer = new VariableRenamer(varMapping);
    }

    @Override
    protected PlanNode transform(final BindPlanNode the) {
        BindPlanNode.BindPlanNodeBuilder result = the.toBuilder();
        // The child subtree is transformed before this node's own bindings are rewritten.
        unaryVisit(the, result);
        ImmutableMap.Builder<Integer,ValueProvider> bindings = ImmutableMap.builder();
        // Both the bound variable and its expression are renamed: with mapping {3→7}, a binding 3
        // := ?3 + 1 becomes 7 := ?7 + 1. If two keys rename to the same id, build() throws
        // IllegalArgumentException, because ImmutableMap.Builder rejects duplicate keys.
        for (final Map.Entry<Integer,ValueProvider> e : result.getBindings().entrySet()) {
            final int v = e.getKey();
            final ValueProvider newBinding =ValueProviders.apply(e.getValue(), bindingVisitor);
            bindings.put(varMapping.containsKey(v) ? varMapping.get(v) : v, newBinding);
        }
        result.bindAll(bindings.build());
        return result.build();
    }

    @Override
    protected PlanNode transform(GroupPlanNode the) {
        GroupPlanNode.GroupPlanNodeBuilder result = the.toBuilder();
        unaryVisit(the, result);

        // The same mapper renames both the grouping variables and the aggregate keys, so group
        // output and aggregate targets use matching ids.
        final VarIdMapper varIdMapper = new VarIdMapper();
        result.by(Iterables.transform(result.getGroupVars(), varIdMapper));

        // This is a plain HashMap, so if two aggregate keys rename to the same id, the later entry
        // in iteration order replaces the earlier one.
        final Map<Integer,Aggregate> rewrittenAggregates = Maps.newHashMap();
        for (final Map.Entry<Integer,Aggregate> e : result.getAggregates().entrySet()) {
            final int v = varIdMapper.apply(e.getKey());
            final ValueProvider expr = ValueProviders.apply(e.getValue().getExpression(), bindingVisitor);
            rewrittenAggregates.put(v, wrapAggregate(e.getValue(), expr));
        }
        result.withAggregates(rewrittenAggregates);

        return result.build();
    }

    /**
     * Keeps the original function and distinct flag. Only the expression is replaced, in copies too.
     */
    private Aggregate wrapAggregate(final Aggregate toWrap, final ValueProvider expr) {
        return new Aggregate() {
            @Override
            public AggregateFunction get() {
                return toWrap.get();
            }

            @Override
            public ValueProvider getExpression() {
                return expr;
            }

            @Override
            public boolean isDistinct() {
                return toWrap.isDistinct();
            }

            @Override
            public Object copy() {
                // The copy's expression comes from toWrap, not from expr, so bindingVisitor is run
                // on it again before it is wrapped.
                final Aggregate copied = (Aggregate) toWrap.copy();
                return wrapAggregate(copied, ValueProviders.apply(copied.getExpression(), bindingVisitor));
            }
        };
    }

    @Override
    protected PlanNode transform(PropertyPathPlanNode the) {
        // The nested path plan is renamed recursively with this same visitor; the context and both
        // endpoints are Variables and go through variableRenamer.
        return the.toBuilder()
                .path(transform(the.getPath(),this))
                .context(variableRenamer.apply(the.getContext()))
                .pathStart(variableRenamer.apply(the.getPathStart()))
                .pathEnd(variableRenamer.apply(the.getPathEnd()))
                .build();
    }

    @Override
    protected PlanNode transform(ValuesPlanNode the) {
        ValuesPlanNode.ValuesPlanNodeBuilder result = the.toBuilder();
        // When none of the node's variables is mapped, the builder is left as toBuilder produced
        // it and no rows are rebuilt.
        if (!Sets.intersection(the.getVars(), varMapping.keySet()).isEmpty()) {
            Set<Integer> newVars = Sets.newHashSet();
            for (Integer v : the.getVars()) {
                if (varMapping.containsKey(v))
                    newVars.add(varMapping.get(v));
                else newVars.add(v);
            }
            // Each row is rebuilt key by key with the same renaming, and its values are kept: with
            // {1→4}, a row {1=a, 2=b} becomes {4=a, 2=b}.
            Set<IntObjectMap<Value>> newBindings = Sets.newHashSet();
            for (IntObjectMap<Value> binding : the.getBindings()) {
                IntObjectMap<Value> rewrittenBinding = new IntObjectOpenHashMap<Value>();
                for (IntObjectCursor<Value> cursor : binding) {
                    rewrittenBinding.put(varMapping.containsKey(cursor.key) ? varMapping.get(cursor.key) : cursor.key, cursor.value);
                }
                newBindings.add(rewrittenBinding);
            }
            result.setBindings(newVars, newBindings);
        }
        return result.build();
    }

    @Override
    protected PlanNode transform(FilterPlanNode the) {
        FilterPlanNode.FilterPlanNodeBuilder q = the.toBuilder();
        unaryVisit(the,q);
        q.condition(ValueProviders.apply(the.getCondition(), this.bindingVisitor));
        return q.build();
    }

    @Override
    protected PlanNode transform(JoinPlanNode the) {
        // Only a join with a condition has an expression to rename; any other join is handled by
        // the superclass transform.
        if (the.getCondition() != null) {
            JoinPlanNode.JoinNodeBuilder q = the.toBuilder();
            binaryVisit(the,q);
            q.condition(ValueProviders.apply(the.getCondition(), this.bindingVisitor));
            return q.build();
        }
        else {
            return super.transform(the);
        }
    }

    @Override
    protected PlanNode transform(OrderPlanNode the) {
        OrderPlanNode.OrderPlanNodeBuilder q = the.toBuilder();
        unaryVisit(the,q);
        // Each key keeps its direction; only its expression is renamed.
        List<OrderBy> replacedBindings = Lists.newArrayList();
        for (OrderBy ob : the.getOrder()) {
            ValueProvider provider = ValueProviders.apply(ob.getProvider(), this.bindingVisitor);
            replacedBindings.add(ob.isAscending() ? OrderBy.asc(provider) : OrderBy.desc(provider));
        }
        return q.orderBy(replacedBindings).build();
    }

    @Override
    protected PlanNode transform(PropertyFunctionPlanNode the) {
        // Lists keep their length and positions, so each argument stays in its place after
        // renaming.
        return the.toBuilder()
                .subjects(transformList(the.getSubjects(), variableRenamer))
                .objects(transformList(the.getObjects(), variableRenamer))
                .context(variableRenamer.apply(the.getContext()))
                .build();
    }

    @Override
    protected PlanNode transform(ReasoningPlanNode the) {
        ReasoningNodeBuilder r = the.toBuilder();
        unaryVisit(the, r);
        // A LinkedHashSet keeps the order of inputs and outputs. Two entries renamed to the same
        // variable collapse into one.
        return r.inputs(transformSet(the.getInputs(), variableRenamer))
                .outputs(transformSet(the.getOutputs(), variableRenamer))
                .build();
    }

    @Override
    protected PlanNode transform(ScanNode the) {
        // All four positions are renamed; null positions and positions holding a value pass
        // through variableRenamer unchanged.
        return the.toBuilder()
                .subject(variableRenamer.apply(the.getSubject()))
                .predicate(variableRenamer.apply(the.getPredicate()))
                .object(variableRenamer.apply(the.getObject()))
                .context(variableRenamer.apply(the.getContext()))
                .build();
    }

    @Override
    protected PlanNode transform(SortPlanNode the) {
        // Only the single sort key is checked. With {4→9} and sort key 4, the node is rebuilt to
        // sort on 9; an unmapped key falls back to the superclass transform.
        if (varMapping.containsKey(the.getSortType().getSingleSortKey())) {
            SortPlanNode.SortNodeBuilder builder = the.toBuilder();
            unaryVisit(the, builder);
            return builder.sort(varMapping.get(the.getSortType().getSingleSortKey())).build();
        }
        return super.transform(the);
    }

    private static <In,Out>  LinkedHashSet<Out> transformSet(final Set<In> in, final Function<In,Out> f) {
        LinkedHashSet<Out> result = Sets.newLinkedHashSet();
        for (In v : in)
            result.add(f.apply(v));
        return result;
    }

    private static <In,Out> List<Out> transformList(final List<In> in, final Function<In,Out> f) {
        List<Out> result = Lists.newArrayList();
        for (In v : in)
            result.add(f.apply(v));
        return result;
    }

    /**
     * Identity for unmapped ids: with {2→5}, 2 maps to 5 and 3 stays 3.
     */
    private final class VarIdMapper implements com.google.common.base.Function<Integer, Integer> {
        @Override
        public Integer apply(final Integer id) {
            return varMapping.containsKey(id) ? varMapping.get(id) : id;
        }
    }

    private static final class VarBindingRenamer extends BaseValueProviderVisitor {
        private final ImmutableMap<Integer,Integer> mappings;

        VarBindingRenamer(final ImmutableMap<Integer,Integer> mappings) {
            this.mappings = mappings;
        }

        @Override
        public void visit(VarBindingProvider provider) {
            // Only mapped references are replaced. A FastVarBindingProvider is replaced by a
            // FastVarBindingProvider, and any other provider kind becomes a
            // DefaultVarBindingProvider.
            if (mappings.containsKey(provider.getBindingName())) {
                provider.replaceWith(provider instanceof FastVarBindingProvider ?
                        new FastVarBindingProvider(mappings.get(provider.getBindingName())) :
                        new DefaultVarBindingProvider(mappings.get(provider.getBindingName())));
            }
        }
    }

    private static final class VariableRenamer implements Function<Variable, Variable> {
        private final ImmutableMap<Integer,Integer> renames;
        private VariableRenamer(final ImmutableMap<Integer,Integer> renames) {
            this.renames = renames;
        }
        @Override
        public Variable apply(final Variable v) {
            // Null and variables that carry a value are returned as they are; only variables
            // without a value are looked up by their id.
            if (v == null || v.hasValue()) {
                return v;
            }
            final Integer vid = renames.get(v.getName());
            // An unmapped variable is returned as the same instance; a mapped one is returned as
            // PlanNodes.var of its new id.
            return vid != null ? PlanNodes.var(vid) : v;
        }
    }

}
