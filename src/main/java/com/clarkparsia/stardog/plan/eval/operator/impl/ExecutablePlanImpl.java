/*
 * Binds a query plan to its index reader, optional reasoner and search connections, and
 * namespaces, and runs it as an ASK, CONSTRUCT or SELECT result. Each execute method translates
 * the plan into a new operator tree through the Translator and wraps it in a
 * PlanOperatorExecution. It then adapts that to the matching Sesame result type, so no operator
 * tree is shared between results. Translation failures surface as QueryEvaluationException. The
 * output variable names for tuple results come from the caller, or else from the plan's
 * projection.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntIntMap;
import com.carrotsearch.hppc.procedures.IntIntProcedure;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.openrdf.query.BooleanQueryResult;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.MultiplexingProjection;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.eval.ExecutablePlan;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.Translator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.StringRenderer;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.sesame.IterationAsGraphQueryResult;
import com.clarkparsia.stardog.sesame.IterationAsTupleQueryResult;
import com.clarkparsia.stardog.spi.annotations.Nullable;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ExecutablePlanImpl implements ExecutablePlan {

	private static final Logger LOG = LoggerFactory.getLogger(ExecutablePlanImpl.class);

	/**
	 * Column names for tuple results, in order; filled once in the constructor and read by
	 * execute().
	 */
	private final List<String> varNames;
	private final Plan plan;
	private final Translator translator;
	private final IndexReader reader;
	private final ReasonerConnection reasonerConnection;
	private final SearchIndexConnection searchConnection;
	private final Iterable<Namespace> namespaces;

	@Inject
	ExecutablePlanImpl(final Translator translator,
	                          @Assisted final IndexReader reader,
	                          @Nullable @Assisted final ReasonerConnection reasonerConnection,
	                          @Nullable @Assisted final SearchIndexConnection searchConnection,
	                          @Assisted final Plan plan,
	                          @Nullable @Assisted final Set<String> varNames,
	                          @Nullable @Assisted final Iterable<Namespace> namespaces) {
		this.plan = plan;
		this.reader = reader;
		this.reasonerConnection = reasonerConnection;
		this.searchConnection = searchConnection;
		if (varNames != null) {
			this.varNames = Lists.newArrayList(varNames);
		}
		else {
			// With no names given, they come from the plan's projection, and the list stays empty
			// when the plan has none.
			this.varNames = Lists.newArrayList();
			Optional<?> proj = PlanNodes.projectionOf(plan.getNode());
			if (proj.isPresent()) {
				for (final IntIntMap var : ((MultiplexingProjection) proj.get()).projections()) {
          // Each projection maps source ids to target ids, and VarNameCollector appends the plan's
          // name for every target id it visits.
          var.forEach(new VarNameCollector());
        }
			}
		}
		this.translator = translator;
		this.namespaces = namespaces;
	}

	@Override
    public String toString() {
		return PlanUtil.toExplainString(plan);
	}

	/**
	 * Called by every execute method, so each result owns its own operator tree; the translator
	 * receives the same reader and connections the result later uses.
	 */
	private PlanOperatorExecution createPlanOperator() throws TranslateException {
		Operator operator = translator.translate(reader, reasonerConnection, searchConnection, plan);
		return new PlanOperatorExecution(operator, reader);
	}

	@Override
    public BooleanQueryResult executeAsk() throws QueryEvaluationException {
		try {
			final PlanOperatorExecution op = createPlanOperator();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Executable plan:\n" + StringRenderer.toString(op));
			}
			// SingleBooleanResult evaluates the query inside its constructor, so the answer is
			// known before this method returns.
			return new SingleBooleanResult(op);
		}
		catch (TranslateException e) {
			throw new QueryEvaluationException("Could not create an executable plan", e);
		}
	}

	@Override
    public GraphQueryResult executeConstruct() throws QueryEvaluationException {
		try {
			final PlanOperatorExecution op = createPlanOperator();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Executable plan:\n" + StringRenderer.toString(op));
			}
			// The graph iteration receives the connection's mappings and the plan's variable info
			// along with the operator.
			GraphResultIteration iteration = new GraphResultIteration(op,
					op.getConnection().getMappings(), plan.getVarInfo());
			return new IterationAsGraphQueryResult(iteration, namespaces);
		}
		catch (TranslateException e) {
			// Keeps the translator's own message when it has one, and falls back to a generic
			// text.
			throw new QueryEvaluationException(e.getMessage() != null ? e.getMessage()
					: "Could not create an executable plan", e);
		}
	}

	/**
	 * Plan for executing SPARQL Queries.
	 * 
	 * @return TupleQueryResult capable of iterating over the execution results.
	 * @see {@link #executeAsk()}, {@link #executeConstruct()}
	 * @throws QueryEvaluationException
	 */
	@Override
    public TupleQueryResult execute() throws QueryEvaluationException {
		try {
			final PlanOperatorExecution op = createPlanOperator();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Executable plan:\n" + StringRenderer.toString(op));
			}
			return new IterationAsTupleQueryResult(new TupleResultIteration(op, varNames, op.getConnection().getMappings(), plan.getVarInfo()));
		}
		catch (TranslateException e) {
			throw new QueryEvaluationException(e.getMessage() != null ? e.getMessage()
					: "Could not create an executable plan", e);
		}
	}

	/**
	 * Inner class, so apply writes straight into the enclosing varNames list; sourceId is not
	 * used.
	 */
	private class VarNameCollector implements IntIntProcedure {

        public VarNameCollector() {
		}

		@Override
        public void apply(int sourceId, int targetId) {
            varNames.add(plan.getVarInfo().getName(targetId));
		}
	}

	/**
	 * A one-element result holding the ASK answer. The constructor reads the operator until the
	 * first solution with positive multiplicity and stops there, so the rest is never evaluated.
	 * The iteration stays open until close() is called.
	 */
	private static class SingleBooleanResult implements BooleanQueryResult {

		private final Iteration<Solution, OperatorException> iteration;
		private boolean consumed = false;
		private boolean hasResult = false;

		private SingleBooleanResult(final Iteration<Solution, OperatorException> op) {
			this.iteration = op;
			try {
				while (op.hasNext()) {
					// Solutions with zero or negative multiplicity do not make the answer true.
					if (op.next().getMultiplicity() > 0) {
						hasResult = true;
						break;
					}
				}
			}
			catch (OperatorException e) {
				// The iteration is closed before rethrowing, so a failed evaluation does not leave
				// it open.
				try {
					op.close();
				}
				catch (OperatorException closeError) {
					// The original exception is the one rethrown below.
					LOG.debug("Could not close the iteration", closeError);
				}
				throw new RuntimeException(e);
			}
		}

		@Override
        public void close() throws QueryEvaluationException {
			try {
				this.iteration.close();
			}
			catch (OperatorException e) {
				throw new QueryEvaluationException(e);
			}
		}

		@Override
        public boolean hasNext() throws QueryEvaluationException {
			// True until nextResult has been called once, whatever the answer was.
			return !this.consumed;
		}

        public Boolean nextResult() throws QueryEvaluationException {
			if (!this.consumed) {
				this.consumed = true;
				return hasResult;
			}
			else {
				// Any call after the single result has been returned fails here.
				throw new NoSuchElementException();
			}
		}

		@Override
        public void remove() throws QueryEvaluationException {
			throw new UnsupportedOperationException();
		}

		@Override
		public Boolean next() throws QueryEvaluationException {
			return nextResult();
		}
	}
}
