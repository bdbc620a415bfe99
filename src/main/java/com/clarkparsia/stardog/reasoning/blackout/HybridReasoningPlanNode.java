/*
 * Builds reasoning plan nodes that carry one term and an operator type, each made through the
 * nested builder over a singleton argument. The static factories set the term, inputs, outputs,
 * contexts and one of five types (hybrid type, direct type, property, TBox, TOP) on a builder. The
 * builder's createNode starts from the argument's variable sets and adds the first unbound inputs
 * and outputs as subject, predicate or object variables, depending on the type. Copying, equality
 * and hashing add the term to the inherited fields, and createBuilder seeds a fresh builder with
 * this node's term.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.blackout.Term;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.AbstractReasoningNodeBuilder;
import com.clarkparsia.stardog.plan.AbstractReasoningPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.ReasoningOperatorType;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Hybrid node representing types which can be applied to both nodes in the graph and values in properties.
 */
final class HybridReasoningPlanNode extends AbstractReasoningPlanNode {

	/**
	 * The term this node reasons about; it stays null for nodes made by top, which never sets a
	 * term on the builder.
	 */
	protected final Term mAtom;

	HybridReasoningPlanNode(final PlanNode arg, final LinkedHashSet<Variable> theInputs, final LinkedHashSet<Variable> theOutputs, final List<Long> theContexts, final Term theAtom,
	                        final ReasoningOperatorType theType, final double theCost, final double theCardinality, final ImmutableSet<Integer> theSubjectVars,
	                        final ImmutableSet<Integer> thePredicateVars, final ImmutableSet<Integer> theObjectVars, final ImmutableSet<Integer> theContextVars,
	                        final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		super(arg, theInputs, theOutputs, theContexts, theType, theCost, theCardinality, theSubjectVars, thePredicateVars, theObjectVars, theContextVars,theAssuredVars, theAllVars);
		mAtom = theAtom;
	}

	/**
	 * Used by copy(); the new node shares the same term reference as the source node.
	 */
	protected HybridReasoningPlanNode(final HybridReasoningPlanNode theNode) {
		super(theNode);
		mAtom = theNode.mAtom;
	}

	public static HybridReasoningPlanNode type(final LinkedHashSet<Variable> theInputs, final LinkedHashSet<Variable> theOutputs, List<Long> theContexts, final Term theAtom) {
		// The cast holds because the builder's createNode always returns a
		// HybridReasoningPlanNode; createNode puts input 0 in the subject set and output 0 in the
		// object set when they are unbound.
		return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder().term(theAtom)
						 .arg(PlanNodes.singleton())
						 .inputs(theInputs)
						 .outputs(theOutputs)
						 .contexts(theContexts)
						 .type(ReasoningOperatorType.Hybrid_Type).build();
	}

	public static HybridReasoningPlanNode directType(final LinkedHashSet<Variable> theInputs, final LinkedHashSet<Variable> theOutputs, List<Long> theContexts, final Term theAtom) {
		return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder().term(theAtom)
					.arg(PlanNodes.singleton())
					.inputs(theInputs)
					.outputs(theOutputs)
					.contexts(theContexts)
					.type(ReasoningOperatorType.Hybrid_Type_Direct).build();
	}
	
	/**
	 * For properties createNode puts input 0 in the subject set, input 1 (if any) in the object
	 * set and output 0 in the predicate set.
	 */
	public static HybridReasoningPlanNode property(final LinkedHashSet<Variable> theInputs, final LinkedHashSet<Variable> theOutputs, List<Long> theContexts, final Term theAtom) {
		return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder().term(theAtom)
						 .arg(PlanNodes.singleton())
						 .inputs(theInputs)
						 .outputs(theOutputs)
						 .contexts(theContexts)
						 .type(ReasoningOperatorType.Hybrid_Property).build();
	}

	/**
	 * TBox swaps the property layout: output 0 goes to the subject set, output 1 (if any) to the
	 * object set and input 0 to the predicate set.
	 */
	public static HybridReasoningPlanNode tbox(final LinkedHashSet<Variable> theInputs, final LinkedHashSet<Variable> theOutputs, final List<Long> theContexts, final Term theAtom) {
		return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder().term(theAtom)
						 .arg(PlanNodes.singleton())
						 .inputs(theInputs)
						 .outputs(theOutputs)
						 .contexts(theContexts)
						 .type(ReasoningOperatorType.TBox).build();
	}

	/**
	 * Gives no term and empty inputs, so createNode takes its TOP-only branch and records just
	 * output 0 as an object variable.
	 */
	public static HybridReasoningPlanNode top(final LinkedHashSet<Variable> theOutputs, final List<Long> theContexts) {
		return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder().arg(PlanNodes.singleton())
						 .inputs(Sets.<Variable>newLinkedHashSet())
						 .outputs(theOutputs)
						 .contexts(theContexts)
						 .type(ReasoningOperatorType.TOP).build();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HybridReasoningNodeBuilder createBuilder() {
		// Passing the term on keeps nodes rebuilt from this one equal to it in their atom.
		return new HybridReasoningNodeBuilder().term(mAtom);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Renders as type(atom(inputs -> outputs)); for top nodes the atom prints as "null"
		// through string concatenation.
		return getReasoningOpType() + "(" + mAtom  + "(" + Joiner.on(", ").join(getInputs()) + " -> " + Joiner.on(", ").join(getOutputs()) + "))";
	}

	public Term getAtom() {
		return mAtom;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean canEquals(final Object theOther) {
		return theOther instanceof HybridReasoningPlanNode;
	}

	@Override
	public PlanNode copy() {
		return new HybridReasoningPlanNode(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// The term's hash is added to the inherited hash, and a null term adds nothing, matching
		// equals, which treats two null terms as equal.
		return mAtom != null ? mAtom.hashCode() + super.hashCode() : super.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) { return true; }
		// Exact class comparison, so only another HybridReasoningPlanNode can match.
		if (o == null || getClass() != o.getClass()) { return false; }
		if (!super.equals(o)) { return false; }

		HybridReasoningPlanNode hybridNode = (HybridReasoningPlanNode) o;

		return mAtom != null ? mAtom.equals(hybridNode.mAtom) : hybridNode.mAtom == null;
	}

	/**
	 * Adds the term to the inherited builder state and, in createNode, works out the node's
	 * variable role sets from its type.
	 */
	static class HybridReasoningNodeBuilder extends AbstractReasoningNodeBuilder {
		protected Term mAtom;

		public HybridReasoningNodeBuilder term(final Term theAtom) {
			this.mAtom = theAtom;
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected HybridReasoningPlanNode createNode() {
			// The node's sets start as copies of the argument's, so each ends up a superset of the
			// child's set.
			ImmutableSet.Builder<Integer> subjectBlder = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> predicateBlder = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> objectBlder = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> contextBlder = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> allBlder = ImmutableSet.builder();
			subjectBlder.addAll(mArg.getSubjectVars());
			predicateBlder.addAll(mArg.getPredicateVars());
			objectBlder.addAll(mArg.getObjectVars());
			contextBlder.addAll(mArg.getContextVars());
			allBlder.addAll(mArg.getAllVars());
			// Copied into lists so roles can be read by position; this depends on the sets keeping
			// insertion order.
			List<Variable> inputs = Lists.newArrayList(mInput);
			List<Variable> outputs = Lists.newArrayList(mOutput);
			// Roles are assigned only when both lists are non-empty; otherwise only a TOP node
			// with outputs gets an object variable.
			if (!inputs.isEmpty() && !outputs.isEmpty()){
			    if (mType == ReasoningOperatorType.Hybrid_Type || mType == ReasoningOperatorType.Hybrid_Type_Direct){
				// Only variables with no bound value are recorded, by their integer name. Example:
				// unbound input named 3 and unbound output named 5 give subject {3} and object
				// {5}, plus whatever the argument already had.
				if (!inputs.get(0).hasValue()){
				    subjectBlder.add(inputs.get(0).getName());
				}
				if (!outputs.get(0).hasValue()){
				    objectBlder.add(outputs.get(0).getName());
				}
			    } else if (mType == ReasoningOperatorType.Hybrid_Property){
				if (!inputs.get(0).hasValue()){
				    subjectBlder.add(inputs.get(0).getName());
				}
				// The size check keeps a one-input property node from reading a missing second
				// input.
				if (inputs.size() > 1 && !inputs.get(1).hasValue()){
				    objectBlder.add(inputs.get(1).getName());
				}
				if (!outputs.get(0).hasValue()){
				    predicateBlder.add(outputs.get(0).getName());
				}
			    } else if (mType == ReasoningOperatorType.TBox){
				if (!outputs.get(0).hasValue()){
				    subjectBlder.add(outputs.get(0).getName());
				}
				if (outputs.size() > 1 && !outputs.get(1).hasValue()){
				    objectBlder.add(outputs.get(1).getName());
				}
				if (!inputs.get(0).hasValue()){
				    predicateBlder.add(inputs.get(0).getName());
				}
			    }
			} else if (!outputs.isEmpty() && mType == ReasoningOperatorType.TOP)
			    if (!outputs.get(0).hasValue()){
				// Top nodes have empty inputs, so they always reach this branch rather than the
				// one above.
				objectBlder.add(outputs.get(0).getName());
			    }
			ImmutableSet<Integer> subject = subjectBlder.build();
			ImmutableSet<Integer> predicate = predicateBlder.build();
			ImmutableSet<Integer> object = objectBlder.build();
			// Roles found here are merged into the all-variables set; the context set gets nothing
			// beyond the argument's.
			allBlder.addAll(subject);
			allBlder.addAll(predicate);
			allBlder.addAll(object);	    
			ImmutableSet.Builder<Integer> assuredBlder = ImmutableSet.builder();
			assuredBlder.addAll(mArg.getAssuredVars());
			// Every unbound output counts as assured, not only the first one, together with the
			// argument's assured set.
			for (Variable var: mOutput){
			    if (!var.hasValue()){
				assuredBlder.add(var.getName());
			    }
			}
			// ImmutableSet builders drop duplicates, so a variable already in the argument's set
			// and added again appears once.
			return new HybridReasoningPlanNode(mArg, mInput, mOutput, mContexts, mAtom, mType, mCost, mCardinality, subject, predicate, object, contextBlder.build(),
			                                   assuredBlder.build(),allBlder.build());
		}
	}
}
