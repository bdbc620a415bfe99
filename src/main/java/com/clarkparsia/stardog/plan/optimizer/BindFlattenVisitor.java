/*
 * Collapses chains of nested BindPlanNodes into one bind node that carries all their bindings over
 * the first argument that is not a bind node. flatten runs a fresh visitor over a root and returns
 * the rebuilt tree.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.plan.BindPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.google.common.collect.Maps;

import java.util.Map;

public final class BindFlattenVisitor extends TransformingPlanNodeVisitor {
	private BindFlattenVisitor() {
	}

	public static PlanNode flatten(PlanNode theRoot) {
		BindFlattenVisitor aFlattener = new BindFlattenVisitor();

		theRoot.accept(aFlattener);

		return aFlattener.getNode();
	}

	@Override
	protected PlanNode transform(BindPlanNode theNode) {
		Map aBindings = Maps.newHashMap(theNode.getBindings());

		PlanNode anArg = theNode.getArg();

		// Inner bindings are added after outer ones, so for a name bound at both levels the inner
		// node's value wins; bind{x} over bind{y} over a scan becomes bind{x, y} over the scan.
		while (anArg instanceof BindPlanNode) {
			aBindings.putAll(((BindPlanNode)anArg).getBindings());

			anArg = ((BindPlanNode)anArg).getArg();
		}

		return PlanNodes.bind().bindAll(aBindings).arg(anArg).build();
	}
}
