/*
 * Collects a list of context ids, ordered input and output variable sets and a reasoning operator
 * type on top of the unary builder's argument. The setters store the given collections by
 * reference and return this, so calls chain in any order; validate then requires a type before the
 * node can be built.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.Variable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * <p>Common Implementation for {@link com.clarkparsia.stardog.plan.ReasoningNodeBuilder}</p>
 */
public abstract class AbstractReasoningNodeBuilder extends AbstractUnaryPlanNodeBuilder<ReasoningPlanNode> implements ReasoningNodeBuilder {

	protected List<Long> mContexts = Lists.newArrayList();

	/**
	 * LinkedHashSet keeps variables in insertion order and drops a variable added twice.
	 */
	protected LinkedHashSet<Variable> mInput = Sets.newLinkedHashSet();

	protected LinkedHashSet<Variable> mOutput = Sets.newLinkedHashSet();

	protected ReasoningOperatorType mType;

	@Override
	public ReasoningNodeBuilder contexts(final List<Long> pList) {
		mContexts = pList;

		return this;
	}

	@Override
	public ReasoningNodeBuilder inputs(final LinkedHashSet<Variable> pSet) {
		mInput = pSet;

		return this;
	}

	@Override
	public ReasoningNodeBuilder outputs(final LinkedHashSet<Variable> pSet) {
		mOutput = pSet;

		return this;
	}

	@Override
	public ReasoningNodeBuilder type(final ReasoningOperatorType pType) {
		mType = pType;

		return this;
	}

	@Override
	public ReasoningNodeBuilder setArg(final PlanNode pArg) {
		// The superclass result is dropped and this is returned so the chain keeps the
		// ReasoningNodeBuilder type.
		super.setArg(pArg);

		return this;
	}

	@Override
	public ReasoningNodeBuilder arg(final PlanNode theArg) {
		return setArg(theArg);
	}

	@Override
	protected void validate() {
		super.validate();

		// The unary builder's checks run first; then a missing type throws IllegalStateException.
		Preconditions.checkState(mType != null, "Reasoning node must have a type specified.");
	}
}
