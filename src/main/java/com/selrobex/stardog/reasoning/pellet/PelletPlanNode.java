/*
 * Plan node for answering a Pellet SELECT query over a knowledge base; translate turns it into a
 * PelletOp for execution. Nodes are built through the nested builder, either from a ready query or
 * from scan nodes merged into one select-all query. Both static factories use the singleton plan
 * node as the argument. The node copies its subject, predicate, object, context, assured and
 * all-variable sets from its argument and marks its output as possibly containing duplicates.
 * Translation succeeds only when the execution context's connection is a Blackout reasoner
 * connection.
 */
package com.selrobex.stardog.reasoning.pellet;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.selrobex.stardog.index.statistics.Cardinality;
import com.selrobex.stardog.plan.AbstractReasoningNodeBuilder;
import com.selrobex.stardog.plan.AbstractReasoningPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.ReasoningNodeBuilder;
import com.selrobex.stardog.plan.ReasoningOperatorType;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.TranslateException;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.ReasoningOperator;
import com.selrobex.stardog.reasoning.ReasonerConnection;
import com.selrobex.stardog.reasoning.blackout.BlackoutConnection;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Objects;

/**
 * Plan node that delegate to Pellet query answering
 */
public class PelletPlanNode extends AbstractReasoningPlanNode {

	/**
	 * Passed to the base class to mark that this node's solutions may contain duplicates.
	 */
	private static final boolean HAS_DUPLICATES = true;

	/**
	 * The knowledge base which will be used for query answering
	 */
	private final KnowledgeBase mKB;
	/**
	 * The query to evaluate
	 */
	private final SelectQuery mQuery;

	/**
	 * Create an plan node for the execution of the {@link SelectQuery}
	 *
	 * @param theArg          the arguments of the operation
	 * @param theKB           the knowledge base used for query answering
	 * @param theQuery        the query to answer
	 * @param theCost         the cost of the operator
	 * @param theCardinality  the cardinality of the operator
	 */
	PelletPlanNode(final PlanNode theArg,
	               final KnowledgeBase theKB,
	               final SelectQuery theQuery,
	               final double theCost,
	               final Cardinality theCardinality) {
		// The variable sets come from the argument node, not from the query's select variables.
		super(
			theArg,
			HAS_DUPLICATES,
			ImmutableList.of(),
			ReasoningOperatorType.Pellet,
			theCost,
			theCardinality,
			theArg.getSubjectVars(),
			theArg.getPredicateVars(),
			theArg.getObjectVars(),
			theArg.getContextVars(),
			theArg.getAssuredVars(),
			theArg.getAllVars()
		);
		mKB = theKB;
		mQuery = theQuery;
	}

	public ReasoningOperator translate(final ExecutionContext theExecutionContext,
	                                   final Operator theNode) throws TranslateException {

		// An absent reasoner connection becomes null here, so the check below can report it with
		// its own message.
		final ReasonerConnection aRConn = theExecutionContext.getConnection().as(ReasonerConnection.class).orElse(null);

		if (aRConn == null) {
			throw new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled.");
		}

		if (!(aRConn instanceof BlackoutConnection)) {
			throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");
		}

		return new PelletOp(theExecutionContext, theNode, mKB, mQuery);
	}

	@Override
	public PlanNode copy() {
		// The copy shares the same knowledge base and query objects and keeps the current cost and
		// cardinality.
		return new PelletPlanNode(getArg(), mKB, mQuery, getCost(), getCardinality());
	}

	@Override
	protected ReasoningNodeBuilder createBuilder() {
		return new PelletPlanNodeBuilder(mKB, mQuery);
	}

	protected boolean canEquals(final Object theObj) {
		return theObj instanceof PelletPlanNode;
	}

	@Override
	public int hashCode() {
		// Only the type and query are hashed; mKB plays no part in hashCode or equals.
		return Objects.hash(mType, mQuery);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		PelletPlanNode that = (PelletPlanNode) o;
		return mQuery.equals(that.mQuery);
	}

	@Override
	public String toString() {
		// Removes a leading SELECT DISTINCT * header, if present, so only the WHERE body is shown.
		return mQuery.toString().replace("SELECT DISTINCT *\nWHERE ", "").trim();
	}

	private static class PelletPlanNodeBuilder extends AbstractReasoningNodeBuilder {

		private final KnowledgeBase mKB;

		private SelectQuery mQuery;

		private PelletPlanNodeBuilder(final KnowledgeBase theKB, final SelectQuery theQuery) {
			mKB = theKB;
			mQuery = theQuery;
			// The operator type is fixed at construction, so every node built here has the Pellet
			// type.
			type(ReasoningOperatorType.Pellet);
		}

		/**
		 * Validate the information in the builder before a plan node is created
		 *
		 * @throws NullPointerException  if the query is null
		 */
		@Override
		protected void validate() {
			// The query is checked before the base validation runs, so a null query fails here
			// first.
			Preconditions.checkNotNull(mQuery);
			super.validate();
		}

		@Override
		protected PelletPlanNode createNode() {
			// The argument, cost and cardinality come from state held by the base builder.
			return new PelletPlanNode(mArg, mKB, mQuery, mCost, mCardinality);
		}

		/**
		 * Replaces the query, so a builder obtained from createBuilder can produce a node for a
		 * different query over the same KB.
		 */
		protected PelletPlanNodeBuilder query(final SelectQuery theQuery) {
			mQuery = theQuery;
			return this;
		}
	}

	public static PelletPlanNode create(final SelectQuery theQuery, final KnowledgeBase kb) {
		// The singleton plan node is the argument, so the built node takes its variable sets from
		// the singleton.
		return (PelletPlanNode) new PelletPlanNodeBuilder(kb, theQuery)
			.arg(PlanNodes.singleton())
			.build();
	}

	public static PelletPlanNode create(final Collection<ScanNode> theScans, final KnowledgeBase theKB) {
		// Each scan variable is named by its integer id through String.valueOf, which lets
		// PelletOp.getVars parse the names back into integers.
		return create(
			(SelectQuery) QueryFactory.selectAll()
				.where(
					PelletUtils.parseScans(theScans, var -> String.valueOf(var), theKB)
				)
				.build(),
			theKB
		);
	}
}
