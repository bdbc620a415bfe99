/*
 * Runs a Pellet SELECT query against a knowledge base as a plan operator and returns its solutions
 * one at a time. The query runs lazily on the first computeNext call, through
 * PelletUtils.executeQuery. The resulting iterator stays in mSolutions until performReset clears
 * it, so a reset makes the query run again. With debug logging on, the KB size, an inconsistency
 * explanation and the query's results are logged before the real execution.
 */
package com.selrobex.stardog.reasoning.pellet;

import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryEngineFactory;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.query.ResultSetPrinter;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.OperatorException;
import com.selrobex.stardog.plan.eval.operator.OperatorVisitor;
import com.selrobex.stardog.plan.eval.operator.ReasoningOperator;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.impl.AbstractUnaryOperator;
import com.google.common.collect.Sets;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operator that invokes Pellet query answering
 */
final class PelletOp extends AbstractUnaryOperator implements ReasoningOperator {

	/**
	 * Default logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PelletOp.class);

	/**
	 * The knowledge base which will be used for query answering
	 */
	private final KnowledgeBase mKB;
	/**
	 * The query to evaluate
	 */
	private final SelectQuery mQuery;
	/**
	 * The solutions
	 */
	private Iterator<Solution> mSolutions;

	/**
	 * Constructor
	 *
	 * @param theContext the context of evaluation
	 * @param theArg     the arguments of the operator
	 * @param theKB      the knowledge base used for query answering
	 * @param theQuery   the query to evaluate
	 */
	protected PelletOp(final ExecutionContext theContext,
	                   final Operator theArg,
	                   final KnowledgeBase theKB,
	                   final SelectQuery theQuery) {
		// The argument operator goes to the base class, but computeNext never reads from it; every
		// solution comes from the knowledge base query.
		super(theContext, theArg);

		mKB = theKB;
		mQuery = theQuery;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// A null iterator means the query has not run since construction or since the last reset.
		if (mSolutions == null) {
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("KB ({} axioms)", mKB.getAxioms().size());

					if (LOGGER.isTraceEnabled()) {
						final StringWriter aWriter = new StringWriter();
						mKB.write(aWriter, OntologySyntax.TERP);
						LOGGER.trace(aWriter.toString());
					}

					// Asks why Thing is a subclass of Nothing; a non-empty axiom set means the KB
					// is inconsistent, and those axioms are written to standard error rather than
					// to the log.
					final Set<Axiom> inconsistent = mKB.explain(Classes.THING.subClassOf(Classes.NOTHING));
					if(!inconsistent.isEmpty()) {
						LOGGER.debug("Inconsistent:");
						new TerpWriterFactory().create().write(inconsistent, System.err);
					}

					LOGGER.debug("Executing {}", mQuery);

					StringBuilder sb = new StringBuilder();
					// Runs the query a separate time just to print its results as TSV; this
					// happens only under debug logging and does not affect the iterator built
					// below.
					ResultSetPrinter.printTSV(sb, (ResultSet) QueryEngineFactory.createQueryEngine(mKB).execute(mQuery));
					LOGGER.debug("Results {}", sb);
				}
			}
			catch (Exception e) {
				// Any failure while logging is swallowed, so the diagnostic block cannot stop the
				// real query from running.
				LOGGER.debug("Logging error", e);
			}
			mSolutions = PelletUtils.executeQuery(mQuery, mKB, mExecutionContext);
		}

		return mSolutions.hasNext() ? mSolutions.next() : endOfData();
	}

	@Override
	public Set<Integer> getVars() {
		Set<Integer> aVars = Sets.newHashSetWithExpectedSize(mQuery.getSelectVariables().size());
		for (final Variable aVar : mQuery.getSelectVariables()) {
			// Select variable names must be decimal integers, such as those produced by
			// PelletPlanNode.create from scans with String.valueOf; any other name throws
			// NumberFormatException.
			aVars.add(Integer.parseInt(aVar.getName()));
		}

		return aVars;
	}

	public Set<Integer> getBoundVars() {
		return getVars();
	}

	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "PelletOp(" + mQuery + ")";
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		// Dropping the iterator makes the next computeNext run the query again from scratch.
		mSolutions = null;
	}
}
