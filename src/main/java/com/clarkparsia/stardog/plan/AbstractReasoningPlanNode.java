/*
 * Base for plan nodes that apply a reasoning operator to one child. On top of the unary node's
 * child, cost, cardinality and variable-position sets, it holds the operator kind, ordered input
 * and output variable sets and a list of context ids. The copy constructor and toBuilder both
 * carry every field across, so a node can be cloned, or rebuilt with changes through the subclass
 * builder that createBuilder supplies. Equality adds these reasoning fields to the unary
 * comparison.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.Variable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

public abstract class AbstractReasoningPlanNode extends AbstractUnaryPlanNode implements ReasoningPlanNode {
    protected final LinkedHashSet<Variable> mInput;
	protected final LinkedHashSet<Variable> mOutput;
	protected final List<Long> mContexts;
    protected final ReasoningOperatorType mType;


	/**
	 * Stores the given sets and list by reference, so later changes the caller makes through them
	 * show up in the node.
	 */
	protected AbstractReasoningPlanNode(final PlanNode arg, final LinkedHashSet<Variable> input, final LinkedHashSet<Variable> output, final List<Long> theContexts, final ReasoningOperatorType type, final double cost, final double cardinality,
	                                    final ImmutableSet<Integer> theSubjectVars, final ImmutableSet<Integer> thePredicateVars,
	                                    final ImmutableSet<Integer> theObjectVars, final ImmutableSet<Integer> theContextVars,
	                                    final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {

		super(arg, cost, cardinality, theSubjectVars, thePredicateVars, theObjectVars, theContextVars, theAssuredVars, theAllVars);
		 mContexts = theContexts;
        mType = type;
        mInput = input;
        mOutput = output;
    }

    @Override
    public OperatorType getType() {
        return OperatorType.Reasoning;
    }

	/**
	 * Input and output are copied into fresh insertion-ordered sets, so the copy can change them
	 * independently, while the context list stays shared with the source node.
	 */
	protected AbstractReasoningPlanNode(final AbstractReasoningPlanNode node) {
		super(node);

		mContexts = node.mContexts;

		mInput = Sets.newLinkedHashSet();
		for (final Variable v : node.mInput) {
			mInput.add(v);
		}

		mOutput = Sets.newLinkedHashSet();
		for (final Variable v : node.mOutput) {
			mOutput.add(v);
		}
		mType = node.mType;
	}

	protected abstract ReasoningNodeBuilder createBuilder();

	@Override
	public final ReasoningNodeBuilder toBuilder() {
		// Seeds the subclass builder with every field of this node; the last calls in the chain
		// are typed as the generic unary builder, so the result is cast back to
		// ReasoningNodeBuilder.
		return (ReasoningNodeBuilder) createBuilder().type(getReasoningOpType())
		                      .contexts(getContexts())
		                      .inputs(getInputs())
		                      .outputs(getOutputs())
		                      .setArg(getArg())
		                      .setCost(mCost)
		                      .setCardinality(mCardinality);
	}

	@Override
	public final LinkedHashSet<Variable> getInputs() {
		return mInput;
	}

	@Override
	public final LinkedHashSet<Variable> getOutputs() {
		return mOutput;
	}

	@Override
	public final List<Long> getContexts() {
	    return mContexts;
	}

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        // The unary check on the child and base fields must pass first; LinkedHashSet equality
        // ignores order, so the same variables in a different order still compare equal.
        if (o instanceof AbstractReasoningPlanNode && super.equals(o)) {
            AbstractReasoningPlanNode n = (AbstractReasoningPlanNode) o;
            return this.mType == n.mType &&
                   n.mInput.equals(this.mInput) &&
                   n.mOutput.equals(this.mOutput) &&
                   n.mContexts.equals(this.mContexts);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the three collections; equal nodes have equal collections and so hash
        // alike, while the operator kind and child do not take part.
        return mInput.hashCode() + mOutput.hashCode() + mContexts.hashCode();
    }

	@Override
	public ReasoningOperatorType getReasoningOpType() {
		return mType;
	}
}
