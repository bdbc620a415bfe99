/*
 * Gathers the subject and object variable lists, an optional context variable and active graph ids
 * for a property function node. build() reaches createNode, which turns the variables into sets of
 * names and hands them to the subclass factory. The setters store the given lists and array by
 * reference and return this for chaining.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.Variable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Common Implementation for {@link com.clarkparsia.stardog.plan.PropertyFunctionNodeBuilder}</p>
 *
 */
public abstract class AbstractPropertyFunctionNodeBuilder<T extends PropertyFunctionPlanNode> extends AbstractPlanNodeBuilder<PropertyFunctionPlanNode> implements PropertyFunctionNodeBuilder {
	protected List<Variable> mSubjects = Lists.newArrayList();
	protected List<Variable> mObjects = Lists.newArrayList();
	protected Variable mContext = null;
	/**
	 * Used as the graph ids when activeGraph is never called.
	 */
	protected long[] mActiveGraphs = {-1};

	@Override
	public PropertyFunctionNodeBuilder activeGraph(final long[] pActiveGraph) {
		this.mActiveGraphs = pActiveGraph;

		return this;
	}

	@Override
	public PropertyFunctionNodeBuilder context(final Variable pContext) {
		this.mContext = pContext;

		return this;
	}

	@Override
	public PropertyFunctionNodeBuilder subjects(final List<Variable> pList) {
		this.mSubjects = pList;

		return this;
	}

	@Override
	public PropertyFunctionNodeBuilder objects(final List<Variable> pList) {
		this.mObjects = pList;

		return this;
	}

	@Override
	protected final T createNode() {
		ImmutableSet.Builder<Integer> allVars = ImmutableSet.builder();

		ImmutableSet.Builder<Integer> subjectVars = ImmutableSet.builder();
		ImmutableSet.Builder<Integer> objectVars = ImmutableSet.builder();

		// Variables that already hold a value are left out of every set. Objects go in first, so
		// allVars lists object names before subject names, and a name seen twice is kept once.
		for (Variable v : mObjects) {
			if (!v.hasValue()) {
				allVars.add(v.getName());
				objectVars.add(v.getName());
			}
		}

		for (Variable v : mSubjects) {
			if (!v.hasValue()) {
				allVars.add(v.getName());
				subjectVars.add(v.getName());
			}
		}


		// The context set holds the context's name only when a context is set and has no value,
		// otherwise it is empty; the context is not added to allVars.
		return createNode(subjectVars.build(), objectVars.build(),  mContext != null && !mContext.hasValue() ? ImmutableSet.of(mContext.getName()) : ImmutableSet.<Integer>of(), allVars.build());
	}

	protected abstract T createNode(ImmutableSet<Integer> subjectVars, ImmutableSet<Integer> objectVars, ImmutableSet<Integer> contextVars, ImmutableSet<Integer> allVars);
}
