/*
 * Rewrites a query plan so that variables are renamed by a fixed map, rebuilding scan,
 * property-path, property-function, reasoning and join nodes through their builders. Each override
 * copies the node with toBuilder, passes its variable-holding fields through the shared varMapper,
 * and builds a new node. Variables the map doesn't mention pass through unchanged. The map is set
 * once at construction, so a replacer applies the same renaming to every node it visits.
 */
package com.clarkparsia.stardog.plan.util;

import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PropertyFunctionNodeBuilder;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.ReasoningNodeBuilder;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Replaces variables in a plan.  This version only replaces a few common
 * structures that contain variables.
 */
public final class PlanNodeVarReplacer extends TransformingPlanNodeVisitor {

	/**
	 * Single lookup function used by every transform override, built once from the constructor's
	 * map.
	 */
	private final Function<Variable,Variable> varMapper;

	public PlanNodeVarReplacer(final ImmutableMap<Variable, Variable> varMap) {
		this.varMapper = new VarMapper(varMap);
	}

	private static final class VarMapper implements Function<Variable, Variable> {

		private final ImmutableMap<Variable, Variable> map;

		private VarMapper(final ImmutableMap<Variable, Variable> map) {
			this.map = map;
		}

		@Override
		public Variable apply(Variable arg0) {
			// Returns the mapped variable, or the argument itself when the map has no entry: with
			// a map of a to x, a gives x and b gives b.
			Variable newVar = map.get(arg0);
			if (newVar != null) {
				return newVar;
			}
			return arg0;
		}
	}

	@Override
	protected PlanNode transform(final PropertyPathPlanNode node) {
		// The nested path plan is transformed with this same replacer, so variables inside the
		// path are renamed along with the start, end and context.
		return node.toBuilder()
				.path(transform(node.getPath(), this))
				.context(varMapper.apply(node.getContext()))
				.pathStart(varMapper.apply(node.getPathStart()))
				.pathEnd(varMapper.apply(node.getPathEnd()))
				.build();
	}

	@Override
	protected PlanNode transform(final PropertyFunctionPlanNode node) {
		PropertyFunctionNodeBuilder pn = node.toBuilder();
        pn.subjects(transformList(node.getSubjects(), varMapper));
        pn.objects(transformList(node.getObjects(), varMapper));
        pn.context(varMapper.apply(node.getContext()));
        return pn.build();
	}

	@Override
	protected PlanNode transform(final ReasoningPlanNode node) {
		ReasoningNodeBuilder rbuilder = node.toBuilder();

		// unaryVisit is given the builder before the input and output sets are replaced.
		unaryVisit(node, rbuilder);

        // Both results are insertion-ordered sets, so the original order is kept. If two variables
        // map to the same target, they collapse into one entry and the set shrinks.
        rbuilder.inputs(transformSet(node.getInputs(), varMapper))

                .outputs(transformSet(node.getOutputs(), varMapper));

		return rbuilder.build();
	}

	@Override
	protected PlanNode transform(final JoinPlanNode node) {

        JoinPlanNode.JoinNodeBuilder builder = node.toBuilder();

        // The join key and join type are cleared rather than remapped before binaryVisit is given
        // the builder.
        builder.joinKey(JoinPlanNode.NO_JOIN_KEY);

        builder.joinType(null);

        binaryVisit(node, builder);

        return builder.build();

    }


	@Override
	protected PlanNode transform(final ScanNode node) {
		return node.toBuilder()
				.subject(varMapper.apply(node.getSubject()))
				.predicate(varMapper.apply(node.getPredicate()))
				.object(varMapper.apply(node.getObject()))
				.context(varMapper.apply(node.getContext()))
				.build();
	}


	/**
	 * Applies func to each element in iteration order into a new set, leaving the input untouched;
	 * outputs that are equal are stored only once.
	 */
	private static <In, Out> LinkedHashSet<Out> transformSet(final Set<In> set, final Function<In, Out> func) {
		final LinkedHashSet<Out> newSet = Sets.newLinkedHashSet();
		for (In i : set) {
			newSet.add(func.apply(i));
		}
		return newSet;
	}

	/**
	 * List form of transformSet: builds a new list of the same length and order, and keeps
	 * duplicates.
	 */
	private static <In, Out> List<Out> transformList(final List<In> list, final Function<In, Out> func) {
		final List<Out> newList = Lists.newArrayList();
		for (In i : list) {
			newList.add(func.apply(i));
		}
		return newList;
	}



}
