/*
 * Removes nested demux nodes from a plan and gathers all their mappings into one map. Each demux
 * node is replaced by the transformed result of its argument. flatten then wraps the whole
 * rewritten tree in a single demuxer, but only if at least one mapping was gathered.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.plan.DemuxPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * <p>A visitor for flattening nested demux plan nodes.</p>
 */
public final class DemuxFlattenVisitor extends TransformingPlanNodeVisitor {

	private final Map<Integer, Object> mapping;

	private DemuxFlattenVisitor() {
		mapping = Maps.newHashMap();
	}

	public static PlanNode flatten(PlanNode theNode) {
		DemuxFlattenVisitor visitor = new DemuxFlattenVisitor();
		theNode.accept(visitor);
		// With no demux node found, the transformed tree is returned without a wrapper.
		return visitor.mapping.isEmpty() ? visitor.getNode() : PlanNodes.demuxer().mapping(visitor.mapping).arg(visitor.getNode()).build();
	}

	protected PlanNode transform(DemuxPlanNode theNode) {
		// On a duplicate key, the entry put last wins, so a demux visited later overrides an outer
		// one.
		mapping.putAll(theNode.getMapping());
		theNode.getArg().accept(this);
		return getNode();
	}
}
