/*
 * Substitutes constants for plan variables according to a map supplied through setValueMap, which
 * must be set before the plan is transformed. The shared BindingReplacer holds that map and checks
 * it at every node. Scan positions are swapped for the mapped Variable. Join conditions, filter
 * conditions and bind expressions are walked by the replacer, which turns matching
 * VarBindingProvider instances into constant providers. EXISTS sub-plans are fed back through this
 * same transformer, so they use the same map.
 */
package com.clarkparsia.stardog.plan.util;

import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.BindPlanNode;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.filter.BaseValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.filter.expr.Exists;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingProvider;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public final class BindVarsToConstants extends TransformingPlanNodeVisitor {

	/**
	 * One replacer, and therefore one map, serves every node of the plan and every EXISTS sub-plan
	 * reached through the enclosing instance.
	 */
	private BindingReplacer valueVisitor = new BindingReplacer();

	@Override
	protected PlanNode transform(final JoinPlanNode theNode) {
		JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

		// A join may have no condition, so only a present one is rewritten, in place on the
		// builder's condition, before the children are handled.
		if (aBuilder.getCondition() != null) {
			aBuilder.getCondition().accept(valueVisitor);
		}

		binaryVisit(theNode, aBuilder);

		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(final FilterPlanNode theNode) {
		FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();

		// Unlike the join, the filter's condition is visited with no null check, so a filter that
		// reaches this method must have a condition.
		aBuilder.getCondition().accept(valueVisitor);

		unaryVisit(theNode, aBuilder);

		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(final ScanNode theNode) {
		ScanNode.ScanNodeBuilder aBuilder = theNode.toBuilder();

		// Each position is looked up by its variable's name. Subject, predicate and object are
		// read without a check, but the context may be absent and is tested first.
		if (valueVisitor.bindings.containsKey(theNode.getSubject().getName())) {
			aBuilder.subject(valueVisitor.bindings.get(theNode.getSubject().getName()));
		}

		if (valueVisitor.bindings.containsKey(theNode.getPredicate().getName())) {
			aBuilder.predicate(valueVisitor.bindings.get(theNode.getPredicate().getName()));
		}

		if (valueVisitor.bindings.containsKey(theNode.getObject().getName())) {
			aBuilder.object(valueVisitor.bindings.get(theNode.getObject().getName()));
		}

		if (theNode.getContext() != null && valueVisitor.bindings.containsKey(theNode.getContext().getName())) {
			aBuilder.context(valueVisitor.bindings.get(theNode.getContext().getName()));
		}

		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(final BindPlanNode theNode) {
		BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();

		unaryVisit(theNode, aBuilder);

		final Map<Integer, ValueProvider> aNewBindings = aBuilder.getBindings();
		final Map<Integer, ValueProvider> aCopiedBindings = Maps.newHashMap();

		for (Map.Entry<Integer, ValueProvider> aBinding : aNewBindings.entrySet()) {
			// Each provider is copied and the copy is rewritten. All the copies then go back
			// through bindAll under their original keys.
			ValueProvider aProvider = aBinding.getValue().copy();

			aProvider.accept(valueVisitor);

			aCopiedBindings.put(aBinding.getKey(), aProvider);
		}

		aBuilder.bindAll(aCopiedBindings);

		return aBuilder.build();
	}

	public void setValueMap(Map<Integer, Variable> theValues) {
		valueVisitor.setValues(theValues);
	}

	public Map<Integer, Variable> getValueMap() {
		// Returns a snapshot, so later edits to the map given to setValueMap do not appear in it.
		return ImmutableMap.copyOf(valueVisitor.bindings);
	}

	final class BindingReplacer extends BaseValueProviderVisitor implements ValueProviderVisitor {

		private Map<Integer, Variable> bindings = Maps.newHashMap();

		public void setValues(Map<Integer, Variable> theBindings) {
			// Keeps the caller's map itself rather than a copy, so changes the caller makes later
			// affect the transforms that follow.
			bindings = theBindings;
		}

		@Override
		public void visit(final Exists theParent) {
			// The EXISTS sub-plan is transformed by the enclosing BindVarsToConstants and then set
			// back on the node.
			theParent.setNode(TransformingPlanNodeVisitor.transform(theParent.getNode(), BindVarsToConstants.this));
		}

		@Override
		public void visit(VarBindingProvider theBinding) {
			// Only mapped variables are replaced, and the constant takes both the value and the
			// index of the mapped Variable.
			if (bindings.containsKey(theBinding.getBindingName())) {
				Variable aVar = bindings.get(theBinding.getBindingName());
				theBinding.replaceWith(ValueProviders.constant(aVar.getValue(), aVar.getIndex()));
			}
		}
	}
}
