/*
 * Rewrites a plan so that variables with a known value become constants, using a map from variable
 * name to Value and a dictionary that supplies each value's id. Variable positions in scans,
 * property functions, property paths and reasoning nodes go through VariableFunction. Expressions
 * in filters, join conditions, binds and sort keys go through ValueProviderInliner, which swaps
 * each bound variable reference for a constant provider. Each node transform that has children
 * calls unaryVisit or binaryVisit so the children are rewritten by this same visitor before the
 * node is rebuilt.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.BindPlanNode;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.OrderBy;
import com.clarkparsia.stardog.plan.OrderPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.ReasoningNodeBuilder;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.filter.BaseValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingProvider;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Value;

/**
 * Replaces variables that have a bound value with constants throughout a plan.
 */
public final class PlanNodeVarInliner extends TransformingPlanNodeVisitor {
	private final VariableFunction variableInliner;
	private final ValueProviderInliner valueInliner;
	/**
	 * Keyed by the variable name as returned by getName and getBindingName; variables with no
	 * entry are left unchanged.
	 */
	private final ImmutableMap<Integer, Value> bindings;
	private final MappingDictionary dictionary;

	public PlanNodeVarInliner(final ImmutableMap<Integer, Value> bindings, final MappingDictionary dictionary) {
		this.bindings = bindings;
		this.dictionary = dictionary;
		variableInliner = new VariableFunction(bindings, dictionary);
		valueInliner = new ValueProviderInliner(bindings, dictionary);
	}

	@Override
	protected PlanNode transform(PropertyFunctionPlanNode node) {
		// Every subject and object variable and the context are inlined, keeping list order and
		// length.
		return node.toBuilder().subjects(mapList(node.getSubjects(), variableInliner)).objects(mapList(node.getObjects(), variableInliner))
		           .context(variableInliner.apply(node.getContext())).build();
	}

	@Override
	protected PlanNode transform(PropertyPathPlanNode node) {
		// The path is itself a sub-plan and is rewritten recursively with this visitor; its start,
		// end and context are inlined like scan positions.
		return node.toBuilder().path(transform(node.getPath(), this)).pathStart(variableInliner.apply(node.getPathStart())).pathEnd(variableInliner.apply(node.getPathEnd()))
		           .context(variableInliner.apply(node.getContext())).build();
	}

	@Override
	protected PlanNode transform(ReasoningPlanNode node) {
		ReasoningNodeBuilder builder = node.toBuilder();

		unaryVisit(node, builder);

		// Inputs and outputs go into ordered sets, so two variables inlined to the same constant
		// collapse into one entry.
		return builder.inputs(mapSet(node.getInputs(), variableInliner)).outputs(mapSet(node.getOutputs(), variableInliner)).build();
	}

	@Override
	protected PlanNode transform(JoinPlanNode node) {
		JoinPlanNode.JoinNodeBuilder builder = node.toBuilder();
		if (node.getCondition() != null) {
			builder.condition(ValueProviders.apply(builder.getCondition(), valueInliner));
		}

		// The join key and join type are reset, since the variable they were chosen on may now be
		// a constant.
		builder.joinKey(JoinPlanNode.NO_JOIN_KEY);
		builder.joinType(null);

		binaryVisit(node, builder);
		return builder.build();
	}

	@Override
	protected PlanNode transform(BindPlanNode node) {
		BindPlanNode.BindPlanNodeBuilder builder = node.toBuilder();

		unaryVisit(node, builder);

		ImmutableMap.Builder<Integer, ValueProvider> newMap = ImmutableMap.builder();

		// Each bind expression is inlined first; if the bind's target variable itself has a value,
		// the expression is replaced outright by that constant, e.g. BIND(?a + 1 AS ?b) with ?b
		// bound to 5 becomes ?b = constant 5.
		for (Map.Entry<Integer, ValueProvider> entry : builder.getBindings().entrySet()) {
			int binding = entry.getKey();
			ValueProvider provider = ValueProviders.apply(entry.getValue(), valueInliner);
			if (bindings.containsKey(binding)) {
				Value value = bindings.get(binding);
				provider = ValueProviders.constant(value, dictionary.getID(value));
			}

			newMap.put(binding, provider);
		}

		builder.bindAll(newMap.build());

		return builder.build();
	}

	@Override
	protected PlanNode transform(FilterPlanNode node) {
		FilterPlanNode.FilterPlanNodeBuilder builder = node.toBuilder();
		unaryVisit(node, builder);
		builder.condition(ValueProviders.apply(node.getCondition(), valueInliner));

		return builder.build();
	}

	@Override
	protected PlanNode transform(OrderPlanNode node) {
		OrderPlanNode.OrderPlanNodeBuilder builder = node.toBuilder();
		unaryVisit(node, builder);

		// Each sort key is inlined and rebuilt with its original direction.
		List<OrderBy> bys = Lists.newArrayList();
		for(OrderBy by : node.getOrder()) {
       	    ValueProvider provider = ValueProviders.apply(by.getProvider(), valueInliner);
       	    bys.add(by.isAscending() ? OrderBy.asc(provider) : OrderBy.desc(provider));
		}

		return builder.orderBy(bys).build();
	}

	@Override
	protected PlanNode transform(ScanNode node) {
		return node.toBuilder().subject(variableInliner.apply(node.getSubject())).predicate(variableInliner.apply(node.getPredicate()))
		           .object(variableInliner.apply(node.getObject())).context(variableInliner.apply(node.getContext())).build();
	}

	/**
	 * Applies the function to each element in iteration order; duplicate results are dropped.
	 */
	private static <In, Out> LinkedHashSet<Out> mapSet(Set<In> vars, Function<In, Out> mapFunc) {
		LinkedHashSet<Out> out = Sets.newLinkedHashSet();

		for (In var : vars) {
			out.add(mapFunc.apply(var));
		}

		return out;
	}

	/**
	 * Same as mapSet but keeps duplicates and the original positions.
	 */
	private static <In, Out> List<Out> mapList(List<In> vars, Function<In, Out> mapFunc) {
		List<Out> out = Lists.newArrayList();

		for (In var : vars) {
			out.add(mapFunc.apply(var));
		}

		return out;
	}

	private static final class VariableFunction implements Function<Variable, Variable> {
		private final ImmutableMap<Integer, Value> bindings;

		private final MappingDictionary dictionary;

		private VariableFunction(final ImmutableMap<Integer, Value> bindings, final MappingDictionary dictionary) {
			this.bindings = bindings;
			this.dictionary = dictionary;
		}

		@Override
		public Variable apply(Variable var) {

			// Null positions, such as an absent context, and variables that already hold a value
			// pass through unchanged.
			if (var == null || var.hasValue()) {
				return var;
			}

			Value value = bindings.get(var.getName());

			if (value != null) {
				// A bound variable becomes a constant variable carrying the value and its
				// dictionary id.
				return Variable.of(value, dictionary.getID(value));
			}

			return var;
		}
	}

	private final class ValueProviderInliner extends BaseValueProviderVisitor {

		private final ImmutableMap<Integer, Value> bindings;
		private final MappingDictionary dictionary;

		ValueProviderInliner(final ImmutableMap<Integer, Value> bindings, final MappingDictionary dictionary) {
			this.bindings = bindings;
			this.dictionary = dictionary;
		}

		@Override
		public void visit(VarBindingProvider provider) {
			// Only references to bound variables are replaced, in place; unbound references are
			// left as they are.
			if (bindings.containsKey(provider.getBindingName())) {
				final Value value = bindings.get(provider.getBindingName());

				provider.replaceWith(ValueProviders.constant(value, dictionary.getID(value)));
			}
		}
	}
}
