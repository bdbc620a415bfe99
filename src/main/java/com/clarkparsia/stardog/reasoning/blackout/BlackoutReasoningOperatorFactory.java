/*
 * Turns a reasoning plan node into an executable reasoning operator, for Blackout reasoner
 * connections only. The injector builds one instance, and its constructor stores the plan
 * providers and solution factories that every later call reuses. createReasoningOperator first
 * checks the connection type, then dispatches on the node's class. QSQ nodes build their own
 * operator from the stored solution factories and the connection's statistics and vocabulary.
 * Hybrid nodes are switched on their sub-type into a TypeOp, PropertyOp, TBoxOp or TopOp fed with
 * state taken from the connection. Any other node or sub-type ends in a TranslateException.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.ReasoningOperator;
import com.clarkparsia.stardog.plan.eval.operator.ReasoningOperatorFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtableFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionListBuilderFactory;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.reasoning.qsq.QSQPlanNode;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Iterator;

/**
 * <p>The Blackout implementation of {@link ReasoningOperatorFactory}.</p>
 */
@Singleton
final class BlackoutReasoningOperatorFactory implements ReasoningOperatorFactory {
	/**
	 * To create plans, sometimes in the course of creating operators
	 * Does this need to be a provider?
	 */
	private final Provider<PlanGenerator> planGenProvider;
	
	/**
	 * To create executable plans, sometimes in the course of creating operators
	 * Does this need to be a provider?
	 */
	private final Provider<ExecutablePlanFactory> execPlanFactoryProvider;
	
	/**
	 * Used to create solutions while in the course of creating operators
	 */
	private final SolutionFactory solutionFactory;
	
	/**
	 * Used to create solution hashtables while in the course of creating
	 * operators.
	 */
	private SolutionHashtableFactory solutionHashtableFactory;
	
	/**
	 * Used to create list builders
	 */
	private SolutionListBuilderFactory solutionListBuilderFactory;
	
	/**
	 * Guice supplies all five dependencies through this constructor; nothing else assigns them, so
	 * they stay fixed for the life of the singleton.
	 */
	@Inject
	BlackoutReasoningOperatorFactory(
				final Provider<PlanGenerator> thePlanGenProvider,
				final Provider<ExecutablePlanFactory> theExecPlanFactoryProvider,
				final SolutionFactory theSolutionFactory,
				final SolutionHashtableFactory theSolutionHashtableFactory,
				final SolutionListBuilderFactory theSolutionListBuilderFactory) {
		planGenProvider = thePlanGenProvider;
		execPlanFactoryProvider = theExecPlanFactoryProvider;
		solutionFactory = theSolutionFactory;
		solutionHashtableFactory = theSolutionHashtableFactory;
		solutionListBuilderFactory = theSolutionListBuilderFactory;
	}

	@Override
	public ReasoningOperator createReasoningOperator(IndexReader theIndexReader,
													 ReasonerConnection theConnection,
													 ReasoningPlanNode theNode,
													 Operator theChildOp)
			throws TranslateException {

		// This check must come before the cast below, so a foreign connection is reported as a
		// TranslateException instead of a ClassCastException; a null connection also fails
		// instanceof and takes this branch.
		if (theConnection instanceof BlackoutReasonerConnection == false) {
			throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");			
		}
		
		final BlackoutReasonerConnection conn =
				(BlackoutReasonerConnection)theConnection;
		// For QSQ nodes, the node builds the operator itself, and this factory only contributes
		// the solution factories plus the connection's statistics oracle and vocabulary.
		if (theNode instanceof QSQPlanNode) {
			final QSQPlanNode qsqNode = (QSQPlanNode)theNode;
			return qsqNode.createOperator(theIndexReader,
						theChildOp, 
						solutionFactory,
						solutionHashtableFactory,
						solutionListBuilderFactory,
						conn.getStatisticsOracle(),
						conn.getVocabulary());
		}
		else if (theNode instanceof HybridReasoningPlanNode) {
			final HybridReasoningPlanNode hybridNode =
					(HybridReasoningPlanNode)theNode;
			// Switching on a null sub-type would throw NullPointerException, since Java enum
			// switches do not accept null.
			switch (hybridNode.getReasoningOpType()) {
				// Only the boolean differs from the Hybrid_Type case: true here, false there. Both
				// use just the first input variable and call next() without first checking that an
				// input exists.
				case Hybrid_Type_Direct:
					return new TypeOp(planGenProvider, 
									  execPlanFactoryProvider, 
									  true,
									  conn.getBlackout(),
									  conn.getReasoningData(),
									  theIndexReader,
									  hybridNode.getInputs().iterator().next(),
									  hybridNode.getOutputs(),
									  hybridNode.getContexts(), 
									  conn.getVocabulary(),
									  conn.getClassAxioms(),
									  theChildOp);
				case Hybrid_Type:
					return new TypeOp(planGenProvider,
									  execPlanFactoryProvider,
									  false,
									  conn.getBlackout(),
									  conn.getReasoningData(), 
									  theIndexReader, 
									  hybridNode.getInputs().iterator().next(), 
									  hybridNode.getOutputs(),
									  hybridNode.getContexts(), 
									  conn.getVocabulary(),
									  conn.getClassAxioms(),
									  theChildOp);
				// Takes one or two inputs: with inputs [?x] both positions get ?x, with [?x, ?y]
				// they get ?x and ?y. Any further inputs are ignored, and which variable comes
				// first follows the iteration order of getInputs().
				case Hybrid_Property: {
					final Iterator<Variable> inputs =
							hybridNode.getInputs().iterator();
					if (inputs.hasNext() == false) {
						throw new TranslateException("No inputs for property operator");
					}
					final Variable inputVar1 = inputs.next();
					final Variable inputVar2;
					if (inputs.hasNext()) {
						inputVar2 = inputs.next();
					}
					else {
						inputVar2 = inputVar1;
					}
					// Arguments are positional: the first input, then every output, then the
					// second input, then the contexts.
					return new PropertyOp(conn.getHierarchy(),
			  			theIndexReader, 
			  			inputVar1, 
			  			hybridNode.getOutputs(),
			  			inputVar2, 
			  			hybridNode.getContexts(), 
			  			theChildOp);
				}
				// Needs exactly one input and at least one output. A lone output fills both output
				// slots, so outputs [?a] give singleton{?a} twice, while [?a, ?b] give
				// singleton{?a} and singleton{?b}.
				case TBox: {
					final Iterator<Variable> inputs =
							hybridNode.getInputs().iterator();
					if (inputs.hasNext() == false) {
						throw new TranslateException("No inputs for tbox operator");
					}
					final Variable inputVar = inputs.next();
					final Iterator<Variable> outputs =
							hybridNode.getOutputs().iterator();
					if (outputs.hasNext() == false) {
						throw new TranslateException("No outputs for tbox operator");
					}
					final Variable outputVar1 = outputs.next();
					final Variable outputVar2;
					if (outputs.hasNext()) {
						outputVar2 = outputs.next();
					}
					else {
						outputVar2 = outputVar1;
					}
					// Each output variable is wrapped in its own singleton set, and the input
					// variable sits between them in the argument list.
					return new TBoxOp(conn.getHierarchy(),
										   theIndexReader, 
										   hybridNode.getAtom(),
										   Collections.singleton(outputVar1), 
										   inputVar, 
										   Collections.singleton(outputVar2),
										   theChildOp);
				}
				// Only the first output variable reaches TopOp, and the node's contexts are
				// forwarded unchanged.
				case TOP:
					return new TopOp(conn.getVocabulary(), theIndexReader,
							hybridNode.getOutputs().iterator().next(),
							hybridNode.getContexts(),
							theChildOp);
				// Catches any sub-type that has no case above, so a new enum constant fails here
				// until a case is added for it.
				default:
					throw new TranslateException("Unsupported reasoning operator sub-type: " + hybridNode.getReasoningOpType());
			}
		}		
		else {
			// The message carries the node's runtime class, which identifies the plan node kind
			// that has no operator mapping.
			throw new TranslateException("Unsupported reasoning operator of type: '" +
						theNode.getClass() + "'");
		}
	}
}
